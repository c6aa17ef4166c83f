/*
 * Holds a non-negative-by-default integer that a skin shows as a minus button, a text field and a
 * plus button. The int value and its string mirror are always updated together, so the text field
 * always shows the value. Changes below minValue are ignored.
 */
package com.vellanex.drivingrange.client.common.control;

import javafx.beans.NamedArg;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

public class ChangeIntControl extends Control {

    private final IntegerProperty value = new SimpleIntegerProperty(0);

    private final IntegerProperty minValue = new SimpleIntegerProperty(0);

    private final StringProperty stringValue = new SimpleStringProperty("0");

    /**
     * setValue runs before minValue is assigned, so the initial value is checked against the
     * default minimum of 0. With value -1 and minValue -5, the value stays 0.
     */
    public ChangeIntControl(
            @NamedArg(value="value", defaultValue = "1") int value,
            @NamedArg(value="minValue", defaultValue = "0") int minValue) {
        getStyleClass().add(ChangeIntControl.class.getSimpleName());
        setFocusTraversable(false);
        setValue(value);
        this.minValue.set(minValue);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ChangeIntSkin(this);
    }

    @Override
    public String getUserAgentStylesheet() {
        return ChangeIntControl.class.getResource(
                "/com/vellanex/drivingrange/client/common/control/"
                        + ChangeIntControl.class.getSimpleName() + ".css"
        ).toExternalForm();
    }

    StringProperty stringValueProperty() {
        return stringValue;
    }

    public IntegerProperty valueProperty() {
        return value;
    }

    IntegerProperty minimumValue() {
        return minValue;
    }

    /**
     * There is no upper limit on the value.
     */
    void increase() {
        value.set(value.get() + 1);
        stringValue.set(String.valueOf(value.get()));
    }

    /**
     * At the minimum nothing changes. With value 0 and minimum 0, decrease leaves both value and
     * text as they are.
     */
    void decrease() {
        if (value.get() > minValue.get()) {
            value.set(value.get() - 1);
            stringValue.set(String.valueOf(value.get()));
        }
    }

    /**
     * A value below the minimum is dropped silently rather than clamped. With minimum 2,
     * setValue(1) keeps the old value.
     */
    void setValue(int value) {
        if (value >= minValue.get()) {
            this.value.set(value);
            stringValue.set(String.valueOf(this.value.get()));
        }
    }

}
