/*
 * Looks up UI strings from a resource bundle for the current locale and keeps JavaFX string
 * properties in step with language changes. changeLanguage swaps the bundle and the observable
 * locale property together, sets the JVM default locale and passes the locale on to
 * DrivingRangeConfiguration. The binding methods tie a property to a StringBinding that depends on
 * the locale property, so a new locale makes each bound property re-read its key.
 */
package com.vellanex.drivingrange.client.l10n;

import com.vellanex.drivingrange.client.DrivingRangeConfiguration;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Localization {
    private static final Logger LOG = LoggerFactory.getLogger(Localization.class);
    public static final String RESOURCE_STRINGS = "com/vellanex/drivingrange/client/strings";

    private final AtomicReference<ResourceBundle> bundle;
    private final ObjectProperty<Locale> localeProperty;

    /**
     * Starts in Locale.UK; the first getBundle call uses the JVM default locale, and that bundle
     * is replaced straight away by the UK one.
     */
    public Localization() {
        bundle = new AtomicReference<>(ResourceBundle.getBundle(RESOURCE_STRINGS));
        localeProperty = new SimpleObjectProperty<>(Locale.UK);
        final Locale defaultLocale = Locale.UK;
        bundle.set(ResourceBundle.getBundle(RESOURCE_STRINGS, defaultLocale));
        localeProperty.set(defaultLocale);
        localeProperty.get();
        Locale.setDefault(defaultLocale);
    }

    /**
     * A missing key yields an empty string instead of the MissingResourceException that getString
     * would throw.
     */
    public String get(String key) {
        if (bundle.get().containsKey(key)) {
            return bundle.get().getString(key);
        } else {
            return "";
        }
    }

    public void changeLanguage(final Locale locale) {
        LOG.info("Change language to: {}", locale.getCountry());
        // The bundle is replaced before the locale property changes, so bindings recomputed on
        // that change read the new bundle.
        bundle.set(ResourceBundle.getBundle(RESOURCE_STRINGS, locale));
        localeProperty.set(locale);
        localeProperty.get();
        Locale.setDefault(locale);
        DrivingRangeConfiguration.changeLanguage(locale);
    }

    /**
     * Does nothing if the property is already bound, so a second call with another key keeps the
     * first binding.
     */
    public void bound(final String key, final StringProperty property) {
        if (!property.isBound()) {
            final StringBinding binding = Bindings.createStringBinding(() -> get(key), localeProperty);
            property.bind(binding);
        }
    }

    public void boundWithTransform(final String key, final StringProperty property, UnaryOperator<String> transformer) {
        if (!property.isBound()) {
            final StringBinding binding = Bindings.createStringBinding(() -> transformer.apply(get(key)), localeProperty);
            property.bind(binding);
        }
    }

    public ReadOnlyObjectProperty<Locale> localeProperty() {
        return localeProperty;
    }
}
