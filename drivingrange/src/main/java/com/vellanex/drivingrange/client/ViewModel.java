package com.vellanex.drivingrange.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import javafx.beans.property.StringProperty;

/**
 * A  ViewModel is responsible for mediating between a View and a  model. It uses a View
 * to interact with the user, and access of the data model.
 */
public interface ViewModel {
    /**
     * Bind a StringProperty found in the view to a string resource.
     */
    void localize(String entryKey, StringProperty property);

    /**
     * Bind a StringProperty found in the view to a string resource - and apply the given unary operation to it.
     */
    void localize(String entryKey, StringProperty property, UnaryOperator<String> transformation);

    /**
     * By default this creates and returns a new single thread executor, that will execute all submitted tasks
     * sequentially.
     */
    default ExecutorService getExecutor() {

        // Each call creates a new executor, so tasks submitted through separate calls are not run
        // in order with each other. AbstractViewModel returns one shared executor instead.
        return Executors.newSingleThreadExecutor();
    }
}
