/*
 * Holds one read-only string, null unless filled by deserialization.
 */
package com.dalvania.model;

public class EPayModel {

    private String isRegistered;

    public String getIsRegistered() {
        return isRegistered;
    }
}
