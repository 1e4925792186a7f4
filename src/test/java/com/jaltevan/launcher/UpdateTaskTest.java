package com.jaltevan.launcher;

import static com.jaltevan.launcher.LauncherTestSupport.*;
import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.junit.jupiter.api.Assertions.*;

import com.jaltevan.launcher.update.UpdateConfig;
import com.jaltevan.launcher.update.UpdateTask;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.stage.Stage;

class UpdateTaskTest {
    private static final String LAST_MODIFIED = "Tue, 1 Dec 2026 10:00:00 GMT";
    private static final byte[] JAR = "client jar bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;
    private HttpServer server;
    /** Counted on the server's thread. */
    private final AtomicInteger downloads = new AtomicInteger();

    /**
     * Answers as a plain web server does: HEAD with size and date, and 304 to a GET whose
     * If-Modified-Since is not older than the jar.
     */
    @BeforeEach
    void serveJar() throws Exception {
        startToolkit();
        server = serve("/client.jar", exchange -> {
            exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(JAR.length));
                exchange.sendResponseHeaders(200, -1);
            } else if (since != null && !date(since).isBefore(date(LAST_MODIFIED))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                downloads.incrementAndGet();
                exchange.sendResponseHeaders(200, JAR.length);
                exchange.getResponseBody().write(JAR);
            }
            exchange.close();
        });
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static ZonedDateTime date(String text) {
        return ZonedDateTime.parse(text, RFC_1123_DATE_TIME);
    }

    /**
     * Runs the task to its end on this thread, as the launcher's update thread does.
     */
    private UpdateTask update(String path, String sha256) {
        Properties props = new Properties();
        props.setProperty("update.jarUrl", url(server, path));
        props.setProperty("update.installDir", dir.toString());
        props.setProperty("update.expectedSha256", sha256);
        UpdateTask task = new UpdateTask(UpdateConfig.fromProperties(props));
        task.run();
        return task;
    }

    @Test
    void downloadsChecksAndStampsTheJarThenFindsItUpToDate() throws Exception {
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JAR));
        UpdateTask first = update("/client.jar", sha256);
        Path jar = dir.resolve("client.jar");
        assertEquals(jar, first.get());
        assertEquals("Update ready.", onFx(first::getMessage));
        assertArrayEquals(JAR, Files.readAllBytes(jar));
        assertEquals(date(LAST_MODIFIED).toInstant(), Files.getLastModifiedTime(jar).toInstant());

        UpdateTask second = update("/client.jar", sha256);
        assertEquals("Client is up to date.", onFx(second::getMessage));
        assertEquals(1, downloads.get());
    }

    @Test
    void aWrongSha256FailsAndLeavesNoFile() throws Exception {
        UpdateTask task = update("/client.jar", "00ff");
        ExecutionException failure = assertThrows(ExecutionException.class, task::get);
        assertTrue(failure.getCause().getMessage().startsWith("SHA-256 mismatch"));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void anErrorAnswerFailsTheFirstDownload() {
        ExecutionException failure = assertThrows(ExecutionException.class, update("/missing.jar", "")::get);
        assertEquals("Update server responded with 404", failure.getCause().getMessage());
    }

    @Test
    void notModifiedKeepsTheLocalJar() throws Exception {
        // Another size than the server's, so HEAD does not settle it and the GET asks If-Modified-Since.
        Path jar = Files.writeString(dir.resolve("client.jar"), "older local jar");
        assertEquals("Client is up to date.", onFx(update("/client.jar", "")::getMessage));
        assertEquals("older local jar", Files.readString(jar));
        assertEquals(0, downloads.get());
    }

    @Test
    void aFailedUpdateFallsBackToTheExistingJar() throws Exception {
        Files.createDirectories(dir.resolve(".runeunique"));
        Files.writeString(dir.resolve(".runeunique").resolve("client.jar"), "older local jar");
        Stage stage = startLauncher(dir, "update.jarUrl=" + url(server, "/missing.jar"));
        waitUntil(() -> "Update failed. Using existing client.".equals(status(stage)));
        assertFalse(labeled(stage, "LAUNCH").isDisabled());
    }
}
