package com.jaltevan.launcher;

import static com.jaltevan.launcher.LauncherTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jaltevan.launcher.news.RemoteNewsFetcher;
import com.jaltevan.launcher.status.RemoteStatusFetcher;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.stage.Stage;

/**
 * The launcher's news and status addresses are constants, so the JVM reaches them through this
 * test's server set as its HTTP proxy; that setting lasts for the rest of this JVM.
 */
class RemoteFetchersTest {
    private static final String NEWS = "Channel dump\n"
        + "First message content: 12/10/2026 — Patch notes • New boss --\nsecond line\n=== end\nignored\n";

    @TempDir
    Path home;
    private HttpServer server;
    /** Page path to answer: a status code, then the body; read on the server's thread. */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();

    @BeforeEach
    void servePages() throws Exception {
        server = serve("/", exchange -> {
            String[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"404", ""});
            byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void newsPageReplacesTheConfiguredNews() throws Exception {
        pages.put("/test-discord.php", new String[] {"200", NEWS});
        Stage stage = startLauncher(home, "");
        waitUntil(() -> labeled(stage, "Patch notes") != null);
        assertNotNull(labeled(stage, "New boss"));
        assertNotNull(labeled(stage, "second line"));
        assertNotNull(labeled(stage, "12/10/2026"));
        assertNull(labeled(stage, "Season 5 launches soon"));
    }

    @Test
    void statusPageShowsWorldAndPlayers() throws Exception {
        pages.put("/server-status.php", new String[] {"200", "{\"online\": true, \"players\": 7}"});
        Stage stage = startLauncher(home, "");
        waitUntil(() -> labeled(stage, "World 1: Online") != null);
        assertNotNull(labeled(stage, "Players: 7"));
    }

    @Test
    void failingPagesShowUnavailableAndNoUpdates() throws Exception {
        pages.put("/server-status.php", new String[] {"500", "{\"online\": true}"});
        pages.put("/test-discord.php", new String[] {"500", NEWS});
        Stage stage = startLauncher(home, "app.news=");
        waitUntil(() -> labeled(stage, "World 1: Unavailable") != null);
        assertNotNull(labeled(stage, "Players: --"));
        waitUntil(() -> labeled(stage, "Unable to load updates.") != null);
    }

    @Test
    void statusNeedsTheOnlineFieldButNotThePlayers() throws Exception {
        String url = "http://launcher.example/server-status.php";
        pages.put("/server-status.php", new String[] {"200", "{\"players\": 7}"});
        assertThrows(IOException.class, () -> RemoteStatusFetcher.fetch(url));
        pages.put("/server-status.php", new String[] {"200", "{\"online\": false}"});
        assertEquals(new RemoteStatusFetcher.ServerStatus(false, null), RemoteStatusFetcher.fetch(url));
    }

    @Test
    void newsWithoutThePrefixHasNoLines() throws Exception {
        pages.put("/test-discord.php", new String[] {"200", "12/10/2026 — Patch notes • New boss\n"});
        assertEquals(List.of(), RemoteNewsFetcher.fetchLatest("http://launcher.example/test-discord.php").lines());
    }
}
