/*
 * Reads and writes the client's printer and language settings in the Java user-root preferences
 * store. The static change methods write single keys, and getInstance reads them back into a new
 * immutable object, filling in defaults for any keys not yet stored.
 */
package com.vellanex.drivingrange.client;

import com.vellanex.drivingrange.client.main.print.PaperSize;

import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * This class is used in access preferences from JRE: <pre>Preferences preferences = Preferences.userRoot();</pre>
 */
public class DrivingRangeConfiguration {
    private static final String DRIVINGRANGE_PRINTER_KEY = "drivingrange.printer";
    private static final String DRIVINGRANGE_PRINTER_PAPER_KEY = "drivingrange.printer_paper";
    private static final String DRIVINGRANGE_PRINTER_LANGUAGE_KEY = "drivingrange.printer_language";
    private static final String DRIVINGRANGE_LANG_KEY = "drivingrange.language";

    private final String language;
    private final PrinterConfig printerConfig;

    /**
     * Immutable printer settings; the print language is held as a language tag string, so
     * Locale.UK becomes "en-GB".
     */
    public static class PrinterConfig {
        private final String printerName;
        private final PaperSize printPaper;
        private final String printLanguage;

        PrinterConfig(String printerName, PaperSize printPaper, Locale printLanguage) {
            this.printerName = printerName;
            this.printPaper = printPaper;
            this.printLanguage = printLanguage.toLanguageTag();
        }

        public PaperSize getPrintPaper() {
            return printPaper;
        }

        public String getPrintLanguage() {
            return printLanguage;
        }

        public String getPrinterName() {
            return printerName;
        }
    }

    /**
     * The printer name is always written, but paper size and language are written only when
     * non-null, so passing null keeps the value already stored.
     */
    public static void changePrinterConfig(String printerName, PaperSize printPaperSize, Locale printLanguage) {

        Preferences preferences = Preferences.userRoot();
        preferences.put(DRIVINGRANGE_PRINTER_KEY, printerName);
        if (printPaperSize != null) {
            // Only the paper width is stored, as a string; getInstance turns it back into a
            // PaperSize through PaperSize.fromSize.
            preferences.put(DRIVINGRANGE_PRINTER_PAPER_KEY, String.valueOf(printPaperSize.getWidth()));
        }
        if (printLanguage != null) {
            preferences.put(DRIVINGRANGE_PRINTER_LANGUAGE_KEY, printLanguage.toLanguageTag());
        }
    }

    public static void changeLanguage(Locale appLanguage) {

        Preferences preferences = Preferences.userRoot();
        preferences.put(DRIVINGRANGE_LANG_KEY, appLanguage.toLanguageTag());
    }

    /**
     * Builds a new object on each call, so it picks up changes written since the last call. The
     * defaults are an empty printer name, the R80 width for paper, and the UK tag for both the
     * print and app language.
     */
    public static DrivingRangeConfiguration getInstance() {
        Preferences preferences = Preferences.userRoot();
        return new DrivingRangeConfiguration(
                preferences.get(DRIVINGRANGE_PRINTER_KEY, ""), PaperSize.fromSize(preferences.get(DRIVINGRANGE_PRINTER_PAPER_KEY, String.valueOf(PaperSize.R80.getWidth()))),
                Locale.forLanguageTag(preferences.get(DRIVINGRANGE_PRINTER_LANGUAGE_KEY,Locale.UK.toLanguageTag())),
                Locale.forLanguageTag(preferences.get(DRIVINGRANGE_LANG_KEY, Locale.UK.toLanguageTag())));
    }

    /**
     * Uses R80 paper and takes the app language as the print language as well.
     */
    public DrivingRangeConfiguration(String configuredPrinterName, Locale appLanguage) {
        this(configuredPrinterName, PaperSize.R80, appLanguage, appLanguage);
    }

    private DrivingRangeConfiguration(String printerName, PaperSize printPaperSize, Locale printLanguage, Locale appLanguage) {
        this.language = appLanguage.toLanguageTag();
        this.printerConfig = new PrinterConfig(printerName, printPaperSize, printLanguage);
    }

    public String getLanguage() {
        return language;
    }

    public PrinterConfig getPrinterConfig() {
        return printerConfig;
    }
}
