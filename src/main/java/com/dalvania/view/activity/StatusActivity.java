/*
 * Shows the status layout and nothing more, holding no state, listeners or requests beyond
 * inflating the view.
 */
package com.dalvania.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvania.R;

/**
 * Shows the {@link  R.layout#activity_status} page.
 */
public class StatusActivity extends AppCompatActivity{


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
    }
}
