package com.jaltevan.launcher;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the launcher as the program does, on a Stage of the real JavaFX toolkit, with user.home
 * in a temporary folder so that the user overrides file is the test's own.
 */
final class LauncherTestSupport {

    private LauncherTestSupport() {
    }

    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test of this JVM started it.
        }
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Writes the given overrides file, then starts LauncherApp on a new Stage.
     */
    static Stage startLauncher(Path home, String overrides) throws Exception {
        System.setProperty("user.home", home.toString());
        Path overridesFile = home.resolve(".runeunique").resolve("launcher.properties");
        Files.createDirectories(overridesFile.getParent());
        Files.writeString(overridesFile, overrides);
        startToolkit();
        return onFx(() -> {
            Stage stage = new Stage();
            new LauncherApp().start(stage);
            return stage;
        });
    }

    static Labeled labeled(Stage stage, String text) throws Exception {
        return onFx(() -> find(stage.getScene().getRoot(), text));
    }

    private static Labeled find(Parent parent, String text) {
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof Labeled labeled && text.equals(labeled.getText())) {
                return labeled;
            }
            Labeled found = child instanceof Parent inner ? find(inner, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Stage openAdvancedOptions(Stage stage) throws Exception {
        click(stage, "Advanced Options");
        waitUntil(() -> dialog() != null);
        return dialog();
    }

    private static Stage dialog() throws Exception {
        return onFx(() -> Window.getWindows().stream()
            .filter(window -> window instanceof Stage dialog && "Advanced Options".equals(dialog.getTitle()))
            .map(Stage.class::cast)
            .findFirst()
            .orElse(null));
    }

    static String status(Stage stage) throws Exception {
        return onFx(() -> ((Labeled) stage.getScene().lookup(".status-text")).getText());
    }

    /**
     * Does not wait for the click's handler, which for Advanced Options blocks until the dialog
     * closes.
     */
    static void click(Stage stage, String buttonText) throws Exception {
        ButtonBase button = (ButtonBase) labeled(stage, buttonText);
        Platform.runLater(button::fire);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
