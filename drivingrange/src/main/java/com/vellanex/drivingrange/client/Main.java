/*
 * Plain launcher that passes its arguments to DrivingRangeApplication.main.
 */
package com.vellanex.drivingrange.client;

public class Main {
    public static void main(String[] args) {
        DrivingRangeApplication.main(args);
    }
}
