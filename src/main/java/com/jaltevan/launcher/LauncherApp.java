/*
 * The JavaFX entry point for the launcher. start loads the merged config and shows an undecorated
 * main window built by LauncherView. It then wires the buttons and starts three background jobs
 * (the client update, a news fetch and a server status fetch), each on its own daemon thread, with
 * results applied in handlers that run on the FX thread. The fields currentTask and readyJar are
 * the shared launch state; readyJar is the jar Play will run and is cleared whenever a new update
 * check starts. Saving the options dialog reloads config and restarts the check.
 */
package com.jaltevan.launcher;

import com.jaltevan.launcher.news.RemoteNewsFetcher;
import com.jaltevan.launcher.platform.WindowsWindowWatcher;
import com.jaltevan.launcher.status.RemoteStatusFetcher;
import com.jaltevan.launcher.update.UpdateConfig;
import com.jaltevan.launcher.update.UpdateTask;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class LauncherApp extends Application {
    private static final String NEWS_URL = "http://launcher.example/test-discord.php";
    private static final String NEWS_AUTHOR = "Jordan & Casey";
    private static final String STATUS_URL = "http://launcher.example/server-status.php";
    private Stage stage;
    private LauncherConfig config;
    /**
     * Latest update task; startUpdateCheck cancels it if still running and handleLaunch refuses to
     * launch while it runs.
     */
    private UpdateTask currentTask;
    /**
     * Null means no usable jar is known yet; it is set from a finished task, from an existing
     * local file, or lazily by handleLaunch.
     */
    private Path readyJar;

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        this.config = LauncherConfig.load();
        LauncherView view = new LauncherView(config);
        Scene scene = new Scene(view.getRoot(), 1060, 680);
        scene.getStylesheets().add(LauncherApp.class.getResource("/ui/launcher.css").toExternalForm());

        // With no OS title bar, enableDrag supplies window moving and the Exit button closes the
        // app.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setTitle(config.appName());
        stage.setMinWidth(880);
        stage.setMinHeight(560);
        stage.setScene(scene);
        stage.show();

        bindActions(view);
        startUpdateCheck(view);
        loadRemoteNews(view);
        loadServerStatus(view);

        enableDrag(stage, view.getDragRegion());
    }

    private void bindActions(LauncherView view) {
        view.getPlayButton().setOnAction(event -> handleLaunch(view));
        view.getWebsiteButton().setOnAction(event -> openUrl(view, config.websiteUrl(), "website"));
        view.getDiscordButton().setOnAction(event -> openUrl(view, config.discordUrl(), "Discord"));
        view.getExitButton().setOnAction(event -> Platform.exit());
        view.getSettingsButton().setOnAction(event -> openAdvancedOptions(view));
    }

    private void handleLaunch(LauncherView view) {
        if (currentTask != null && currentTask.isRunning()) {
            setStatus(view, "Updating client, please wait...");
            return;
        }
        // When no check recorded a jar, a file already on disk at the configured path is taken
        // instead.
        if (readyJar == null) {
            Path localJar = config.updateConfig().resolveJarPath();
            if (Files.exists(localJar)) {
                readyJar = localJar;
            }
        }
        // Existence is checked again because the file may have been deleted after readyJar was
        // set.
        if (readyJar == null || !Files.exists(readyJar)) {
            setStatus(view, "Client not ready yet.");
            return;
        }
        launchGame(view, readyJar);
    }

    private void startUpdateCheck(LauncherView view) {
        // A running task is cancelled and readyJar reset so Play cannot use a path from the
        // previous configuration.
        if (currentTask != null && currentTask.isRunning()) {
            currentTask.cancel();
        }

        readyJar = null;
        UpdateConfig updateConfig = config.updateConfig();
        Path localJar = updateConfig.resolveJarPath();

        // Without a remote jar, the local file alone decides: either ready with a full progress
        // bar, or Play disabled with a hint naming the missing property.
        if (!updateConfig.hasRemoteJar()) {
            if (Files.exists(localJar)) {
                readyJar = localJar;
                setStatus(view, "Client ready.");
                view.getPlayButton().setDisable(false);
                view.getProgressBar().setProgress(1);
                return;
            }
            setStatus(view, "Set update.jarUrl in launcher.properties");
            view.getPlayButton().setDisable(true);
            return;
        }

        UpdateTask task = new UpdateTask(updateConfig);
        currentTask = task;
        bindUpdateTask(view, task, updateConfig);

        // A daemon thread, so an unfinished download does not keep the JVM alive after
        // Platform.exit.
        Thread thread = new Thread(task, "update-task");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ties the progress bar and status label to the task's progress and message for the length of
     * the run. Play stays disabled until one of the terminal handlers below decides whether a jar
     * is usable.
     */
    private void bindUpdateTask(LauncherView view, UpdateTask task, UpdateConfig updateConfig) {
        view.getPlayButton().setDisable(true);
        view.getProgressBar().progressProperty().unbind();
        view.getStatusLabel().textProperty().unbind();
        view.getProgressBar().progressProperty().bind(task.progressProperty());
        view.getStatusLabel().textProperty().bind(task.messageProperty());

        // Each handler unbinds the bar first because setProgress throws on a bound property;
        // setStatus does the same for the label.
        // These handlers run on the FX thread, so touching the view here is fine.
        task.setOnSucceeded(event -> {
            view.getProgressBar().progressProperty().unbind();
            view.getProgressBar().setProgress(1);
            // The task's result becomes the jar Play will run.
            readyJar = task.getValue();
            String message = task.getMessage();
            // Falls back to a fixed text when the task ended with no message or a blank one.
            setStatus(view, message == null || message.isBlank() ? "Ready to launch." : message);
            view.getPlayButton().setDisable(false);
        });

        // An existing local jar is still launchable after a failed update, so Play is enabled with
        // it; the error text is shown only when no such file exists.
        task.setOnFailed(event -> {
            view.getProgressBar().progressProperty().unbind();
            view.getProgressBar().setProgress(0);
            Throwable ex = task.getException();
            Path localJar = updateConfig.resolveJarPath();
            if (Files.exists(localJar)) {
                readyJar = localJar;
                setStatus(view, "Update failed. Using existing client.");
                view.getPlayButton().setDisable(false);
            } else {
                setStatus(view, "Update failed: " + (ex == null ? "Unknown error" : ex.getMessage()));
                view.getPlayButton().setDisable(true);
            }
        });

        task.setOnCancelled(event -> {
            view.getProgressBar().progressProperty().unbind();
            view.getProgressBar().setProgress(0);
            Path localJar = updateConfig.resolveJarPath();
            if (Files.exists(localJar)) {
                readyJar = localJar;
                setStatus(view, "Update cancelled. Using existing client.");
                view.getPlayButton().setDisable(false);
            } else {
                setStatus(view, "Update cancelled.");
                view.getPlayButton().setDisable(true);
            }
        });
    }

    /**
     * Runs the client as java -jar with an absolute, normalized path (for example
     * /games/./client/../client/app.jar becomes /games/client/app.jar). The jar's folder is the
     * working directory, so relative paths the client opens resolve beside it.
     */
    private void launchGame(LauncherView view, Path jarPath) {
        if (jarPath == null || !Files.exists(jarPath)) {
            setStatus(view, "Client jar not found.");
            return;
        }
        try {
            Path resolvedJar = jarPath.toAbsolutePath().normalize();
            ProcessBuilder builder = new ProcessBuilder(
                resolveJavaBinary(),
                "-jar",
                resolvedJar.toString()
            );
            if (resolvedJar.getParent() != null) {
                builder.directory(resolvedJar.getParent().toFile());
            }
            // Nothing reads the client's output and the launcher closes soon after, so pipes to it
            // would fill and block the client, or break once the launcher is gone.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            // An IOException from start, such as a missing java binary, lands in the catch and is
            // shown as a launch failure.
            Process process = builder.start();
            setStatus(view, "Game launched.");
            // Only a started process leads to the launcher exiting.
            waitForWindowAndExit(process);
        } catch (IOException e) {
            setStatus(view, "Launch failed: " + e.getMessage());
        }
    }

    /**
     * The label names the property in the hint: "website" gives "Set app.websiteUrl in
     * launcher.properties", matching the key LauncherConfig reads.
     */
    private void openUrl(LauncherView view, String url, String label) {
        if (url == null || url.isBlank()) {
            setStatus(view, "Set app." + label.toLowerCase() + "Url in launcher.properties");
            return;
        }
        if (!Desktop.isDesktopSupported()) {
            setStatus(view, "Desktop browsing not supported.");
            return;
        }
        URI uri = URI.create(url);
        // Off the FX thread: on Linux, browse waits for the GTK lock that the FX thread holds, and
        // the window would freeze.
        Thread browser = new Thread(() -> {
            try {
                Desktop.getDesktop().browse(uri);
            } catch (IOException e) {
                // The browse thread is not the FX thread, so the status update is posted with
                // runLater.
                Platform.runLater(() -> setStatus(view, "Unable to open " + label + ": " + e.getMessage()));
            }
        }, "open-url");
        browser.setDaemon(true);
        browser.start();
    }

    private void setStatus(LauncherView view, String message) {
        // During an update the label is bound to the task's message, and setText throws on it.
        view.getStatusLabel().textProperty().unbind();
        view.getStatusLabel().setText(message);
    }

    /**
     * The configured news shows at once with an empty date. A remote item replaces it only when it
     * has at least one line. A failure keeps the configured lines and shows a placeholder only if
     * there are none.
     */
    private void loadRemoteNews(LauncherView view) {
        view.setNewsLines(config.newsItems(), NEWS_AUTHOR, "");
        Task<RemoteNewsFetcher.NewsItem> task = new Task<>() {
            @Override
            protected RemoteNewsFetcher.NewsItem call() throws Exception {
                return RemoteNewsFetcher.fetchLatest(NEWS_URL);
            }
        };
        task.setOnSucceeded(event -> {
            RemoteNewsFetcher.NewsItem item = task.getValue();
            if (item != null && item.lines() != null && !item.lines().isEmpty()) {
                view.setNewsLines(item.lines(), NEWS_AUTHOR, item.date());
            }
        });
        task.setOnFailed(event -> {
            if (config.newsItems().isEmpty()) {
                view.setNewsLines(List.of("Unable to load updates."), NEWS_AUTHOR, "");
            }
        });
        Thread thread = new Thread(task, "news-fetch");
        thread.setDaemon(true);
        thread.start();
    }

    private void loadServerStatus(LauncherView view) {
        // Nulls are passed before the fetch; a successful fetch that yields null leaves that state
        // in place, and a failure shows fixed unavailable text.
        view.setServerStatus(null, null);
        Task<RemoteStatusFetcher.ServerStatus> task = new Task<>() {
            @Override
            protected RemoteStatusFetcher.ServerStatus call() throws Exception {
                return RemoteStatusFetcher.fetch(STATUS_URL);
            }
        };
        task.setOnSucceeded(event -> {
            RemoteStatusFetcher.ServerStatus status = task.getValue();
            if (status != null) {
                view.setServerStatus(status.online(), status.players());
            }
        });
        task.setOnFailed(event -> view.setServerStatusText("World 1: Unavailable", "Players: --"));
        Thread thread = new Thread(task, "status-fetch");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * showAndWait runs a nested event loop on the FX thread until the dialog closes. After a save,
     * config is reread so the new overrides apply, and the update check restarts with them.
     */
    private void openAdvancedOptions(LauncherView view) {
        AdvancedOptionsDialog dialog = new AdvancedOptionsDialog(stage, config);
        boolean saved = dialog.showAndWait();
        if (saved) {
            config = LauncherConfig.load();
            startUpdateCheck(view);
        }
    }

    /**
     * Reuses the launcher's own runtime; for example, java.home /opt/jdk on Linux gives
     * /opt/jdk/bin/java. A blank property falls back to java found on the PATH.
     */
    private String resolveJavaBinary() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null || javaHome.isBlank()) {
            return "java";
        }
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        return Path.of(javaHome, "bin", windows ? "java.exe" : "java").toString();
    }

    // Closes the launcher once the game window is up (Windows) or after a short delay elsewhere.
    private void waitForWindowAndExit(Process process) {
        if (process == null) {
            return;
        }
        Thread watcher = new Thread(() -> {
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            if (windows) {
                // If no visible window is reported for the game's process within the given limit,
                // the launcher stays open.
                boolean found = WindowsWindowWatcher.waitForVisibleWindow(process.pid(), 20000);
                if (found) {
                    Platform.exit();
                }
                return;
            }
            try {
                // Elsewhere there is a fixed two-second wait; an interrupt skips the exit.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            Platform.exit();
        }, "game-window-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * On press, the offset from pointer to window origin is stored; on drag, the window is placed
     * at the pointer plus that offset. For example, with the window at x=100 and a press at screen
     * x=150 the offset is -50, so dragging to 300 moves the window to 250. Presses on buttons are
     * ignored so clicks still work.
     */
    private void enableDrag(Stage stage, Node dragRegion) {
        DragDelta dragDelta = new DragDelta();
        dragRegion.setOnMousePressed(event -> {
            if (event.isPrimaryButtonDown() && !isInteractiveTarget(event.getTarget())) {
                dragDelta.x = stage.getX() - event.getScreenX();
                dragDelta.y = stage.getY() - event.getScreenY();
            }
        });
        dragRegion.setOnMouseDragged(event -> {
            if (event.isPrimaryButtonDown() && !isInteractiveTarget(event.getTarget())) {
                stage.setX(event.getScreenX() + dragDelta.x);
                stage.setY(event.getScreenY() + dragDelta.y);
            }
        });
    }

    /**
     * Walks up from the event target through its parents, so any node inside a button also counts
     * as interactive.
     */
    private boolean isInteractiveTarget(Object target) {
        if (target instanceof Node node) {
            while (node != null) {
                if (node instanceof ButtonBase) {
                    return true;
                }
                node = node.getParent();
            }
        }
        return false;
    }

    /**
     * A mutable holder, because the handler lambdas can only capture effectively final locals.
     */
    private static final class DragDelta {
        private double x;
        private double y;
    }

}
