package com.jaltevan.launcher;

import static com.jaltevan.launcher.LauncherTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jaltevan.launcher.update.UpdateConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

class LauncherAppTest {
    @TempDir
    Path home;

    @Test
    void startShowsTheWindowAndAsksForAJarUrl() throws Exception {
        Stage stage = startLauncher(home, "");
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        for (String text : List.of("EL", "Example Launcher", "Play Example Launcher Today", "Advanced Options",
                "LATEST NEWS", "Season 5 launches soon", "SERVER STATUS")) {
            assertNotNull(labeled(stage, text), text);
        }
        assertEquals("Set update.jarUrl in launcher.properties", status(stage));
        assertTrue(labeled(stage, "LAUNCH").isDisabled());
    }

    @Test
    void topBarDragsTheWindowButNotFromAButton() throws Exception {
        Stage stage = startLauncher(home, "");
        Node store = labeled(stage, "Store");
        onFx(() -> {
            Node topBar = stage.getScene().lookup(".top-bar");
            double x = stage.getX();
            double y = stage.getY();
            topBar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 100, 100));
            topBar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 150, 130));
            assertEquals(x + 50, stage.getX());
            assertEquals(y + 30, stage.getY());
            store.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 0, 0));
            store.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 400, 400));
            assertEquals(x + 50, stage.getX());
            return null;
        });
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, double screenX, double screenY) {
        return new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, false, false, false, null);
    }

    @Test
    void storeWithoutAnAddressAsksForIt() throws Exception {
        Stage stage = startLauncher(home, "");
        click(stage, "Store");
        waitUntil(() -> "Set app.websiteUrl in launcher.properties".equals(status(stage)));
    }

    @Test
    void launchRefusesAJarThatWasDeleted() throws Exception {
        Path jar = Files.createFile(home.resolve("client.jar"));
        Stage stage = startLauncher(home, "update.jarPath=" + jar);
        assertEquals("Client ready.", status(stage));
        Files.delete(jar);
        click(stage, "LAUNCH");
        waitUntil(() -> "Client not ready yet.".equals(status(stage)));
    }

    @Test
    void advancedOptionsSaveOverridesTheBundledSettingsAndRestartsTheCheck() throws Exception {
        Stage stage = startLauncher(home, "");
        Path jar = Files.createFile(home.resolve(".runeunique").resolve("game.jar"));
        Stage dialog = openAdvancedOptions(stage);
        onFx(() -> {
            // Jar path, download folder, jar name: in that order in the dialog.
            ((TextField) dialog.getScene().getRoot().lookupAll(".options-field").toArray()[2]).setText("game.jar");
            return null;
        });
        click(dialog, "Save");
        waitUntil(() -> "Client ready.".equals(status(stage)));
        assertEquals("game.jar", UserConfigStore.load().getProperty("update.jarName"));
        assertEquals(jar, LauncherConfig.load().updateConfig().resolveJarPath());
    }

    @Test
    void aFailedSaveShowsTheErrorAndKeepsTheDialogOpen() throws Exception {
        Stage stage = startLauncher(home, "");
        Path overrides = home.resolve(".runeunique").resolve("launcher.properties");
        Files.delete(overrides);
        Files.createDirectory(overrides);
        Stage dialog = openAdvancedOptions(stage);
        click(dialog, "Save");
        waitUntil(() -> onFx(() -> ((Label) dialog.getScene().lookup(".options-error")).getText())
            .startsWith("Unable to save settings: "));
        assertTrue(onFx(dialog::isShowing));
        click(dialog, "Cancel");
    }

    @Test
    void aJarPathOverridesFolderAndName() {
        Properties props = new Properties();
        props.setProperty("update.jarPath", "/games/live/runner.jar");
        props.setProperty("update.installDir", "/elsewhere");
        props.setProperty("update.jarName", "other.jar");
        UpdateConfig config = UpdateConfig.fromProperties(props);
        assertEquals(Path.of("/games/live/runner.jar"), config.resolveJarPath());
        assertEquals(Path.of("/games/live"), config.installDir());
        assertEquals("runner.jar", config.jarName());
    }
}
