/*
 * Shows a borderless, rounded update window with a wrapping status message and an indeterminate
 * progress bar while a background task downloads the update described at the updateUrl launch
 * parameter. start builds the UI, submits the task to a single-thread executor and shows the
 * stage. On success, the handler runs on the JavaFX application thread, launches the program named
 * by the appName parameter and exits. On failure, it swaps the progress bar for a close button and
 * an error message. The text node and resource bundle are shared by start, setLocale and createUi,
 * so setLocale must run before any string is read.
 */
package com.vellanex.jfxupdater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UpdateApplication extends javafx.application.Application {
    /**
     * One worker thread runs the update task off the JavaFX application thread; stop shuts it
     * down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Text text;
    /**
     * Loaded for the default locale at construction; setLocale may replace it with a bundle for
     * the locale launch parameter.
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("strings", Locale.getDefault());

    public static void main(String[] args) {
        launch(UpdateApplication.class, args);
    }

    @Override
    public void start(Stage stage) {
        // Must come before createUi and the button label, both of which read strings from the
        // bundle.
        setLocale();
        AnchorPane pane = createUi();
        // Created now but only added to the pane when the update or the restart fails; pressing it
        // ends the JVM directly.
        Button exitButton = new Button(resourceBundle.getString("btn.close"));
        exitButton.setPrefHeight(50);
        exitButton.setMinHeight(50);
        AnchorPane.setLeftAnchor(exitButton, 0.0);
        AnchorPane.setRightAnchor(exitButton, 0.0);
        AnchorPane.setBottomAnchor(exitButton, 0.0);
        exitButton.setOnAction(action -> System.exit(0));


        Scene scene = new Scene(pane);
        stage.setScene(scene);
        // The transparent fill and stage style let the pane's rounded white background form the
        // window shape, with no system decorations.
        scene.setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();

        Task<Boolean> task = updateTask();
        // Runs on the JavaFX application thread after call has returned true.
        task.setOnSucceeded(success -> {
            try {
                String appName = getParameters().getNamed().get("appName");
                File file = new File(appName);
                // appName is resolved against the working directory, which is also where
                // UpdateService saved the download, and started as a new process before this one
                // exits.
                Runtime.getRuntime().exec(new String[]{file.getAbsolutePath()});
                System.exit(0);
            } catch (IOException exception) {
                // The message uses appName with any ".exe" removed, e.g. "Tool.exe" is shown as
                // "Tool".
                text.setText(String.format(resourceBundle.getString("restart.failed"), getParameters().getNamed().get("appName").replace(".exe", "")));
                // Index 1 is the progress bar, because createUi adds the text first and the bar
                // second.
                pane.getChildren().remove(1); // delete progress indicator
                pane.getChildren().add(exitButton);
            }
        });
        // Any exception thrown from call, such as a non-200 server status or a failed download,
        // ends up here.
        task.setOnFailed(failed -> {
            text.setText(resourceBundle.getString("update.failed"));
            pane.getChildren().remove(1); // delete progress indicator
            pane.getChildren().add(exitButton);
        });
        // Both handlers are set before submission, so completion cannot happen before they are
        // attached.
        executorService.submit(task);
        stage.show();
    }

    private void setLocale() {
        // With no launch parameters available, the default-locale bundle stays in place.
        if (getParameters() == null) return;
        if (getParameters().getNamed().containsKey("locale")) {
            // For example, locale=de loads the strings bundle for Locale.forLanguageTag("de"),
            // with ResourceBundle's usual fallback to more general bundles.
            resourceBundle = ResourceBundle.getBundle("strings", Locale.forLanguageTag(getParameters().getNamed().getOrDefault("locale", Locale.getDefault().toLanguageTag())));
        }

    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // Shutting the executor down lets its non-daemon worker thread end, so the JVM is not held
        // open by it.
        executorService.shutdown();
        Platform.exit();
    }

    private AnchorPane createUi() {
        AnchorPane pane = new AnchorPane();
        pane.setStyle("-fx-background-color: white;-fx-background-radius: 20;-fx-border-radius: 20;");
        pane.setMinHeight(200);
        pane.setPadding(new Insets(20));
        text = new Text();
        text.setTextAlignment(TextAlignment.CENTER);
        text.setWrappingWidth(400);
        text.setStyle("-fx-font-size: 20;");
        AnchorPane.setLeftAnchor(text, 0.0);
        AnchorPane.setTopAnchor(text, 0.0);
        AnchorPane.setRightAnchor(text, 0.0);
        AnchorPane.setBottomAnchor(text, 0.0);
        text.setText(resourceBundle.getString("update.inprogress"));
        pane.getChildren().add(text);

        // A progress of -1 makes the bar indeterminate, since no download progress is reported.
        ProgressBar progress = new ProgressBar(-1);

        AnchorPane.setLeftAnchor(progress, 0.0);
        AnchorPane.setRightAnchor(progress, 0.0);
        AnchorPane.setBottomAnchor(progress, 30.0);
        pane.getChildren().add(progress);
        return pane;
    }

    private Task<Boolean> updateTask() {
        return new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // Paths.get("") is the working directory, so the update is saved in the directory
                // the updater was started from.
                UpdateService service = new UpdateService(Paths.get(""), getParameters().getNamed().get("updateUrl"));
                service.download();
                return true;
            }
        };
    }
}
