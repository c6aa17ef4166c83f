/*
 * Builds a header pane from its own FXML, acting as both root and controller, with a language
 * picker. Picking a language turns it into a Locale and passes it to the consumer registered
 * through setOnLanguageChange. setCurrentSelect drives the picker from a Locale, and because that
 * changes the picker's value it also notifies the consumer.
 */
package com.vellanex.drivingrange.client.common.header;

import com.vellanex.drivingrange.client.common.Language;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.AnchorPane;

public class HeaderView extends AnchorPane {
    @FXML private ComboBox<Language> languageSelector;
    /**
     * Starts as a no-op, so a selection made before any handler is registered does nothing.
     */
    private Consumer<Locale> localeConsumer = language -> {};

    public HeaderView() throws IOException {
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("header_view.fxml"));
        loader.setController(this);
        loader.setRoot(this);
        loader.load();
    }

    @FXML
    private void initialize() {
        languageSelector.setItems(FXCollections.observableArrayList(
                Language.GERMAN, Language.ENGLISH, Language.DANISH, Language.SWEDISH, Language.NORWEGIAN));
        // The listener fires only when the value actually changes, so reselecting the current
        // language sends nothing.
        languageSelector.valueProperty().addListener((observable, oldValue, newValue) ->
                localeConsumer.accept(newValue.getLocale()));
    }

    public void setOnLanguageChange(Consumer<Locale> languageChange) {
        localeConsumer = languageChange;
    }

    public void setCurrentSelect(Locale locale) {
        languageSelector.setValue(Language.fromLocale(locale));
    }
}
