/*
 * Swaps null for an empty string; any other object comes back unchanged.
 */
package com.dalvania.controller.constants;

public class ServiceUtility {

    public static Object chkNull(Object pData) {
        return (pData == null) ? "" : pData;
    }
}
