/*
 * Backs a keypad entry for a signed long coin count. The long value and its string mirror move
 * together. Digit keys append to the value, delete removes the last digit, and a negative flag
 * flips the sign of the current value on every toggle. Input that does not parse is ignored and
 * keeps the previous value, including digits that would overflow a long.
 */
package com.vellanex.drivingrange.client.common.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

public class CoinsInputControl extends Control {

    private final LongProperty valueProperty = new SimpleLongProperty();

    private final StringProperty valueStringProperty = new SimpleStringProperty();

    private final StringProperty titleProperty = new SimpleStringProperty();

    private final BooleanProperty negativeValue = new SimpleBooleanProperty();

    public CoinsInputControl() {
        getStyleClass().add(CoinsInputControl.class.getSimpleName());
        setFocusTraversable(true);
        valueProperty.set(0L);
        valueStringProperty.set("0");
        titleProperty.set("NUMBER OF COINS");
        // Every change of the flag negates the current value: 25 becomes -25, and toggling again
        // gives 25. When the value is 0, negating it changes nothing.
        negativeValue.addListener((observable, oldValue, newValue) -> {
            setValue(valueProperty.get() * -1L);
        });
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CoinsInputSkin(this);
    }

    @Override
    public String getUserAgentStylesheet() {
        return CoinsInputControl.class.getResource(
                "/com/vellanex/drivingrange/client/common/control/"
                        + CoinsInputControl.class.getSimpleName() + ".css"
        ).toExternalForm();
    }

    public LongProperty valueProperty() {
        return valueProperty;
    }

    void enterOne() {
        updateValue(1);
    }

    void enterTwo() {
        updateValue(2);
    }

    void enterThree() {
        updateValue(3);
    }

    void enterFour() {
        updateValue(4);
    }

    void enterFive() {
        updateValue(5);
    }

    void enterSix() {
        updateValue(6);
    }

    void enterSeven() {
        updateValue(7);
    }

    void enterEight() {
        updateValue(8);
    }

    void enterNine() {
        updateValue(9);
    }

    void enterZero() {
        updateValue(0);
    }

    /**
     * From zero, the digit replaces the value and gets a "-" prefix when the flag is set, so
     * pressing 7 while negative gives -7. Otherwise the digit is appended to the current value, so
     * -7 followed by 3 gives -73.
     */
    private void updateValue(int number) {
        if (valueProperty.get() == 0L) {
            String valueString = String.valueOf(number);
            if (negativeValue.get()) {
                valueString = "-" + valueString;
            }
            valueProperty.set(parseString(valueString));
            valueStringProperty.set(valueString);
        } else {
            String valueString = String.valueOf(valueProperty.get()) + number;
            // If appending overflows a long, parseLong fails and parseString returns the current
            // value, so the extra digit is dropped.
            Long newValue = parseString(valueString);
            valueProperty.set(newValue);
            valueStringProperty.set(String.valueOf(newValue));
        }
    }

    /**
     * Empty text resets the sign flag and means 0. Text that does not parse as a long keeps the
     * current value.
     */
    Long parseString(String string) {

        if (string.isEmpty()) {
            negativeValue.set(false);
            return 0L;
        }

        try {
            return Long.parseLong(string);
        } catch (NumberFormatException exception) {
            return valueProperty.get();
        }
    }

    /**
     * Drops the last character of the value: 123 becomes 12 and -12 becomes -1. A single digit, or
     * a minus sign with one digit such as -5, resets to 0 and clears the sign.
     */
    void delete() {
        String valueString = String.valueOf(valueProperty.get());
        if (valueString.length() > 1) {
            if (valueString.length() == 2 && valueString.startsWith("-")) {
                // The value is zeroed before the flag is cleared, so the sign listener negates 0
                // rather than the old value.
                valueProperty.setValue(0);
                valueStringProperty.set("0");
                negativeValue.set(false);
            } else {
                valueProperty.set(parseString(valueString.substring(0, valueString.length() - 1)));
                valueStringProperty.set(String.valueOf(valueProperty.get()));
            }
        } else {
            valueProperty.setValue(0);
            valueStringProperty.set("0");
            negativeValue.set(false);
        }
    }

    /**
     * Flipping the flag also negates the value already entered, through the listener in the
     * constructor.
     */
    void toggleSign() {
        negativeValue.set(!negativeValue.get());
    }

    BooleanProperty negativeProperty() {
        return negativeValue;
    }

    public StringProperty titleProperty() {
        return titleProperty;
    }

    StringProperty valueStringProperty() {
        return valueStringProperty;
    }

    void setValue(long value) {
        valueProperty.set(value);
        valueStringProperty.set(String.valueOf(value));
    }

}
