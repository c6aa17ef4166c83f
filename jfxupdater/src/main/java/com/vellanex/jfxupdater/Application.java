/*
 * Entry point that hands the command-line arguments to UpdateApplication.main.
 */
package com.vellanex.jfxupdater;

public class Application {
    public static void main(String[] args) {
        UpdateApplication.main(args);
    }
}
