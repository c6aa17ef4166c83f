/*
 * Lays out the ChangeIntControl as a decrease button, a centred text field and an increase button,
 * left to right. The buttons call the control's increase and decrease. The text field is bound
 * both ways to the control's string mirror, so button presses show up in the field. Typed text
 * passes a filter and a listener that call setValue, so the control's minimum also limits keyboard
 * entry.
 */
package com.vellanex.drivingrange.client.common.control;

import java.util.function.UnaryOperator;

import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Button;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

class ChangeIntSkin extends SkinBase<ChangeIntControl> {

    protected ChangeIntSkin(ChangeIntControl changeIntControl) {
        super(changeIntControl);

        HBox elementsBox = new HBox();
        elementsBox.setSpacing(10);

        TextField textField = createValueField(changeIntControl);
        Button increaseButton = createIncreaseButton(changeIntControl);
        Button decreaseButton = createDecreaseButton(changeIntControl);

        elementsBox.getChildren().add(decreaseButton);
        elementsBox.getChildren().add(textField);
        elementsBox.getChildren().add(increaseButton);

        getSkinnable().getStyleClass().add(ChangeIntSkin.class.getSimpleName());
        getChildren().add(elementsBox);
    }

    private TextField createValueField(ChangeIntControl changeIntControl) {
        TextField textField = new TextField();
        textField.setAlignment(Pos.CENTER);
        textField.getStyleClass().add("valueField");

        // An edit is kept only if the inserted text is all digits and the resulting text is one to
        // nine digits long and not below the minimum; returning null rejects it. With minimum 0,
        // typing "a" is refused. Deleting the last digit is refused too, because an empty text
        // fails the one-digit rule. Nine digits at most keeps parseInt within int range.
        UnaryOperator<TextFormatter.Change> formatter = change -> {
            String value = change.getText();
            if (value.matches("\\d*") && change.getControlNewText().matches("\\d{1,9}")
                    && Integer.parseInt(change.getControlNewText()) >= changeIntControl.minimumValue().get()) {
                return change;
            }
            return null;
        };

        textField.setTextFormatter(new TextFormatter<>(formatter));

        // Typed text reaches the control here. Parsing relies on the filter above, which has
        // already limited user edits to digits the control accepts.
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                changeIntControl.setValue(Integer.parseInt(newValue));
            }
        });

        // bindBidirectional first copies the control's string into the field, so the field starts
        // with the control's current value.
        textField.textProperty().bindBidirectional(changeIntControl.stringValueProperty());

        return textField;
    }

    private Button createIncreaseButton(ChangeIntControl changeIntControl) {
        Button increaseButton = new Button();
        ImageView plusImage = new ImageView();
        plusImage.getStyleClass().add("plusIcon");
        increaseButton.setGraphic(plusImage);
        // Clicks anywhere in the button's bounds count, not only on the icon's visible pixels.
        increaseButton.setPickOnBounds(true);
        increaseButton.setAccessibleRole(AccessibleRole.BUTTON);
        increaseButton.getStyleClass().add("increaseButton");
        increaseButton.setOnAction(action -> changeIntControl.increase());
        return increaseButton;
    }

    private Button createDecreaseButton(ChangeIntControl changeIntControl) {
        Button decreaseButton = new Button();
        ImageView minusImage = new ImageView();
        minusImage.getStyleClass().add("minusIcon");
        decreaseButton.setGraphic(minusImage);
        decreaseButton.setPickOnBounds(true);
        decreaseButton.setAccessibleRole(AccessibleRole.BUTTON);
        decreaseButton.getStyleClass().add("decreaseButton");
        decreaseButton.setOnAction(action -> changeIntControl.decrease());
        return decreaseButton;
    }

}
