/*
 * Printer settings dialog that lists the installed print services, the paper sizes and the
 * languages. It binds paper size and print language to the shared HomeViewModel. Save hands the
 * PrintService whose name matches the chosen printer to viewModel.setPrinter and then fires
 * ShowDialogEvent.finish, while cancel fires ShowDialogEvent.cancel. The host attaches the dialog
 * through attachTo.
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.common.DialogView;
import com.vellanex.drivingrange.client.common.Language;
import com.vellanex.drivingrange.client.event.ShowDialogEvent;
import com.vellanex.drivingrange.client.main.print.PaperSize;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class ConfigurePrinterView implements DialogView {
    private final VBox root;
    @FXML
    private Text printConfig;
    @FXML
    private ComboBox<String> printers;
    @FXML
    private ComboBox<PaperSize> papers;
    @FXML
    private ComboBox<Language> languages;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Text printerLabel;
    @FXML
    private Text paperSizeLabel;
    @FXML
    private Text languageLabel;

    private final HomeViewModel viewModel;
    private final List<PrintService> printServices;
    private final String currentPrinter;

    public ConfigurePrinterView(HomeViewModel viewModel, String currentPrinter) throws IOException {
        this.viewModel = viewModel;
        this.currentPrinter = currentPrinter;
        // The lookup must happen before load, because initialize, called during load, reads
        // printServices; null flavor and attributes request every service.
        this.printServices = Arrays.asList(PrintServiceLookup.lookupPrintServices(null, null));
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("printer_config.fxml"));
        loader.setController(this);
        this.root = loader.load();
    }

    @FXML
    private void initialize() {
        List<String> availablePrinters = printServices.stream().map(PrintService::getName).collect(Collectors.toList());
        printers.setItems(FXCollections.observableArrayList(availablePrinters));
        // Printers are held by name only, and the current on-screen printer name is used as the
        // preselection.
        printers.getSelectionModel().select(currentPrinter);
        papers.setConverter(paperConverter());
        papers.setItems(FXCollections.observableArrayList(PaperSize.values()));
        languages.setItems(FXCollections.observableArrayList(Language.values()));

        // This property bridges the Language combo to a Locale for the view model; it changes only
        // on non-null selections, so clearing the combo keeps the last locale.
        ObjectProperty<Locale> language = new SimpleObjectProperty<>();
        languages.valueProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                language.set(newValue.getLocale());
            }
        });

        viewModel.bindPaperSize(papers.valueProperty());
        viewModel.bindPrinterLanguage(language);
        // After binding, the combo is set to the Language matching whatever locale the language
        // property now holds.
        languages.getSelectionModel().select(Language.fromLocale(language.get()));
        papers.getSelectionModel().select(papers.getValue());
        cancel.setOnAction(cancelAction -> root.fireEvent(ShowDialogEvent.cancel()));
        save.setOnAction(saveAction -> {
            // Matching is by name; if no printer is chosen or none matches, setPrinter is skipped,
            // but the dialog still finishes.
            printServices.stream()
                    .filter(ps -> ps.getName().equals(printers.getValue()))
                    .findFirst()
                    .ifPresent(viewModel::setPrinter);
            root.fireEvent(ShowDialogEvent.finish());
        });
        viewModel.localize("printer_config_header", printConfig.textProperty(), viewModel.capitalize());
        viewModel.localize("printer_config_printer", printerLabel.textProperty(), String::toUpperCase);
        viewModel.localize("printer_config_paper_size", paperSizeLabel.textProperty(), String::toUpperCase);
        viewModel.localize("printer_config_language", languageLabel.textProperty(), String::toUpperCase);
        viewModel.localize("printer_config_save", save.textProperty(), String::toUpperCase);
        viewModel.localize("printer_config_cancel", cancel.textProperty(), String::toUpperCase);
    }

    /**
     * Shows a paper size by its getName() value and null as an empty string; the reverse
     * conversion always yields null.
     */
    private StringConverter<PaperSize> paperConverter() {
        return new StringConverter<PaperSize>() {
            @Override
            public String toString(PaperSize paperSize) {
                if(paperSize != null) {
                    return paperSize.getName();
                }
                return "";
            }

            @Override
            public PaperSize fromString(String s) {
                return null;
            }
        };
    }

    @Override
    public VBox getView() {
        return root;
    }

    @Override
    public void attachTo(Pane pane) {
        // The dialog host supplies the pane, and the dialog's root is appended to that pane's
        // children.
        pane.getChildren().add(getView());
    }
}
