/*
 * Shows the referral screen: a heading and code in a bold font loaded from assets, a paragraph of
 * terms rendered from HTML, and controls to copy the code or share an invitation. initialise finds
 * the views, sets texts and typefaces, and sends three clicks to onClick. onClick either copies
 * the displayed code to the clipboard or opens the system share chooser.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvania.R;
import com.dalvania.controller.constants.AppConstant;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RefferalsActivity extends AppCompatActivity implements View.OnClickListener {
    private Context context;
    private Activity activity;
    private TextView tv_referralcode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrals);
        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_refer = (TextView) findViewById(R.id.tv_refer);
        tv_referralcode = (TextView) findViewById(R.id.tv_referralcode);
        TextView tv_refer_txt = (TextView) findViewById(R.id.tv_refer_txt);
        LinearLayout ll_copy = (LinearLayout) findViewById(R.id.ll_copy);
        Button btn_refer = (Button) findViewById(R.id.btn_refer);

        // createFromAsset throws if this font file is not in assets, and that stops initialise.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"SF-Pro-Display-Bold.ttf");
        tv_refer.setTypeface(typeface);
        tv_referralcode.setTypeface(typeface);

        tv_title.setText(AppConstant.Title.REFER);
        // Html.fromHtml turns &amp; into a plain "&" before display.
        tv_refer_txt.setText(Html.fromHtml("<p style=\"text-align: justify;\">Refer a friend &amp; we'll give your buddy ₹50 bonus amount. Your buddy can use 10% of the bonus amount for next 5 purchases. When your buddy completes usage of the bonus amount provided , you will get ₹50 as bonus amount.</p>"));

        iv_back.setOnClickListener(this);
        btn_refer.setOnClickListener(this);
        ll_copy.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_refer:
                share();
            break;
            case R.id.ll_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever text the code view shows at click time, under the clip label
                // copied.
                ClipData clip = ClipData.newPlainText("copied", tv_referralcode.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            break;
        }
    }

    /**
     * The shared text is built from the fixed code and link here, not from tv_referralcode. The
     * chooser offers any app that accepts plain text.
     */
    private void share() {
        String code = "9AB34NM";
        String link = "http://shop.example/refer/00000000";
        String sAux = "Register on ShopApp with "+code+" and earn ₹50 bonus amount. Download on "+ link;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sAux);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
