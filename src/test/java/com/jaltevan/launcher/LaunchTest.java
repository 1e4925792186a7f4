package com.jaltevan.launcher;

import static com.jaltevan.launcher.LauncherTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.stage.Stage;

/**
 * A class of its own: the launcher closes after a launch, which ends the JavaFX toolkit for the
 * rest of this JVM.
 */
class LaunchTest {
    @Test
    void launchRunsTheJarInItsFolderAndClosesTheLauncher(@TempDir Path home) throws Exception {
        Path jar = markerJar(Files.createDirectory(home.resolve("game")));
        Stage stage = startLauncher(home, "update.jarPath=" + jar);
        assertEquals("Client ready.", status(stage));
        Thread fxThread = onFx(Thread::currentThread);
        click(stage, "LAUNCH");
        waitUntil(() -> "Game launched.".equals(status(stage)));
        waitUntil(() -> Files.exists(jar.resolveSibling("launched")));
        fxThread.join(10_000);
        assertFalse(fxThread.isAlive());
    }

    /**
     * A client whose main writes more console output than a pipe holds, then leaves the file
     * "launched" in its working folder.
     */
    private static Path markerJar(Path folder) throws Exception {
        Path source = folder.resolve("Main.java");
        Files.writeString(source, "public class Main { public static void main(String[] args) throws Exception {"
            + " for (int i = 0; i < 100_000; i++) { System.out.println(i); System.err.println(i); }"
            + " java.nio.file.Files.createFile(java.nio.file.Path.of(\"launched\")); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Main");
        Path jar = folder.resolve("client.jar");
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            output.putNextEntry(new JarEntry("Main.class"));
            output.write(Files.readAllBytes(folder.resolve("Main.class")));
            output.closeEntry();
        }
        return jar;
    }
}
