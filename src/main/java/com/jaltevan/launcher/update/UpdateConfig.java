/*
 * Builds immutable update settings from Properties and answers where the client jar lives. An
 * explicit update.jarPath wins over update.installDir and update.jarName: its file name and parent
 * replace them, so the temp and target files stay in one folder. With no install dir set, the
 * folder falls back to one under the user's home.
 */
package com.jaltevan.launcher.update;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class UpdateConfig {
    private final String jarUrl;
    private final String jarName;
    private final Path installDir;
    /**
     * A blank value turns off hash checking in UpdateTask.
     */
    private final String expectedSha256;
    /**
     * Null unless update.jarPath is set.
     */
    private final Path jarPathOverride;

    private UpdateConfig(String jarUrl, String jarName, Path installDir, String expectedSha256, Path jarPathOverride) {
        this.jarUrl = jarUrl;
        this.jarName = jarName;
        this.installDir = installDir;
        this.expectedSha256 = expectedSha256;
        this.jarPathOverride = jarPathOverride;
    }

    public static UpdateConfig fromProperties(Properties props) {
        // jarUrl and the hash are read untrimmed, unlike the two path settings.
        String jarUrl = props.getProperty("update.jarUrl", "");
        String jarName = props.getProperty("update.jarName", "client.jar");
        String installDir = props.getProperty("update.installDir", "").trim();
        String sha256 = props.getProperty("update.expectedSha256", "");
        String jarPath = props.getProperty("update.jarPath", "").trim();
        Path jarPathOverride = jarPath.isBlank() ? null : Paths.get(jarPath);

        Path resolvedInstallDir = installDir.isBlank()
                ? defaultInstallDir()
                : Paths.get(installDir);

        String resolvedJarName = jarName;
        // For example, update.jarPath=/opt/game/game.jar gives jarName "game.jar" and installDir
        // /opt/game. A bare "game.jar" has no parent, so the install dir resolved above is kept.
        if (jarPathOverride != null) {
            Path fileName = jarPathOverride.getFileName();
            if (fileName != null) {
                resolvedJarName = fileName.toString();
            }
            Path parent = jarPathOverride.getParent();
            if (parent != null) {
                resolvedInstallDir = parent;
            }
        }

        return new UpdateConfig(jarUrl, resolvedJarName, resolvedInstallDir, sha256, jarPathOverride);
    }

    public static Path defaultInstallDir() {
        String home = System.getProperty("user.home", "").trim();
        // Without user.home, the folder is relative to the working directory.
        if (!home.isBlank()) {
            return Paths.get(home, ".runeunique");
        }
        return Paths.get(".runeunique");
    }

    public boolean hasRemoteJar() {
        // A blank URL counts as absent, and UpdateTask refuses to run without one.
        return jarUrl != null && !jarUrl.isBlank();
    }

    public String jarUrl() {
        return jarUrl;
    }

    public String jarName() {
        return jarName;
    }

    public Path installDir() {
        return installDir;
    }

    public String expectedSha256() {
        return expectedSha256;
    }

    public Path jarPathOverride() {
        return jarPathOverride;
    }

    public Path resolveJarPath() {
        // The override is returned as configured, possibly as a relative path.
        if (jarPathOverride != null) {
            return jarPathOverride;
        }
        return installDir.resolve(jarName);
    }
}
