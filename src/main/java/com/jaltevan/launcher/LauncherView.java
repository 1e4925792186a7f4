/*
 * Builds the JavaFX scene graph for a launcher window and hands its controls to other code, which
 * wires their actions and pushes status updates. The constructor creates every control first, then
 * the top bar, then the root layout. Only the news area and the two server-status rows stay live
 * after construction; setNewsLines, setServerStatus and setServerStatusText rewrite them. The
 * background image and title logo load from classpath paths in the config, and styled fallbacks
 * are used when they are missing. Once the scene is showing, the setters must run on the JavaFX
 * Application Thread.
 */
package com.jaltevan.launcher;

import java.io.InputStream;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public final class LauncherView {

	private final LauncherConfig config;
	private final StackPane root;
	private final BorderPane topBar;

	private final VBox newsContent;
	private final Label newsAuthor;
	private final Label newsDate;
	/**
	 * These two rows are kept as BulletRow rather than bare nodes, so each later text change also
	 * recolours its bullet.
	 */
	private final BulletRow statusRow;
	private final BulletRow playersRow;
	private final Label statusLabel;
	private final ProgressBar progressBar;
	private final Button playButton;
	private final Button websiteButton;
	private final Button discordButton;
	private final Button exitButton;
	private final Button settingsButton;

	public LauncherView(LauncherConfig config) {
		this.config = config;
		// This box only gets its 10px spacing here; setNewsLines fills it, and createNewsCard just
		// places it in the card.
		this.newsContent = new VBox(10);
		this.newsAuthor = new Label();
		this.newsDate = new Label();
		this.statusRow = createDynamicBulletRow("World 1: Checking...");
		this.playersRow = createDynamicBulletRow("Players: --");
		this.statusLabel = new Label("Checking for updates...");
		this.progressBar = new ProgressBar(0.0);
		this.playButton = new Button("LAUNCH");
		this.websiteButton = new Button("Store");
		this.discordButton = new Button("Discord");
		this.exitButton = new Button("Exit");
		this.settingsButton = new Button("Advanced Options");

		// Order matters: createTopBar adds style classes to button fields, so those must already
		// exist, and buildRoot sets the finished topBar as the shell's top, so topBar must be
		// built first.
		this.topBar = createTopBar();
		this.root = buildRoot();
	}

	public Parent getRoot() {
		return root;
	}

	/**
	 * Returns the whole top bar, including the logo, the title and the nav buttons.
	 */
	public Node getDragRegion() {
		return topBar;
	}

	public Label getStatusLabel() {
		return statusLabel;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public Button getPlayButton() {
		return playButton;
	}

	public Button getWebsiteButton() {
		return websiteButton;
	}

	public Button getDiscordButton() {
		return discordButton;
	}

	public Button getExitButton() {
		return exitButton;
	}

	public Button getSettingsButton() {
		return settingsButton;
	}

	/**
	 * A null or empty list shows one "No updates yet." row. setAll replaces every earlier row
	 * instead of adding to them, and a null or blank author or date clears that label.
	 */
	public void setNewsLines(List<String> lines, String author, String date) {
		List<String> display = (lines == null || lines.isEmpty()) ? List.of("No updates yet.") : lines;
		newsContent.getChildren().setAll(display.stream().map(this::createBulletRow).toList());
		newsAuthor.setText(formatMetaValue(author));
		newsDate.setText(formatMetaValue(date));
	}

	/**
	 * Null online means unknown and shows "Checking..."; null or negative players shows "--". For
	 * example, (true, 12) gives "World 1: Online" with the online bullet and "Players: 12" with
	 * the accent bullet.
	 */
	public void setServerStatus(Boolean online, Integer players) {
		if (online == null) {
			statusRow.setText("World 1: Checking...");
		} else {
			statusRow.setText("World 1: " + (online ? "Online" : "Offline"));
		}
		if (players == null || players < 0) {
			playersRow.setText("Players: --");
		} else {
			playersRow.setText("Players: " + players);
		}
	}

	/**
	 * Text is shown as given, but the bullet style is still picked from keywords. Both arguments
	 * must be non-null because applyBulletStyle lowercases them.
	 */
	public void setServerStatusText(String statusText, String playersText) {
		statusRow.setText(statusText);
		playersRow.setText(playersText);
	}

	private StackPane buildRoot() {
		StackPane rootPane = new StackPane();
		rootPane.getStyleClass().add("root-pane");

		StackPane backgroundLayer = new StackPane();
		backgroundLayer.getStyleClass().add("background-layer");
		// The background binds its size to rootPane, so it is created only after the root pane
		// exists.
		Node backgroundNode = createBackgroundNode(rootPane);
		backgroundLayer.getChildren().add(backgroundNode);

		BorderPane shell = new BorderPane();
		shell.getStyleClass().add("shell");
		shell.setTop(topBar);
		shell.setCenter(createMainContent());
		BorderPane.setMargin(shell.getTop(), new Insets(0, 0, 18, 0));

		// The shell asks for 92% by 88% of the window, and the limits below then clamp it. For
		// example, a width of 1600 asks for 1472 and is capped to 1240, while a width of 800 asks
		// for 736 and is raised to 860.
		shell.prefWidthProperty().bind(rootPane.widthProperty().multiply(0.92));
		shell.prefHeightProperty().bind(rootPane.heightProperty().multiply(0.88));

		shell.setMaxWidth(1240);
		shell.setMaxHeight(760);
		shell.setMinWidth(860);
		shell.setMinHeight(540);

		StackPane.setAlignment(shell, Pos.CENTER);

		// StackPane paints its children in order, so the background layer goes first and sits
		// under the shell.
		rootPane.getChildren().addAll(backgroundLayer, shell);
		return rootPane;
	}

	private Node createBackgroundNode(StackPane rootPane) {
		Image image = loadImage(config.backgroundImage());
		if (image != null) {
			ImageView view = new ImageView(image);
			// Not keeping the ratio stretches the image to fill the window exactly, even when its
			// aspect differs.
			view.setPreserveRatio(false);
			view.fitWidthProperty().bind(rootPane.widthProperty());
			view.fitHeightProperty().bind(rootPane.heightProperty());
			return view;
		}
		Region fallback = new Region();
		fallback.getStyleClass().add("background-fallback");
		fallback.prefWidthProperty().bind(rootPane.widthProperty());
		fallback.prefHeightProperty().bind(rootPane.heightProperty());
		return fallback;
	}

	private BorderPane createTopBar() {
		Node logoMark = createLogoMark();
		Node titleLogo = createTitleLogo();

		websiteButton.getStyleClass().add("nav-button");
		discordButton.getStyleClass().add("nav-button");
		// The exit button carries both classes, so CSS can style it apart from the other nav
		// buttons.
		exitButton.getStyleClass().addAll("nav-button", "exit-button");

		HBox nav = new HBox(14, websiteButton, discordButton, exitButton);
		nav.setAlignment(Pos.CENTER_RIGHT);
		nav.getStyleClass().add("nav-pill");

		BorderPane topBar = new BorderPane();
		topBar.getStyleClass().add("top-bar");
		topBar.setLeft(logoMark);
		topBar.setCenter(titleLogo);
		topBar.setRight(nav);

		BorderPane.setAlignment(logoMark, Pos.CENTER_LEFT);
		BorderPane.setAlignment(titleLogo, Pos.CENTER);
		BorderPane.setAlignment(nav, Pos.CENTER_RIGHT);

		BorderPane.setMargin(logoMark, new Insets(4, 12, 4, 6));
		BorderPane.setMargin(nav, new Insets(4, 6, 4, 12));

		return topBar;
	}

	private HBox createMainContent() {
		VBox heroPane = createHeroPane();
		VBox sidePanel = createSidePanel();

		HBox row = new HBox(24, heroPane, sidePanel);
		row.setAlignment(Pos.CENTER_LEFT);
		row.getStyleClass().add("main-row");

		// Only the hero pane takes spare width, so the side panel keeps its preferred width as the
		// window resizes.
		HBox.setHgrow(heroPane, Priority.ALWAYS);
		return row;
	}

	private VBox createHeroPane() {
		VBox hero = new VBox();
		hero.getStyleClass().add("hero-pane");
		hero.setAlignment(Pos.BOTTOM_LEFT);

		Label heroTitle = new Label("Your Adventure Starts Here");
		heroTitle.getStyleClass().add("hero-title");

		Label heroSubtitle = new Label("Play " + config.appName() + " Today");
		heroSubtitle.getStyleClass().add("hero-subtitle");

		playButton.getStyleClass().add("primary-button");
		// As the default button, LAUNCH fires when Enter is pressed in the scene.
		playButton.setDefaultButton(true);

		settingsButton.getStyleClass().add("link-button");

		HBox ctaRow = new HBox(14, playButton, settingsButton);
		ctaRow.setAlignment(Pos.CENTER_LEFT);

		statusLabel.getStyleClass().add("status-text");
		progressBar.getStyleClass().add("progress-bar");
		progressBar.setMaxWidth(360);
		progressBar.setPrefHeight(10);

		VBox statusBox = new VBox(6, statusLabel, progressBar);
		statusBox.getStyleClass().add("status-box");

		VBox content = new VBox(12, heroTitle, heroSubtitle, ctaRow, statusBox);
		content.getStyleClass().add("hero-content");
		content.setAlignment(Pos.BOTTOM_LEFT);

		// The growing spacer takes all free height above the content, which pins the title,
		// buttons and status to the bottom.
		Region spacer = new Region();
		VBox.setVgrow(spacer, Priority.ALWAYS);

		hero.getChildren().addAll(spacer, content);
		return hero;
	}

	private VBox createSidePanel() {
		VBox sidePanel = new VBox(16);
		sidePanel.getStyleClass().add("side-panel");
		sidePanel.getChildren().addAll(
			createNewsCard(),
			createStatusCard()
		);
		return sidePanel;
	}

	private VBox createNewsCard() {
		Label header = new Label("LATEST NEWS");
		header.getStyleClass().add("card-title");

		newsContent.setAlignment(Pos.TOP_LEFT);
		newsAuthor.getStyleClass().add("author-text");
		newsDate.getStyleClass().add("date-text");
		HBox metaRow = new HBox(10, newsAuthor, newsDate);
		metaRow.getStyleClass().add("news-meta");

		VBox card = new VBox(12, header, newsContent, metaRow);
		card.getStyleClass().add("card");
		// The news list takes any extra height inside the card, so the author and date row stays
		// at the bottom.
		VBox.setVgrow(newsContent, Priority.ALWAYS);
		return card;
	}

	/**
	 * Builds a fixed card with an uppercased title and one bullet row per line. Both title and
	 * lines must be non-null.
	 */
	private VBox createInfoCard(String title, List<String> lines) {
		Label header = new Label(title.toUpperCase());
		header.getStyleClass().add("card-title");

		VBox content = new VBox(8);
		content.setAlignment(Pos.TOP_LEFT);
		for (String line : lines) {
			content.getChildren().add(createBulletRow(line));
		}

		VBox card = new VBox(12, header, content);
		card.getStyleClass().add("card");
		VBox.setVgrow(content, Priority.ALWAYS);
		return card;
	}

	private VBox createStatusCard() {
		Label header = new Label("SERVER STATUS");
		header.getStyleClass().add("card-title");

		// These are the shared BulletRow nodes, so updates through setServerStatus appear in this
		// card.
		VBox content = new VBox(8, statusRow.node(), playersRow.node());
		content.setAlignment(Pos.TOP_LEFT);

		VBox card = new VBox(12, header, content);
		card.getStyleClass().add("card");
		VBox.setVgrow(content, Priority.ALWAYS);
		return card;
	}

	/**
	 * For static rows the BulletRow wrapper is dropped and only its node is kept, so the text
	 * cannot change later.
	 */
	private HBox createBulletRow(String text) {
		return createDynamicBulletRow(text).node();
	}

	private BulletRow createDynamicBulletRow(String text) {
		Region bullet = new Region();
		bullet.getStyleClass().add("bullet-icon");

		Label item = new Label(text);
		item.getStyleClass().add("card-item");
		item.setWrapText(true);
		item.setTextAlignment(TextAlignment.LEFT);

		HBox row = new HBox(8, bullet, item);
		row.setAlignment(Pos.CENTER_LEFT);
		row.getStyleClass().add("bullet-row");
		// setText is called even though the label already holds the text, because it also sets the
		// first bullet style.
		BulletRow bulletRow = new BulletRow(row, item, bullet);
		bulletRow.setText(text);
		return bulletRow;
	}

	/**
	 * Inner, non-static class, because setText calls the outer applyBulletStyle.
	 */
	private final class BulletRow {
		private final HBox node;
		private final Label label;
		private final Region bullet;

		private BulletRow(HBox node, Label label, Region bullet) {
			this.node = node;
			this.label = label;
			this.bullet = bullet;
		}

		private void setText(String text) {
			label.setText(text);
			applyBulletStyle(bullet, text);
		}

		private HBox node() {
			return node;
		}
	}

	private Node createLogoMark() {
		StackPane logoContainer = new StackPane();
		logoContainer.getStyleClass().add("logo-mark");
		logoContainer.setPrefSize(40, 40);
		logoContainer.setMinSize(40, 40);

		Label initials = new Label(toInitials(config.appName()));
		initials.getStyleClass().add("logo-initials");

		logoContainer.getChildren().add(initials);
		return logoContainer;
	}

	private Node createTitleLogo() {
		Image image = loadImage(config.logoImage());
		if (image != null) {
			ImageView view = new ImageView(image);
			view.setPreserveRatio(true);
			// Only the height is fixed at 76; with the ratio kept, the width follows the image's
			// aspect.
			view.setFitHeight(76);
			view.getStyleClass().add("title-logo");
			return view;
		}
		Label title = new Label(config.appName());
		title.getStyleClass().add("title-logo-text");
		return title;
	}

	private Image loadImage(String path) {
		if (path == null || path.isBlank()) {
			return null;
		}
		// Class.getResourceAsStream treats a path without a leading slash as relative to this
		// class's package. Prefixing "/" makes "img/bg.png" resolve from the classpath root as
		// "/img/bg.png".
		String normalized = path.startsWith("/") ? path : "/" + path;
		// The stream is closed when the block exits, and any failure while reading gives null, so
		// callers fall back to styled placeholders.
		try (InputStream input = LauncherView.class.getResourceAsStream(normalized)) {
			if (input == null) {
				return null;
			}
			return new Image(input);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes the first character of each whitespace-separated word and uppercases it, so "rune
	 * quest online" becomes "RQO". A leading space yields an empty first part, which is skipped.
	 * Null, blank or wordless input gives "RU".
	 */
	private String toInitials(String value) {
		if (value == null || value.isBlank()) {
			return "RU";
		}
		StringBuilder builder = new StringBuilder();
		for (String part : value.split("\\s+")) {
			if (!part.isBlank()) {
				builder.append(Character.toUpperCase(part.charAt(0)));
			}
		}
		return builder.length() > 0 ? builder.toString() : "RU";
	}

	private String formatMetaValue(String value) {
		if (value == null || value.isBlank()) {
			return "";
		}
		return value;
	}

	/**
	 * All three state classes are removed first, so changing text never leaves an old colour
	 * behind. "online" is checked before "offline", and "players" only when neither matches, so
	 * "World 1: Checking..." gets no state class.
	 */
	private void applyBulletStyle(Region bullet, String text) {
		bullet.getStyleClass().removeAll("bullet-online", "bullet-accent", "bullet-offline");
		String lower = text.toLowerCase();
		if (lower.contains("online")) {
			bullet.getStyleClass().add("bullet-online");
		} else if (lower.contains("offline")) {
			bullet.getStyleClass().add("bullet-offline");
		} else if (lower.contains("players")) {
			bullet.getStyleClass().add("bullet-accent");
		}
	}
}
