package com.vellanex.stubs;

// TEMPORARY placeholder, being replaced by the real stand-in.
public class ShopApiStub {
    public static void main(String[] args) {
    }
}
