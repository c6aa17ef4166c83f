/*
 * Abstract base for home screens; VIEW_ROUTE holds the route name "home".
 */
package com.vellanex.drivingrange.client.main;

import com.vellanex.drivingrange.client.View;

public abstract class HomeView implements View {
    public static final String VIEW_ROUTE = "home";
}
