/*
 * Downloads a plain-text news page over HTTP and turns it into a NewsItem. fetchLatest passes the
 * body from fetchText to parseContent, which cuts out the block after a marker, up to a line
 * starting with "===". parseContent then takes a leading numeric date off that block, and
 * splitMessage breaks the rest into tidy bullet lines. The class holds no state and cannot be
 * instantiated.
 */
package com.jaltevan.launcher.news;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteNewsFetcher {
    private static final String PREFIX = "First message content:";
    /**
     * There is no MULTILINE flag, so this matches only at the very start of the message: one or
     * two digits, a slash, one or two digits, a slash, two to four digits, then whitespace and any
     * run of dashes. For "3/14/25 — Patch", group 1 is "3/14/25" and the match ends just before
     * "Patch".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^\\s*(\\d{1,2}/\\d{1,2}/\\d{2,4})\\s*[-–—]*\\s*");

    private RemoteNewsFetcher() {
    }

    public static NewsItem fetchLatest(String urlString) throws IOException {
        // The endpoint label is used only to name the source in the non-200 error message.
        return parseContent(fetchText(urlString, "News"));
    }

    /**
     * Also reads the server status page, so both endpoints share one timeout and User-Agent.
     */
    public static String fetchText(String urlString, String endpoint) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "RSPS-Launcher");
        try {
            int response = connection.getResponseCode();
            // Any status other than 200 becomes an IOException naming the endpoint, so an error
            // body is never read or parsed.
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException(endpoint + " endpoint responded with " + response);
            }
            StringBuilder data = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops CR and LF, so each line is rejoined with a single '\n' and
                    // any non-empty result ends with one.
                    data.append(line).append('\n');
                }
            }
            return data.toString();
        } finally {
            // Runs on success and on every failure, including the status check.
            connection.disconnect();
        }
    }

    private static NewsItem parseContent(String content) {
        // \R splits on any line break style.
        String[] lines = content.split("\\R");
        StringBuilder message = new StringBuilder();
        boolean collecting = false;
        for (String line : lines) {
            if (!collecting) {
                // The marker may sit mid-line; only the text after it is kept, and only the first
                // line containing it starts collecting.
                int idx = line.indexOf(PREFIX);
                if (idx >= 0) {
                    String remainder = line.substring(idx + PREFIX.length()).trim();
                    if (!remainder.isEmpty()) {
                        message.append(remainder).append('\n');
                    }
                    collecting = true;
                }
            } else {
                // The terminating line is not kept; if it never appears, the message runs to the
                // end of the content.
                if (line.startsWith("===")) {
                    break;
                }
                message.append(line).append('\n');
            }
        }

        // Empty when the marker never appears, or when nothing follows it before the terminator.
        if (message.isEmpty()) {
            return new NewsItem(List.of(), "");
        }

        String cleaned = message.toString().trim();
        String date = "";
        Matcher matcher = DATE_PATTERN.matcher(cleaned);
        // Without a leading date, date stays empty and the whole message is kept.
        if (matcher.find()) {
            date = matcher.group(1);
            cleaned = cleaned.substring(matcher.end()).trim();
        }
        return new NewsItem(splitMessage(cleaned), date);
    }

    private static List<String> splitMessage(String text) {
        List<String> result = new ArrayList<>();
        for (String rawLine : text.split("\\R")) {
            // A line with bullets becomes several entries; for example, "Fixed bank • New quest--"
            // yields "Fixed bank" and "New quest".
            String[] bulletParts = rawLine.split("•");
            for (String part : bulletParts) {
                // A trailing run of two or more dashes is removed before trimming; inner
                // whitespace then collapses to single spaces, and empty pieces are skipped.
                String tidy = part.replaceAll("--+$", "").trim();
                tidy = tidy.replaceAll("\\s+", " ");
                if (!tidy.isEmpty()) {
                    result.add(tidy);
                }
            }
        }
        return result;
    }

    public record NewsItem(List<String> lines, String date) {
    }
}
