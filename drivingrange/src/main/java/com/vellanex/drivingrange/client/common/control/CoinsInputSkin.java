/*
 * Builds the CoinsInputControl view as a vertical stack: a title bound to the control's title, a
 * text field, and a keypad. The field is bound both ways to the control's value string. A change
 * filter screens edits to the field, and a listener pushes parsed text back through setValue.
 * Keypad buttons call the control's digit, delete and sign methods directly, so both input paths
 * end in the control's value and string properties.
 */
package com.vellanex.drivingrange.client.common.control;

import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class CoinsInputSkin extends SkinBase<CoinsInputControl> {

    public CoinsInputSkin(CoinsInputControl coinsInputControl) {
        super(coinsInputControl);
        VBox container = new VBox();
        container.setFillWidth(true);
        Text title = new Text();
        title.setFill(Color.WHITE);
        title.getStyleClass().add("title");
        title.textProperty().bind(getSkinnable().titleProperty());
        container.getChildren().add(title);
        TextField field = constructInputField();
        container.getChildren().add(field);
        container.getChildren().add(constructKeyboard());
        container.setSpacing(10);
        container.setPadding(new Insets(30, 50, 50, 50));
        getSkinnable().getStyleClass().add(CoinsInputControl.class.getSimpleName());
        this.getChildren().add(container);
        field.requestFocus();
        field.clear();
    }

    private TextField constructInputField() {
        TextField field =  new TextField();
        field.textProperty().bindBidirectional(getSkinnable().valueStringProperty());
        field.getStyleClass().add("valueField");
        field.setAlignment(Pos.CENTER_RIGHT);

        // Edits are checked in this order. When the field holds one character, an added "-"
        // toggles the sign and the edit is kept. Digits, or an empty edit, are also accepted at
        // that length. When the field reads exactly "0-", the inserted text becomes "-". Otherwise
        // any inserted text made of an optional minus and digits is accepted. Anything else, such
        // as a letter, is rejected.
        UnaryOperator<TextFormatter.Change> changeOperator = change -> {
            String value = change.getText();
            if (change.getControlText().length() == 1 && value.startsWith("-") && change.isAdded()) {
                getSkinnable().toggleSign();
                return change;
            }
            if (change.getControlText().length() == 1 && value.matches("\\d*")) {
                return change;
            }
            if (change.getControlText().length() == 2 && change.getControlText().equals("0-")) {
                change.setText("-");
                return change;
            }
            if (value.matches("-?\\d*")) {
                return change;
            }
            return null;
        };

        field.setTextFormatter(new TextFormatter<>(changeOperator));

        // A lone "-" is skipped. Any other text that does not parse as a long leaves the value
        // unchanged through parseString, and empty text resets it to 0.
        field.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.equals("-")) {
                getSkinnable().setValue(getSkinnable().parseString(newValue));
            }
        });

        return field;
    }

    /**
     * The keypad has three columns: 1–3, 4–6 and 7–9 in the top three rows, and a bottom row of
     * delete, 0 and the sign key.
     */
    private GridPane constructKeyboard() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(20);
        grid.getStyleClass().add("keyboard");

        grid.add(createKeyboardButton("1", event -> getSkinnable().enterOne()), 0, 0);
        grid.add(createKeyboardButton("2", event -> getSkinnable().enterTwo()), 1, 0);
        grid.add(createKeyboardButton("3", event -> getSkinnable().enterThree()), 2, 0);
        grid.add(createKeyboardButton("4", event -> getSkinnable().enterFour()), 0, 1);
        grid.add(createKeyboardButton("5", event -> getSkinnable().enterFive()), 1, 1);
        grid.add(createKeyboardButton("6", event -> getSkinnable().enterSix()), 2, 1);
        grid.add(createKeyboardButton("7", event -> getSkinnable().enterSeven()), 0, 2);
        grid.add(createKeyboardButton("8", event -> getSkinnable().enterEight()), 1, 2);
        grid.add(createKeyboardButton("9", event -> getSkinnable().enterNine()), 2, 2);
        grid.add(createKeyboardButton("0", event -> getSkinnable().enterZero()), 1, 3);

        Button delete = new Button("x");
        delete.setOnAction(actionEvent -> getSkinnable().delete());
        delete.getStyleClass().add("delete");

        grid.add(delete, 0, 3);

        Button minus = new Button("-");
        // The sign key's label comes from the binding, not from its constructor text. It shows "+"
        // while the value is negative and "-" otherwise.
        minus.textProperty().bind(Bindings.when(getSkinnable().negativeProperty()).then("+").otherwise("-"));
        minus.setOnAction(actionEvent -> getSkinnable().toggleSign());

        grid.add(minus, 2, 3);

        grid.setPadding(new Insets(20, 0, 0, 0));

        return grid;
    }

    /**
     * The style class is "btn" followed by the face, for example "btn7".
     */
    private Button createKeyboardButton(String buttonFace, EventHandler<ActionEvent> actionEvent) {
        Button button =  new Button(buttonFace);
        button.setOnAction(actionEvent);
        button.getStyleClass().add("btn" + buttonFace);
        return button;
    }

}
