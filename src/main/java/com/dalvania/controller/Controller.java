/*
 * Application subclass that stores itself in a static field and starts Firebase in onCreate;
 * addToRequestQueue sends every request through one Volley queue, built on first use from the
 * application context so it is not tied to an activity.
 */
package com.dalvania.controller;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

public class Controller extends Application {

    private static Controller mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FirebaseApp.initializeApp(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized Controller getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
