/*
 * JavaFX entry point for the driving range client. init reads application.properties to choose a
 * local or remote shop resource, applies the saved language, builds the application container and
 * router, and registers one view model per screen name. start wires scene-level events
 * (navigation, login, logout, member clearing, update start) to the router and the shared member,
 * shows the login screen and checks for updates on the executor. The user property is bound to the
 * login view model and passes each user change on to the other view models.
 */
package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.client.application.ApplicationContainer;
import com.vellanex.drivingrange.client.application.ApplicationViewModel;
import com.vellanex.drivingrange.client.card.CardConnectViewModel;
import com.vellanex.drivingrange.client.ecard.EcardViewModel;
import com.vellanex.drivingrange.client.entity.MemberProperty;
import com.vellanex.drivingrange.client.entity.UserProperty;
import com.vellanex.drivingrange.client.event.CleanMember;
import com.vellanex.drivingrange.client.event.LoggedInEvent;
import com.vellanex.drivingrange.client.event.LogoutEvent;
import com.vellanex.drivingrange.client.event.NavigationEvent;
import com.vellanex.drivingrange.client.event.UpdateAvailable;
import com.vellanex.drivingrange.client.l10n.Localization;
import com.vellanex.drivingrange.client.login.LoginViewModel;
import com.vellanex.drivingrange.client.main.BallmoneyHomeViewModel;
import com.vellanex.drivingrange.client.topup.TopupViewModel;
import com.vellanex.drivingrange.client.update.UpdaterTask;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.api.ShopResourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivingRangeApplication extends Application {
    private static final Logger LOG = LoggerFactory.getLogger(DrivingRangeApplication.class);
    public static final int MIN_WIDTH = 1024;
    public static final int MIN_HEIGHT = 768;
    /**
     * Classpath folder holding the bundled TTF files that loadFonts registers.
     */
    private static final String FONTS_DIRECTORY = "/com/vellanex/drivingrange/client/controller/fonts/";
    private Properties props;
    /**
     * Fallback update feed, used when application.properties has no update.url entry.
     */
    private static final String UPDATE_URL = "https://updates.example/app-updates/dr-shop/update.json";
    private ShopResource shopResource;
    private ViewRouter router;
    private ApplicationContainer appContainer;
    private LoginViewModel loginViewModel;

    public static void main(String[] args) {
        launch(DrivingRangeApplication.class, args);
    }

    /**
     * Bound to the login view model's user in initializeLogin, so it changes only when that
     * model's user changes.
     */
    private final ObjectProperty<UserProperty> userProperty = new SimpleObjectProperty<>();
    /**
     * One member object shared by the topup, card connect and ecard view models; handlers in start
     * clear it by setting null.
     */
    private final MemberProperty memberProperty = new MemberProperty();
    private final Localization localization = new Localization();
    /**
     * Cached pool handed to every view model and used for the update check; it is shut down in
     * stop.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void init() throws IOException {
        LOG.info("Application Initialization");
        loadFonts();
        initApi();
        DrivingRangeConfiguration configuration = DrivingRangeConfiguration.getInstance();
        localization.changeLanguage(Locale.forLanguageTag(configuration.getLanguage()));
        ApplicationViewModel appViewModel = initializeAppContainer();
        router = new ViewRouter(appContainer.getRouterOutput());

        // Login is set up before the listener below is added, because initializeLogin is what
        // binds userProperty.
        initializeLogin();
        TopupViewModel topupViewModel = initializeTopup();

        BallmoneyHomeViewModel homeViewModel = initializeBallmoney();
        homeViewModel.setConfig(configuration.getPrinterConfig());
        CardConnectViewModel cardConnectViewModel = initializeCardConnect();
        EcardViewModel ecardViewModel = initializeEcard();

        // Each user change reaches these five view models, so any new screen that shows user data
        // needs a call here as well.
        userProperty.addListener((obs, old, newUser) -> {
            homeViewModel.handleUserChange(newUser);
            topupViewModel.handleUserChange(newUser);
            appViewModel.handleUserChanged(newUser);
            ecardViewModel.handleUserChange(newUser);
            cardConnectViewModel.handleUserChange(newUser);
        });
    }

    private EcardViewModel initializeEcard() {
        EcardViewModel model = new EcardViewModel(localization, shopResource, memberProperty, executorService);
        router.register("ecard", model);
        return model;
    }

    private void initApi() throws IOException {
        props = new Properties();
        // The file is read from the classpath root, and try-with-resources closes the stream even
        // if load fails.
        try (InputStream propertiesStream = getClass().getResourceAsStream("/application.properties")) {
            props.load(propertiesStream);
        }

        // Only the exact value "development" selects the local resource; any other env value uses
        // the remote resource at api.url.
        if (props.getProperty("env").equals("development")) {
            LOG.info("Starting app in development mode");
            shopResource = ShopResourceFactory.localResource();
        } else {
            LOG.info("Starting app in {} mode", props.getProperty("env"));
            shopResource = ShopResourceFactory.createResource(props.getProperty("api.url"));
        }
    }

    private void loadFonts() {
        // Turns off LCD subpixel text rendering in the Prism pipeline, and is set before any font
        // is loaded or any scene is drawn.
        System.setProperty("prism.lcdtext", "false");
        // This size only serves the load call; a loaded font can then be used by family name at
        // any size.
        final double INITIAL_FONT_SIZE = 10.0;
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "Oswald-Bold.ttf").toExternalForm(), INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "Oswald-Medium.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "OpenSans-Light.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "OpenSans-Bold.ttf").toExternalForm(), INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "OpenSans-SemiBold.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "OpenSans-Regular.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "OpenSans-Italic.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "OpenSans-SemiBoldItalic.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "Poppins-Medium.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "Poppins-Regular.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "Poppins-Bold.ttf").toExternalForm(), INITIAL_FONT_SIZE);
        Font.loadFont(getClass().getResource(FONTS_DIRECTORY + "Poppins-Italic.ttf").toExternalForm(),
                INITIAL_FONT_SIZE);
    }

    @Override
    public void start(Stage stage) {
        Scene scene = new Scene(appContainer.getRoot());
        // The handlers sit on the scene, so events fired from nodes inside it reach them as they
        // bubble up.
        scene.addEventHandler(CleanMember.CLEAN_MEMBER_REQUESTED, l -> memberProperty.set(null));
        scene.addEventHandler(NavigationEvent.NAVIGATION_EVENT, e -> {
            // Member data is dropped before routing, so the target screen's view model does not
            // see the previous member.
            if (e.shouldCleanMember()) {
                memberProperty.set(null);
            }
            router.routeTo(e.getViewName());
            appContainer.setTitle(e.getViewName());
        });
        scene.addEventHandler(LogoutEvent.LOGOUT_EVENT, l -> {
            loginViewModel.logout();
        });
        scene.addEventHandler(LoggedInEvent.LOGGEDIN_EVENT, l -> {
            // setHome swaps the view creator for "home" by user type, so it must run before
            // routeTo("home"), which builds the view at that moment.
            router.setHome(l.getUser().getUserType());
            router.routeTo("home");
            appContainer.setTitle("home");
        });
        scene.addEventHandler(UpdateAvailable.UPDATE_START, l -> startUpdater());
        // Every launch opens on login; home is reached only through LoggedInEvent.
        router.routeTo("login");
        appContainer.setTitle("login");

        stage.setScene(scene);
        stage.setMinWidth(MIN_WIDTH);
        stage.setMinHeight(MIN_HEIGHT);
        stage.setWidth(MIN_WIDTH);
        stage.setHeight(MIN_HEIGHT);

        stage.getIcons().add(new Image(getClass().getResource("logo_icon.png").toExternalForm()));
        // Without a version property the title is "Acme Range - " with nothing after it.
        stage.setTitle("Acme Range - " + props.getProperty("version", ""));

        // The update check compares against the version from application.properties, and its URL
        // falls back to UPDATE_URL.
        UpdaterTask updaterTask = new UpdaterTask(props.getProperty("update.url", UPDATE_URL), props.getProperty("version"));
        // JavaFX calls succeeded handlers on the FX thread. A TRUE result fires UpdateAvailable
        // from the router output node, while false or null only logs.
        updaterTask.setOnSucceeded(l -> {
            if (Boolean.TRUE.equals(updaterTask.getValue())) {
                appContainer.getRouterOutput().fireEvent(new UpdateAvailable());
            } else {
                LOG.info("All up to date!");
            }
        });
        executorService.submit(updaterTask);
        stage.show();
    }

    private void startUpdater() {
        // Starts updater.jar from the working directory with the app name, update URL and current
        // locale tag, then ends this JVM at once; exec does not wait for the child process.
        try {
            Runtime.getRuntime()
                    .exec(new String[]{"java", "-jar", "updater.jar", "--appName=Acme Range.exe", "--updateUrl=" + props.getProperty("update.url", UPDATE_URL),
                            "--locale=" + localization.localeProperty().get().toLanguageTag()});
            System.exit(0);
        } catch (IOException e) {
            LOG.error("Cannot run updater");
        }
    }

    private ApplicationViewModel initializeAppContainer() throws IOException {
        ApplicationViewModel model = new ApplicationViewModel(localization, executorService);
        appContainer = new ApplicationContainer(model);
        return model;
    }

    private void initializeLogin() {
        loginViewModel = new LoginViewModel(shopResource, localization, executorService);
        userProperty.bind(loginViewModel.userProperty());
        router.register("login", loginViewModel);
    }

    private BallmoneyHomeViewModel initializeBallmoney() {
        BallmoneyHomeViewModel homeViewModel = new BallmoneyHomeViewModel(shopResource, localization, executorService);
        router.register("home", homeViewModel);
        return homeViewModel;
    }

    private TopupViewModel initializeTopup() {
        TopupViewModel topupViewModel = new TopupViewModel(shopResource, localization, memberProperty,
                executorService);
        router.register("topup", topupViewModel);
        return topupViewModel;
    }

    private CardConnectViewModel initializeCardConnect() {
        CardConnectViewModel cardConnectViewModel = new CardConnectViewModel(shopResource, localization, memberProperty,
                executorService);
        router.register("connectcard", cardConnectViewModel);
        return cardConnectViewModel;
    }

    @Override
    public void stop() {
        // shutdown refuses new tasks but lets running ones, such as the update check, finish.
        executorService.shutdown();
        Platform.exit();
    }

}
