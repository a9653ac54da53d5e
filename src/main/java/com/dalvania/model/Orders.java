/*
 * Order record used both as request and as reply. Setters fill request fields such as customer_id,
 * shop_id, page and the message fields, while getters read order details such as status, amounts
 * and product data. Several values exist twice under different names and types, and each copy is
 * an independent field.
 */
package com.dalvania.model;

public class Orders {

    /**
     * Primitive ints such as order_id, id, product_qty and page default to 0 and are never null,
     * so Gson always writes them, unlike unset strings, which it leaves out.
     */
    private int order_id;
    private String customer_id;
    private String shop_id;
    private String freshdesk_id;
    private String message;
    private String token;
    private String sender_id;
    private String email;
    private String name;
    private String phone;
    /**
     * Starts as "normal" and keeps that value when deserialized JSON lacks a "type" key, since the
     * implicit no-argument constructor runs first.
     */
    private String type = "normal";
    private String created;
    private String txn;
    /**
     * totalAmount is a String with a getter and setter; total_amount below is a double with a
     * getter only, and neither updates the other.
     */
    private String totalAmount;
    private String amount_paid;
    private String amount_unpaid;
    private String refund_status;
    private String refund_token;
    private int id;
    /**
     * Reads 0.0 when the reply lacks total_amount or the object was built locally.
     */
    private double total_amount;
    private String order_status;
    private String entry_time;
    private String in_review;
    private int product_qty;
    private String product_name;
    private String product_image;
    private String product_price;
    private String misplaced;
    private String is_refund;
    private String order_item_id;
    /**
     * Has a setter only, so it is sent but never read back through this class.
     */
    private int page;

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setFreshdesk_id(String freshdesk_id) {
        this.freshdesk_id = freshdesk_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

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

    public String getTxn() {
        return txn;
    }

    public void setTxn(String txn) {
        this.txn = txn;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * amount_paid and amount_unpaid have setters but no getters in this class, unlike Cart.
     */
    public void setAmount_paid(String amount_paid) {
        this.amount_paid = amount_paid;
    }

    public void setAmount_unpaid(String amount_unpaid) {
        this.amount_unpaid = amount_unpaid;
    }

    public String getRefund_status() {
        return refund_status;
    }

    public void setRefund_status(String refund_status) {
        this.refund_status = refund_status;
    }

    public String getRefund_token() {
        return refund_token;
    }

    public void setRefund_token(String refund_token) {
        this.refund_token = refund_token;
    }

    /**
     * id and order_id are separate fields; getId doesn't return order_id.
     */
    public int getId() {
        return id;
    }

    public double getTotal_amount() {
        return total_amount;
    }

    public String getOrder_status() {
        return order_status;
    }

    public String getEntry_time() {
        return entry_time;
    }

    public String getIn_review() {
        return in_review;
    }

    public int getProduct_qty() {
        return product_qty;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getProduct_price() {
        return product_price;
    }

    public String getMisplaced() {
        return misplaced;
    }

    public String getIs_refund() {
        return is_refund;
    }

    public String getOrder_item_id() {
        return order_item_id;
    }
}
