/*
 * Serves both directions of login: setters fill the credential and device fields to send, and
 * getters read the user fields that come back. The two sets don't overlap, so on a bean built
 * locally every getter returns null.
 */
package com.dalvania.model;

public class LoginBean {

    private String username;
    private String password;
    private String deviceId;
    private String deviceOs;
    /**
     * Keys follow field names exactly, so deviceId and device_type differ in style.
     */
    private String device_type;
    private String id;
    private String firstname;
    private String lastname;
    private String email;
    private String freshdesk_id;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getFreshdesk_id() {
        return freshdesk_id;
    }
}
