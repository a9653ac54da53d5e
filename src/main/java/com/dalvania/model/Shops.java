/*
 * Read-only record of one shop: id, name, code, place, city, state, country, pincode and
 * coordinates, all strings. There are no setters or constructor, so only reflection assigns the
 * values. latitude and longitude are strings and must be parsed before any arithmetic.
 */
package com.dalvania.model;

public class Shops {

    private String shop_id;
    private String shop_name;
    private String shop_code;
    private String shop_place;
    private String shop_city;
    private String shop_state;
    private String shop_country;
    private String shop_pincode;
    private String latitude;
    private String longitude;

    public String getShop_id() {
        return shop_id;
    }

    public String getShop_name() {
        return shop_name;
    }

    public String getShop_code() {
        return shop_code;
    }

    public String getShop_place() {
        return shop_place;
    }

    public String getShop_city() {
        return shop_city;
    }

    public String getShop_state() {
        return shop_state;
    }

    public String getShop_country() {
        return shop_country;
    }

    public String getShop_pincode() {
        return shop_pincode;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
