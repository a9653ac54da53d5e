/*
 * Carries the Base64 "data" text that Utils.decrypt decodes and decrypts.
 */
package com.dalvania.model;

public class Encrypte {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
