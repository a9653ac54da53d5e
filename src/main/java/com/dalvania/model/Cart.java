/*
 * Data holder for a cart or order line; its field names are the JSON keys. Fields with only
 * getters, such as product_qty, get values only through reflection-based deserialization.
 */
package com.dalvania.model;

public class Cart {

    /**
     * Starts as "normal"; Gson builds objects through the implicit no-argument constructor, so
     * this default stays when the JSON has no "type" key.
     */
    private String type = "normal";
    private String created;
    private String time;
    private String totalPrice;
    private String amount_paid;
    private String amount_unpaid;
    private String product_qty;
    private String product_name;
    private String product_image;
    private String misplaced;
    /**
     * A separate field from totalPrice: setTotalPrice never changes what getTotal_price returns.
     */
    private String total_price;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getAmount_paid() {
        return amount_paid;
    }

    public void setAmount_paid(String amount_paid) {
        this.amount_paid = amount_paid;
    }

    public String getAmount_unpaid() {
        return amount_unpaid;
    }

    public void setAmount_unpaid(String amount_unpaid) {
        this.amount_unpaid = amount_unpaid;
    }

    public String getProduct_qty() {
        return product_qty;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getMisplaced() {
        return misplaced;
    }

    public String getTotal_price() {
        return total_price;
    }
}
