package com.vellanex.drivingrange.shop.api;

import com.vellanex.drivingrange.shop.ShopResource;

public class ShopResourceFactory {

    private ShopResourceFactory() {
    }

    public static ShopResource localResource() {
        return new LocalShopResource();
    }

    public static ShopResource createResource(String baseUrl) {
        return new HttpShopResource(baseUrl) {@Override public java.util.Optional<com.vellanex.drivingrange.shop.User> login(String a, String b) {return java.util.Optional.empty();} @Override public java.util.Optional<com.vellanex.drivingrange.shop.Member> findMember(com.vellanex.drivingrange.shop.User u, String a, String b) {return java.util.Optional.empty();} @Override public java.util.List<com.vellanex.drivingrange.shop.Product> findProducts(com.vellanex.drivingrange.shop.User u) {return null;} @Override public java.util.Optional<com.vellanex.drivingrange.shop.Member> topupMember(com.vellanex.drivingrange.shop.User u, com.vellanex.drivingrange.shop.Member m, com.vellanex.drivingrange.shop.Product p) {return null;} @Override public boolean disconnectNfcCard(com.vellanex.drivingrange.shop.User u, String s) {return false;}}; //TEMP
    }
}
