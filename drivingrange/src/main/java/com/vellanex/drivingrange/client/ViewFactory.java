/*
 * Maps screen names to functions that build a view from its view model, and returns that view's
 * root node. The map is static and shared: a static block registers five names, and ballHome and
 * usesHome later swap the creator for "home", so the home screen built depends on the last swap.
 * An unknown name or a failed creation yields an empty Pane instead of null.
 */
package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.client.card.CardConnectView;
import com.vellanex.drivingrange.client.card.CardConnectViewModel;
import com.vellanex.drivingrange.client.ecard.EcardView;
import com.vellanex.drivingrange.client.ecard.EcardViewModel;
import com.vellanex.drivingrange.client.login.LoginView;
import com.vellanex.drivingrange.client.login.LoginViewModel;
import com.vellanex.drivingrange.client.main.BallmoneyHomeView;
import com.vellanex.drivingrange.client.main.BallmoneyHomeViewModel;
import com.vellanex.drivingrange.client.main.HomeViewModel;
import com.vellanex.drivingrange.client.main.UsesHomeView;
import com.vellanex.drivingrange.client.topup.TopupView;
import com.vellanex.drivingrange.client.topup.TopupViewModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ViewFactory.class);
    /**
     * Shared static state. Each creator casts the model to its view's model type, so a name must
     * be paired with a view model of that type, or apply throws ClassCastException.
     */
    private static final Map<String, Function<ViewModel, View>> viewMap = new HashMap<>();

    static {
        viewMap.put("login", loginViewCreator());
        // The ball-money home stays in place until usesHome is called.
        viewMap.put("home", homeCreator());
        viewMap.put("topup", topupViewCreator());
        viewMap.put("connectcard", connectCardCreator());
        viewMap.put("ecard", ecardViewCreator());

    }

    private static Function<ViewModel, View> ecardViewCreator() {
        return (model) -> {
            // On IOException each creator logs and returns null, and createView then substitutes
            // an empty view.
            try {
                return new EcardView((EcardViewModel) model);
            } catch (IOException e) {
                LOG.error("Cannot find a view for:  EcardView", e);
                return null;
            }
        };
    }

    private static Function<ViewModel, View> connectCardCreator() {
        return (model) -> {
            try {
                return new CardConnectView((CardConnectViewModel) model);
            } catch (IOException e) {
                LOG.error("Cannot find a view for:  CardConnectView", e);
                return null;
            }
        };
    }

    private static Function<ViewModel, View> topupViewCreator() {
        return (model) -> {
            try {
                return new TopupView((TopupViewModel) model);
            } catch (IOException e) {
                LOG.error("Cannot find a view for:  TopupView", e);
                return null;
            }
        };
    }

    private static Function<ViewModel, View> loginViewCreator() {
        return (model) -> {
            try {
                return new LoginView((LoginViewModel) model);
            } catch (IOException e) {
                LOG.error("Cannot find a view for:  LoginView", e);
                return null;
            }
        };
    }

    private static Function<ViewModel, View> homeCreator() {
        return (model) -> {
            try {
                return new BallmoneyHomeView((BallmoneyHomeViewModel) model);
            } catch (IOException e) {
                LOG.error("Cannot find a view for:  MainBallMoneyView", e);
                return null;
            }
        };
    }
    /**
     * Not put in the map at class load; only usesHome installs it under "home".
     */
    private static Function<ViewModel, View> usesCreator() {
        return (model) -> {
            try {
                return new UsesHomeView((HomeViewModel) model);
            } catch (IOException e) {
                LOG.error("Cannot find a view for:  UsesHomeView", e);
                return null;
            }
        };
    }


    /**
     * Creates a view identified by viewName by passing viewModel to it
     */
    public static Parent createView(String viewName, ViewModel viewModel) {
        // There are two fallbacks: an unregistered name maps to NullView, and a creator returning
        // null is replaced as well, so createView("settings", m) returns an empty Pane.
        View view = viewMap.getOrDefault(viewName, vm -> new NullView()).apply(viewModel);
        return (view != null ? view : new NullView()).getView();
    }

    private ViewFactory() {
    }

    /**
     * Called from ViewRouter.setHome after login; each call replaces whichever "home" creator was
     * there before.
     */
    static void ballHome() {
        viewMap.put("home", homeCreator());
    }

    static void usesHome() {
        viewMap.put("home", usesCreator());
    }

    /**
     * Placeholder whose getView returns a fresh empty Pane on every call.
     */
    private static class NullView implements View {
        @Override
        public Parent getView() {
            return new Pane();
        }
    }
}
