/*
 * A wish-list entry that also carries a paging request. customer_id and page are write-only, and
 * shop_id and product_id can be both set and read. Name, price, image, stock flag and checked are
 * read-only. checked stays false and product_price stays 0.0 unless reflection assigns them, since
 * no method here sets them.
 */
package com.dalvania.model;

public class Wish {

    private int customer_id;
    private int shop_id;
    private int product_id;
    private String product_name;
    private double product_price;
    private String product_image;
    private String in_stock;
    private boolean checked;
    private int page;

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getShop_id() {
        return shop_id;
    }

    public void setShop_id(int shop_id) {
        this.shop_id = shop_id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public double getProduct_price() {
        return product_price;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getIn_stock() {
        return in_stock;
    }

    public boolean isChecked() {
        return checked;
    }
}
