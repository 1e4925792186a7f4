/*
 * Immutable launcher settings, built fresh by each load call. The bundled launcher.properties on
 * the classpath is read first, then every key returned by UserConfigStore.load replaces the
 * bundled value, and each setting falls back to a built-in default when absent. The update keys go
 * from the same merged set to UpdateConfig.fromProperties. LauncherApp calls load at start and
 * again after the options dialog saves.
 */
package com.jaltevan.launcher;

import com.jaltevan.launcher.update.UpdateConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class LauncherConfig {
    private static final String DEFAULT_NEWS = "Season 5 launches soon|Double XP weekend is live|Join the community on Discord";

    private final String appName;
    private final String tagline;
    private final String websiteUrl;
    private final String discordUrl;
    private final String backgroundImage;
    private final String logoImage;
    private final List<String> newsItems;
    private final UpdateConfig updateConfig;

    private LauncherConfig(String appName, String tagline, String websiteUrl, String discordUrl,
                           String backgroundImage, String logoImage, List<String> newsItems,
                           UpdateConfig updateConfig) {
        this.appName = appName;
        this.tagline = tagline;
        this.websiteUrl = websiteUrl;
        this.discordUrl = discordUrl;
        this.backgroundImage = backgroundImage;
        this.logoImage = logoImage;
        // List.copyOf yields an unmodifiable list, so callers cannot alter the news after
        // construction.
        this.newsItems = List.copyOf(newsItems);
        this.updateConfig = updateConfig;
    }

    public static LauncherConfig load() {
        Properties props = new Properties();
        // A missing resource gives a null stream, so only the overrides and defaults apply; a read
        // error is logged and loading continues.
        try (InputStream input = LauncherConfig.class.getResourceAsStream("/launcher.properties")) {
            if (input != null) {
                props.load(input);
            }
        } catch (IOException e) {
            System.err.println("Unable to load launcher.properties: " + e.getMessage());
        }
        Properties overrides = UserConfigStore.load();
        // User overrides are copied last, so they win over bundled values key by key.
        for (String name : overrides.stringPropertyNames()) {
            props.setProperty(name, overrides.getProperty(name));
        }

        String appName = props.getProperty("app.name", "Example Launcher");
        String tagline = props.getProperty("app.tagline", "Custom RSPS Launcher");
        // The empty defaults make openUrl show its setup hint instead of opening a browser.
        String websiteUrl = props.getProperty("app.websiteUrl", "");
        String discordUrl = props.getProperty("app.discordUrl", "");
        String backgroundImage = props.getProperty("app.backgroundImage", "assets/background.jpg");
        String logoImage = props.getProperty("app.logoImage", "assets/logo.png");
        // Without an app.news key, the built-in pipe-separated default list is used.
        List<String> newsItems = parseList(props.getProperty("app.news", DEFAULT_NEWS));

        UpdateConfig updateConfig = UpdateConfig.fromProperties(props);
        return new LauncherConfig(appName, tagline, websiteUrl, discordUrl, backgroundImage, logoImage,
            newsItems, updateConfig);
    }

    /**
     * Splits on a literal pipe (escaped because split takes a regex), then trims and drops empty
     * parts. For example, " a | | b " gives [a, b], and null or blank input gives an empty list.
     */
    private static List<String> parseList(String value) {
        List<String> items = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return items;
        }
        String[] parts = value.split("\\|");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items;
    }

    public String appName() {
        return appName;
    }

    public String tagline() {
        return tagline;
    }

    public String websiteUrl() {
        return websiteUrl;
    }

    public String discordUrl() {
        return discordUrl;
    }

    public String backgroundImage() {
        return backgroundImage;
    }

    public String logoImage() {
        return logoImage;
    }

    public List<String> newsItems() {
        return newsItems;
    }

    public UpdateConfig updateConfig() {
        return updateConfig;
    }
}
