/*
 * Carries product data in two directions. The setters fill a listing query: page size, offset,
 * shop, customer, category, sub-category and keyword. The getters expose a listed product's id,
 * name, price, image and stock flag, which no setter here assigns. Only wish_id has both a getter
 * and a setter, so it can be changed on a product after it has been read.
 */
package com.dalvania.model;

public class Product {

    /**
     * limit, offset, shop_id and wish_id are ints, so a value that was never set reads as 0, not
     * as absent.
     */
    private int limit;
    private int offset;
    private int shop_id;
    private String customer_id;
    private String cat_id;
    private String subcat_id;
    private String keyword;
    private String id;
    private String product_id;
    private String product_name;
    private String product_price;
    private String product_image;
    private String in_stock;
    private int wish_id;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setShop_id(int shop_id) {
        this.shop_id = shop_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
    }

    public void setSubcat_id(String subcat_id) {
        this.subcat_id = subcat_id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getId() {
        return id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_price() {
        return product_price;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getIn_stock() {
        return in_stock;
    }

    public int getWish_id() {
        return wish_id;
    }

    public void setWish_id(int wish_id) {
        this.wish_id = wish_id;
    }
}
