package com.jaltevan.launcher.status;

import com.jaltevan.launcher.news.RemoteNewsFetcher;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the server status page, a small JSON object such as {"online": true, "players": 42}.
 */
public final class RemoteStatusFetcher {
    private static final Pattern ONLINE_PATTERN = Pattern.compile("\"online\"\\s*:\\s*(true|false)");
    private static final Pattern PLAYERS_PATTERN = Pattern.compile("\"players\"\\s*:\\s*(-?\\d+)");

    private RemoteStatusFetcher() {
    }

    /**
     * A body without "online" is an error, so the card shows Unavailable rather than a guess; a
     * missing "players" gives null, shown as "--".
     */
    public static ServerStatus fetch(String url) throws IOException {
        String body = RemoteNewsFetcher.fetchText(url, "Status");
        Matcher online = ONLINE_PATTERN.matcher(body);
        if (!online.find()) {
            throw new IOException("Status response has no online field");
        }
        Matcher players = PLAYERS_PATTERN.matcher(body);
        Integer count = players.find() ? Integer.valueOf(players.group(1)) : null;
        return new ServerStatus(Boolean.valueOf(online.group(1)), count);
    }

    public record ServerStatus(Boolean online, Integer players) {
    }
}
