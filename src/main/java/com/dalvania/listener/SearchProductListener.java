/*
 * Single no-argument callback that signals an event without passing any data.
 */
package com.dalvania.listener;

public interface SearchProductListener {

    void onListened();
}
