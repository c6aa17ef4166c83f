/*
 * Loads the application shell from FXML with itself as controller, then wires the shell's banners,
 * printing overlay and dialog layer to events that bubble up from the views shown inside it. Views
 * in the router stack fire error, success, printing and dialog events; the handlers log where
 * needed and pass the work to the FX thread, which shows a fading banner, toggles the printing
 * overlay or attaches a dialog to the dialog stack. Dialogs fire done or cancelled events on that
 * stack, which hide and empty it again. The view model supplies the user display name, user box
 * visibility, the logout and update callbacks, and the localized button and title text.
 */
package com.vellanex.drivingrange.client.application;

import com.vellanex.drivingrange.client.common.breadcrumb.BreadcrumbView;
import com.vellanex.drivingrange.client.common.header.HeaderView;
import com.vellanex.drivingrange.client.event.ErrorEvent;
import com.vellanex.drivingrange.client.event.LogoutEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.PrintingEvent;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.event.SuccessEvent;
import com.vellanex.drivingrange.client.event.UpdateAvailable;
import com.vellanex.drivingrange.client.update.UpdateConfirmationDialog;

import java.io.IOException;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationContainer {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationContainer.class);
    private final AnchorPane root;
    @FXML
    private HeaderView headerView;
    @FXML
    private BreadcrumbView breadcrumbView;
    @FXML
    private AnchorPane errorBanner;
    @FXML
    private Label errorMessage;
    @FXML
    private AnchorPane successBanner;
    @FXML
    private Label successMessage;

    @FXML
    private StackPane viewsRouter;
    @FXML
    private StackPane printingDialogContainer;
    @FXML
    private StackPane dialogContainer;

    @FXML
    private Label printingStatus;

    private final ApplicationViewModel viewModel;

    /**
     * FXML injection and initialize() both run inside loader.load(), so viewModel must be assigned
     * before that call, because initialize dereferences it.
     */
    public ApplicationContainer(final ApplicationViewModel viewModel) throws IOException {
        this.viewModel = viewModel;
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("app_container.fxml"));
        loader.setController(this);
        root = loader.load();
    }

    @FXML
    private void initialize() {
        LOG.info("Initialize Container");

        viewModel.bindDisplayName(breadcrumbView.displayNameProperty());
        viewModel.bindUserBoxVisible(breadcrumbView.getUserBox().visibleProperty());

        breadcrumbView.setOnLogout(action -> viewModel.logout());

        // Handlers on viewsRouter only receive events fired by nodes inside that stack as they
        // bubble up. Dialogs live in dialogContainer, which is why the same error and success
        // handling is registered again on that container further down.
        viewsRouter.addEventHandler(ErrorEvent.ERROR_EVENT, handleError -> {
            LOG.error(handleError.getErrorMessage());
            Platform.runLater(() -> showError(handleError.getErrorMessage()));
        });

        // Both events are fired on root in this order, so anything listening above the shell sees
        // the logout before the navigation to "login".
        viewModel.setOnLogout(logout -> {
            root.fireEvent(new LogoutEvent());
            root.fireEvent(new NavigationEvent("login"));
        });

        // Runs when the view model's confirmUpdate is called, and turns that confirmation into an
        // UPDATE_START event on root.
        viewModel.setOnUpdateRequested(update -> {

            root.fireEvent(new UpdateAvailable(UpdateAvailable.UPDATE_START));
        });


        viewsRouter.addEventHandler(SuccessEvent.SUCCESS_EVENT, successEvent -> Platform.runLater(() -> showSuccess(successEvent.getMessage())));
        viewsRouter.addEventHandler(PrintingEvent.PRINT_STARTED, started -> Platform.runLater(() -> printingDialogContainer.setVisible(true)));
        viewsRouter.addEventHandler(PrintingEvent.PRINT_ENDED, ended -> Platform.runLater(() -> printingDialogContainer.setVisible(false)));

        viewsRouter.addEventHandler(PrintingEvent.PRINT_STATUS_CHANGED, status -> Platform.runLater(() -> printingStatus.setText(status.statusMessage())));
        viewsRouter.addEventHandler(ShowDialogEvent.SHOW_DIALOG_REQUESTED, dialogEvent -> Platform.runLater(() -> showDialog(dialogEvent)));
        // Unlike the other handlers, this one builds the dialog directly in the event dispatch
        // rather than through runLater, and it builds a new dialog for each event. If loading
        // fails, the stack trace is printed and the dialog layer stays hidden.
        viewsRouter.addEventHandler(UpdateAvailable.UPDATE_AVAILABLE, updateAvailable -> {
            try {

                final UpdateConfirmationDialog confirmationDialog = new UpdateConfirmationDialog(viewModel);
                confirmationDialog.attachTo(dialogContainer);
                dialogContainer.setVisible(true);
            } catch (IOException exception) {
                exception.printStackTrace();
            }

        });

        dialogContainer.addEventHandler(ErrorEvent.ERROR_EVENT, handleError -> {
            LOG.error(handleError.getErrorMessage());
            Platform.runLater(() -> showError(handleError.getErrorMessage()));
        });

        dialogContainer.addEventHandler(SuccessEvent.SUCCESS_EVENT, successEvent -> Platform.runLater(() -> showSuccess(successEvent.getMessage())));
        dialogContainer.addEventHandler(ShowDialogEvent.DIALOG_CANCELLED, dialogEvent -> Platform.runLater(this::hideDialog));
        dialogContainer.addEventHandler(ShowDialogEvent.DIALOG_DONE, dialogEvent -> Platform.runLater(this::hideDialog));



        headerView.setOnLanguageChange(locale -> viewModel.changeLanguage(locale.toLanguageTag()));
        headerView.setCurrentSelect(viewModel.getCurrentLanguage());


        viewModel.localize("app_btn_home", breadcrumbView.homeButtonText(), String::toUpperCase);
        viewModel.localize("app_btn_logout", breadcrumbView.logoutButtonText(), String::toUpperCase);
    }
    /**
     * Clearing the children after hiding removes the finished dialog, so the next dialog is
     * attached to an empty stack.
     */
    private void hideDialog() {
        dialogContainer.setVisible(false);
        dialogContainer.getChildren().clear();
    }

    /**
     * The container is made visible only after the dialog has attached itself, so an empty layer
     * is never shown.
     */
    private void showDialog(ShowDialogEvent dialogEvent) {
        dialogEvent.getDialog().attachTo(dialogContainer);
        dialogContainer.setVisible(true);
    }

    private void showSuccess(String successMessage) {
        showingBanner(successMessage, successBanner, this.successMessage);
    }

    private void showError(String errorMessage) {
        showingBanner(errorMessage, errorBanner, this.errorMessage);
    }

    // Fades the banner in, keeps it for three seconds, then fades it out and hides it.
    private void showingBanner(String message, AnchorPane banner, Label messageLabel) {

        // Timeline per call: 500 ms fade in, then the fade-out waits 3 s and takes another 500 ms,
        // so the banner is on screen for about 4 s before it is hidden. Setting visible before
        // playing makes the fade-in actually show.
        final FadeTransition fade = new FadeTransition(Duration.millis(500), banner);
        banner.setVisible(true);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.setCycleCount(1);

        messageLabel.setText(message);

        fade.play();
        fade.setOnFinished(finished -> {

            final FadeTransition reverse = new FadeTransition(Duration.millis(500), banner);
            reverse.setFromValue(1);
            reverse.setToValue(0);
            reverse.setCycleCount(1);
            reverse.setDelay(Duration.seconds(3));
            reverse.play();
            reverse.setOnFinished(reversed -> banner.setVisible(false));
        });
    }

    public AnchorPane getRoot() {
        return root;
    }

    /**
     * titleProperty is unbound first so that the localize call can take it over without an earlier
     * title binding blocking it. For example, the title "login" uses the key "login_header",
     * upper-cased.
     */
    public void setTitle(String title) {
        breadcrumbView.titleProperty().unbind();
        breadcrumbView.setPrefix(title);
        viewModel.localize(title + "_header", breadcrumbView.titleProperty(), String::toUpperCase);
    }

    /**
     * Routed views are placed in this stack, which is what lets their events reach the handlers
     * registered in initialize.
     */
    public StackPane getRouterOutput() {
        return viewsRouter;
    }
}
