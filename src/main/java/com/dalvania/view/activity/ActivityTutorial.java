package com.dalvania.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dalvania.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One page on how the app is used (text in the layout). Started with "param" = "newUser" after
 * sign-up, where the button goes on to ScanQRActivity, or "tutorial" from MoreActivity, where it
 * only closes the page.
 */
public class ActivityTutorial extends AppCompatActivity implements View.OnClickListener {
    private Context context;
    private String param;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        context = this;
        param = getIntent().getStringExtra("param");
        Button btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                if ("newUser".equalsIgnoreCase(param)) {
                    startActivity(new Intent(context, ScanQRActivity.class));
                }
                finish();
                break;
        }
    }
}
