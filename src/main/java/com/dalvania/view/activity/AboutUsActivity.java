/*
 * The Calligraphy wrapper is applied to the base context so the layout's fonts take effect.
 * onCreate inflates the layout before initialise looks up views in it, so that order must stay or
 * findViewById returns null.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvania.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Static contact screen: the contact text is in the layout; it sets the title and handles only
 * the back button.
 */
public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener {
    private Activity activity;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        // The title is fixed in code, so it overrides whatever text the layout gives tv_title.
        tv_title.setText("Contact us");
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // The back arrow goes through onBackPressed, so the arrow and the system back key
                // share one exit.
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only finishes, which returns to the screen below on the back stack with no result set.
        finish();
    }
}
