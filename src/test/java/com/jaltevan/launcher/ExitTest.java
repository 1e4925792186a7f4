package com.jaltevan.launcher;

import static com.jaltevan.launcher.LauncherTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.stage.Stage;

/**
 * A class of its own: Exit ends the JavaFX toolkit for the rest of this JVM.
 */
class ExitTest {
    @Test
    void exitClosesTheLauncher(@TempDir Path home) throws Exception {
        Stage stage = startLauncher(home, "");
        Thread fxThread = onFx(Thread::currentThread);
        click(stage, "Exit");
        fxThread.join(10_000);
        assertFalse(fxThread.isAlive());
    }
}
