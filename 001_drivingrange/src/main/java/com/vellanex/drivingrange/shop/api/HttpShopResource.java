package com.vellanex.drivingrange.shop.api;

// TEMPORARY placeholder so the build compiles; being replaced by the real HTTP implementation.
abstract class HttpShopResource implements com.vellanex.drivingrange.shop.ShopResource {
    HttpShopResource(String baseUrl) {
    }
}
