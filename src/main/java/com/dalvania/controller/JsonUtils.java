/*
 * Serializes any object to JSON with a fresh Gson, keyed by field names.
 */
package com.dalvania.controller;

import com.google.gson.Gson;

public class JsonUtils {

    public static String getJsonString(Object bean) {
        return new Gson().toJson(bean);
    }
}
