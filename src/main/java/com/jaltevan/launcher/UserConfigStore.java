package com.jaltevan.launcher;

import com.jaltevan.launcher.update.UpdateConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The user overrides file, launcher.properties in the client's default folder, so that Advanced
 * Options and a player's own edits survive a new launcher build with its bundled settings.
 */
public final class UserConfigStore {

    private UserConfigStore() {
    }

    /**
     * A missing or unreadable file gives an empty set, so the launcher still starts on the
     * bundled settings.
     */
    public static Properties load() {
        Properties props = new Properties();
        Path file = file();
        if (!Files.exists(file)) {
            return props;
        }
        try (InputStream input = Files.newInputStream(file)) {
            props.load(input);
        } catch (IOException e) {
            System.err.println("Unable to load " + file + ": " + e.getMessage());
            return new Properties();
        }
        return props;
    }

    public static void save(Properties props) throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) {
            props.store(output, "Launcher user overrides");
        }
    }

    private static Path file() {
        return UpdateConfig.defaultInstallDir().resolve("launcher.properties");
    }
}
