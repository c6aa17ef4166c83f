/*
 * Loads strings.properties and its de, da, sv and no translations from the classpath root. It
 * requires each translation to hold exactly the base keys, and every key to keep the base value's
 * format specifiers in the same order.
 */
package com.vellanex.jfxupdater;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every translation of the updater's "strings" bundle has exactly the keys of the English base bundle, with the
 * same String.format specifiers per key, and strings_en stays empty (it only stops the fallback to the OS locale).
 */
class TranslationsTest {
    private static final List<String> LANGUAGES = List.of("de", "da", "sv", "no");
    /**
     * Each match is one Formatter specifier, such as "%2$-5d" or "%%", so "Left: %d of %s" gives
     * [%d, %s].
     */
    private static final Pattern SPECIFIER = Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[a-zA-Z%]");

    @Test
    void translationsHaveTheBaseKeysAndSpecifiers() throws IOException {
        Properties base = load("strings.properties");
        // With no base keys, the comparisons below would check nothing.
        assertFalse(base.isEmpty(), "strings.properties is empty");
        for (String language : LANGUAGES) {
            String name = "strings_" + language + ".properties";
            Properties translation = load(name);
            TreeSet<String> missing = new TreeSet<>(base.stringPropertyNames());
            missing.removeAll(translation.stringPropertyNames());
            TreeSet<String> extra = new TreeSet<>(translation.stringPropertyNames());
            extra.removeAll(base.stringPropertyNames());
            // missing holds base keys the translation lacks and extra holds its keys the base
            // lacks; one message reports both.
            assertTrue(missing.isEmpty() && extra.isEmpty(), name + ": missing " + missing + ", not in base " + extra);
            for (String key : base.stringPropertyNames()) {
                // A translation that reorders, adds or drops a specifier fails here, for example
                // "%d of %s" against "%s von %d".
                assertEquals(specifiers(base.getProperty(key)), specifiers(translation.getProperty(key)), name + ": " + key);
            }
        }
        // strings_en must exist and be empty; load fails if the file is absent.
        assertTrue(load("strings_en.properties").isEmpty(), "strings_en.properties must hold no keys");
    }

    private static List<String> specifiers(String value) {
        List<String> found = new ArrayList<>();
        Matcher matcher = SPECIFIER.matcher(value);
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found;
    }

    /** Reads the file as strict UTF-8, as ResourceBundle does (it would silently fall back to ISO-8859-1). */
    private static Properties load(String resource) throws IOException {
        try (InputStream in = TranslationsTest.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing file fails here with its name instead of a null stream reaching the
            // reader.
            assertNotNull(in, resource + " not on the classpath");
            Properties properties = new Properties();
            // newDecoder reports malformed input instead of substituting it, so a file that isn't
            // valid UTF-8 throws.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8.newDecoder())) {
                properties.load(reader);
            }
            return properties;
        }
    }
}
