/*
 * Plain string holder for a notification, with setters on all seven fields and getters on all but
 * productId, so productId can be written but not read back through the class.
 */
package com.dalvania.model;

public class Notification {

    /**
     * Type, store, product, category and order ids are independent fields; any of them may stay
     * null when not set.
     */
    private String notificationType;
    private String storeId;
    private String productId;
    private String categoryId;
    private String notificationText;
    /**
     * Kept as text; Utils.parseDate or formattedDate can reformat it when the pattern matches.
     */
    private String notificationDate;
    private String orderId;

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
