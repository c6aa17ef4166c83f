/*
 * Lists the selectable UI languages, each pairing a native display name with its Locale.
 */
package com.vellanex.drivingrange.client.common;

import java.util.Locale;

public enum Language {

    GERMAN("Deutsch", Locale.GERMANY),
    ENGLISH("English", Locale.UK),
    DANISH("Dansk", Locale.forLanguageTag("da-DK")),
    SWEDISH("Svenska", Locale.forLanguageTag("sv-SE")),
    NORWEGIAN("Norsk", Locale.forLanguageTag("no-NO"));

    private final String displayName;
    private final Locale locale;

    Language(String name, Locale locale) {
        this.displayName = name;
        this.locale = locale;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * The display name is returned, so controls that render items through toString show the native
     * name.
     */
    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Matching uses exact Locale equality, so Locale.US does not match UK English. Any locale
     * without an exact match, null included, falls back to ENGLISH.
     */
    public static Language fromLocale(Locale locale) {
        for (Language lang : Language.values()) {
            if (lang.locale.equals(locale)) {
                return lang;
            }
        }
        return Language.ENGLISH;
    }
}
