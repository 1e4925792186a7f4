/*
 * A modal editor for three update settings (an explicit client JAR path, a download folder and a
 * jar file name), prefilled from the current LauncherConfig. The constructor builds the window and
 * wires the browse, save and cancel buttons. Callers then use showAndWait, which blocks until the
 * window closes and reports whether a save went through. The browse handlers only fill text
 * fields; nothing is written until handleSave succeeds, so Cancel, closing the window or a failed
 * write all leave the stored settings as they were.
 */
package com.jaltevan.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class AdvancedOptionsDialog {
    private final Stage stage;
    private final TextField jarPathField;
    private final TextField installDirField;
    private final TextField jarNameField;
    private final Label errorLabel;
    /**
     * Stays false unless handleSave writes the overrides without an IOException; showAndWait reads
     * it after the window closes.
     */
    private boolean saved;

    public AdvancedOptionsDialog(Stage owner, LauncherConfig config) {
        stage = new Stage();
        stage.initOwner(owner);
        // WINDOW_MODAL blocks input to the owner launcher window while the dialog is open.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.UTILITY);
        stage.setTitle("Advanced Options");
        stage.setResizable(false);

        jarPathField = new TextField();
        jarPathField.getStyleClass().add("options-field");
        jarPathField.setPromptText("Leave empty to use download folder");

        installDirField = new TextField(config.updateConfig().installDir().toString());
        installDirField.getStyleClass().add("options-field");

        jarNameField = new TextField(config.updateConfig().jarName());
        jarNameField.getStyleClass().add("options-field");

        // The override is optional: when it is null the JAR field stays empty and its prompt text
        // shows.
        Path overridePath = config.updateConfig().jarPathOverride();
        if (overridePath != null) {
            jarPathField.setText(overridePath.toString());
        }

        Button browseJarButton = new Button("Browse...");
        browseJarButton.getStyleClass().addAll("options-button", "options-secondary");
        browseJarButton.setOnAction(event -> chooseJarPath());

        Button browseDirButton = new Button("Browse...");
        browseDirButton.getStyleClass().addAll("options-button", "options-secondary");
        browseDirButton.setOnAction(event -> chooseInstallDir());

        VBox jarSection = createFieldSection("Client JAR Path", jarPathField, browseJarButton);
        VBox dirSection = createFieldSection("Download Folder", installDirField, browseDirButton);
        // Passing null gives a row holding only the field, with no browse button.
        VBox nameSection = createFieldSection("Jar File Name", jarNameField, null);

        Label hintLabel = new Label("If a Client JAR path is set, it overrides folder and name.");
        hintLabel.getStyleClass().add("options-hint");

        errorLabel = new Label();
        errorLabel.getStyleClass().add("options-error");

        Button saveButton = new Button("Save");
        saveButton.getStyleClass().addAll("options-button", "options-primary");
        saveButton.setOnAction(event -> handleSave());

        Button cancelButton = new Button("Cancel");
        cancelButton.getStyleClass().addAll("options-button", "options-secondary");
        cancelButton.setOnAction(event -> stage.close());

        HBox buttonRow = new HBox(10, cancelButton, saveButton);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(14, jarSection, hintLabel, dirSection, nameSection, errorLabel, buttonRow);
        root.getStyleClass().add("options-root");
        root.setPadding(new Insets(18));

        Scene scene = new Scene(root, 520, 360);
        scene.getStylesheets().add(AdvancedOptionsDialog.class.getResource("/ui/launcher.css").toExternalForm());
        stage.setScene(scene);
    }

    /**
     * Blocks until the dialog closes by Save, Cancel or the window's close control, then returns
     * whether settings were written during this showing.
     */
    public boolean showAndWait() {
        stage.showAndWait();
        return saved;
    }

    /**
     * Stacks a caption above a row with the field and, when browseButton is non-null, the button;
     * Hgrow gives the field all spare width so the button keeps its preferred size.
     */
    private VBox createFieldSection(String labelText, TextField field, Button browseButton) {
        Label label = new Label(labelText);
        label.getStyleClass().add("options-label");

        HBox row;
        if (browseButton != null) {
            row = new HBox(8, field, browseButton);
        } else {
            row = new HBox(field);
        }
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(field, Priority.ALWAYS);

        VBox section = new VBox(6, label, row);
        section.getStyleClass().add("options-section");
        return section;
    }

    /**
     * Picking a jar also splits its path into the folder and name fields so all three agree. For
     * example, /games/client/app.jar sets the folder to /games/client and the name to app.jar. A
     * cancelled chooser returns null and leaves every field unchanged.
     */
    private void chooseJarPath() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select Client JAR");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JAR Files", "*.jar"));
        File selected = chooser.showOpenDialog(stage);
        if (selected == null) {
            return;
        }
        jarPathField.setText(selected.getAbsolutePath());
        File parent = selected.getParentFile();
        if (parent != null) {
            installDirField.setText(parent.getAbsolutePath());
        }
        jarNameField.setText(selected.getName());
    }

    /**
     * Only the folder field changes; a non-blank JAR path still overrides it when saving.
     */
    private void chooseInstallDir() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Download Folder");
        File selected = chooser.showDialog(stage);
        if (selected == null) {
            return;
        }
        installDirField.setText(selected.getAbsolutePath());
    }

    private void handleSave() {
        // Clears a message left by an earlier failed save so a retry starts clean.
        errorLabel.setText("");
        // Edits are applied on top of the properties UserConfigStore.load returns, so keys this
        // dialog does not touch pass through to save unchanged.
        Properties overrides = UserConfigStore.load();

        String jarPath = jarPathField.getText().trim();
        String installDir = installDirField.getText().trim();
        String jarName = jarNameField.getText().trim();

        // A non-blank JAR path wins: its parent and file name are stored as installDir and
        // jarName, and the folder and name fields are ignored. For example, /opt/game/client.jar
        // stores /opt/game and client.jar.
        if (!jarPath.isBlank()) {
            overrides.setProperty("update.jarPath", jarPath);
            Path path = Path.of(jarPath);
            Path parent = path.getParent();
            // A bare name such as client.jar has no parent, so installDir keeps whatever value was
            // already stored.
            if (parent != null) {
                overrides.setProperty("update.installDir", parent.toString());
            }
            Path fileName = path.getFileName();
            if (fileName != null) {
                overrides.setProperty("update.jarName", fileName.toString());
            }
        } else {
            // Without a JAR path, blank fields remove their keys instead of storing empty strings,
            // so the bundled values or the defaults apply again on the next LauncherConfig.load.
            overrides.remove("update.jarPath");
            if (!installDir.isBlank()) {
                overrides.setProperty("update.installDir", installDir);
            } else {
                overrides.remove("update.installDir");
            }
            if (!jarName.isBlank()) {
                overrides.setProperty("update.jarName", jarName);
            } else {
                overrides.remove("update.jarName");
            }
        }

        // The flag is set and the window closed only after the write returns; on IOException the
        // dialog stays open with the message so the user can retry.
        try {
            UserConfigStore.save(overrides);
            saved = true;
            stage.close();
        } catch (IOException e) {
            errorLabel.setText("Unable to save settings: " + e.getMessage());
        }
    }

}
