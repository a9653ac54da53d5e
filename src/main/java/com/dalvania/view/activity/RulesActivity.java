/*
 * Shows a fixed list of in-store rules as styled HTML under the rules title, with a back button
 * that closes the screen. It reuses the help layout and sets the title and text once in
 * initialise. It makes no network calls and keeps no saved state.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.constants.AppConstant;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RulesActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_us);

        initialise();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Must run after setContentView, because it looks up views in that layout.
     */
    private void initialise() {

        activity = RulesActivity.this;
        context = RulesActivity.this;

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_help = (TextView) findViewById(R.id.tv_help);

        tv_title.setText(AppConstant.Title.RULES);
        // Html.fromHtml turns the markup into styled text. Each rule is its own paragraph with a
        // bullet entity and a line break, and the span styling sets the text and background
        // colours.
        tv_help.setText(Html.fromHtml("<p><span style=\"color: #3366ff; background-color: #ffffff;\">&bull; Download &ldquo;<strong>WATASALE</strong>&rdquo; app,&nbsp; scan the QR code at entry gate<br /></span></p><p><span style=\"color: #3366ff; background-color: #ffffff;\">&bull; Scan QR again for each members in your group<br /></span></p><p><span style=\"color: #3366ff; background-color: #ffffff;\">&bull; Take care of your children. Let them in before you<br /></span></p><p><span style=\"color: #3366ff; background-color: #ffffff;\">&bull; Pick items of your choice. Place back unwanted items<br /></span></p><p><span style=\"color: #3366ff; background-color: #ffffff;\">&bull; No misplacing please<br /></span></p>"));

        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
