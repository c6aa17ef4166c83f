/*
 * A Member-typed ObjectProperty that forwards binding, reading, writing and listener calls to one
 * private SimpleObjectProperty. Since every access goes to that inner property, a binding made on
 * this object, like the bidirectional one in EcardViewModel, acts on the inner value. Its bean and
 * name are those of the inner property, which is created with neither.
 */
package com.vellanex.drivingrange.client.entity;

import com.vellanex.drivingrange.shop.Member;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class MemberProperty extends ObjectProperty<Member> {

    /**
     * The only storage; each overridden method below forwards to it, so the base class's own state
     * is never used.
     */
    private final SimpleObjectProperty<Member> memberSimpleObjectProperty = new SimpleObjectProperty<>();


    @Override
    public void bind(ObservableValue<? extends Member> observableValue) {
        memberSimpleObjectProperty.bind(observableValue);
    }

    @Override
    public void unbind() {
        memberSimpleObjectProperty.unbind();
    }

    @Override
    public boolean isBound() {
        return memberSimpleObjectProperty.isBound();
    }

    @Override
    public Object getBean() {
        return memberSimpleObjectProperty.getBean();
    }

    @Override
    public String getName() {
        return memberSimpleObjectProperty.getName();
    }

    @Override
    public Member get() {
        return memberSimpleObjectProperty.get();
    }

    @Override
    public void set(Member member) {
        memberSimpleObjectProperty.set(member);
    }

    @Override
    public void addListener(ChangeListener<? super Member> changeListener) {
        memberSimpleObjectProperty.addListener(changeListener);
    }

    @Override
    public void removeListener(ChangeListener<? super Member> changeListener) {
        memberSimpleObjectProperty.removeListener(changeListener);
    }

    @Override
    public void addListener(InvalidationListener invalidationListener) {
        memberSimpleObjectProperty.addListener(invalidationListener);
    }

    @Override
    public void removeListener(InvalidationListener invalidationListener) {
        memberSimpleObjectProperty.removeListener(invalidationListener);
    }
}
