/*
 * Static factory that returns either the in-memory LocalShopResource or an HttpShopResource built
 * with the given base URL; the class cannot be instantiated.
 */
package com.vellanex.drivingrange.shop.api;

import com.vellanex.drivingrange.shop.ShopResource;

public class ShopResourceFactory {

    private ShopResourceFactory() {
    }

    public static ShopResource localResource() {
        return new LocalShopResource();
    }

    public static ShopResource createResource(String baseUrl) {
        return new HttpShopResource(baseUrl);
    }
}
