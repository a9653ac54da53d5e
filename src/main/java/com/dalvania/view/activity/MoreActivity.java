/*
 * Shows the More menu inside the home screen's bottom-tab frame. onCreate lets MainActivity set up
 * the tab bar, inflates the menu into frame, then wires the tabs and menu rows to this class's
 * onClick and marks the More tab as active. onClick maps view ids to the screens they open.
 * Sign-out asks for confirmation, blanks the stored user details and returns to login. Back leads
 * to the scan screen instead of the previous one.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.constants.AppConstant;

public class MoreActivity extends MainActivity implements View.OnClickListener {
    private Activity activity;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating into frame must come before initialise, since the menu rows looked up there
        // exist only after this.
        getLayoutInflater().inflate(R.layout.activity_more, frame);
        initialise();
    }

    private void initialise() {
        activity = this;
        context = this;
        LinearLayout ll_help = findViewById(R.id.ll_help);
        LinearLayout ll_contact_us = findViewById(R.id.ll_contact_us);
        LinearLayout ll_add_money = findViewById(R.id.ll_add_money);
        LinearLayout ll_sign_out = findViewById(R.id.ll_signout);
        LinearLayout ll_rules = findViewById(R.id.ll_rules);
        LinearLayout ll_wallet_trans = findViewById(R.id.ll_wallet_trans);
        LinearLayout ll_tutorial = findViewById(R.id.ll_tutorial);
        LinearLayout ll_refer = findViewById(R.id.ll_refer);
        LinearLayout ll_terms = findViewById(R.id.ll_terms);
        LinearLayout ll_privacy = findViewById(R.id.ll_privacy);
        LinearLayout ll_return = findViewById(R.id.ll_return);
        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.MORE);

        // The tab views come from MainActivity's fields, already bound by its onCreate.
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        ll_rules.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        ll_sign_out.setOnClickListener(this);
        ll_contact_us.setOnClickListener(this);
        ll_help.setOnClickListener(this);
        ll_add_money.setOnClickListener(this);
        ll_wallet_trans.setOnClickListener(this);
        ll_tutorial.setOnClickListener(this);
        ll_refer.setOnClickListener(this);
        ll_terms.setOnClickListener(this);
        ll_privacy.setOnClickListener(this);
        ll_return.setOnClickListener(this);
        setBottomTab();
    }

    /**
     * Tints every tab icon and label grey, then gives the More tab the primary colour to mark it
     * as current; SRC_IN keeps each icon's shape and replaces its colour.
     */
    private void setBottomTab() {
        iv_scan.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_scan.setTextColor(getResources().getColor(R.color.grey_800));
        iv_product.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_product.setTextColor(getResources().getColor(R.color.grey_800));
        iv_order.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_order.setTextColor(getResources().getColor(R.color.grey_800));
        iv_wish.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_wish.setTextColor(getResources().getColor(R.color.grey_800));
        iv_more.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        tv_more.setTextColor(getResources().getColor(R.color.colorPrimary));
    }


    @Override
    public void onClick(View v) {
        // Most rows start their screen and leave this one open beneath it. ll_more has no case, so
        // tapping the tab already shown does nothing.
        switch (v.getId()) {
            case R.id.ll_scanqr:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;
            case R.id.ll_products:
                startActivity(new Intent(context, ShopActivity.class));
                break;
            case R.id.ll_orders:
                startActivity(new Intent(context, OrderActivity.class));
                break;
            case R.id.ll_wish:
                startActivity(new Intent(context, WishActivity.class));
                break;
            case R.id.ll_rules:
                startActivity(new Intent(context, SupportActivity.class));
                break;
            case R.id.ll_return:
                startActivity(new Intent(context, ReturnPolicyActivity.class));
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.ll_signout:
                // Sign-out asks first: only the positive button runs signOut, while Cancel just
                // dismisses the dialog.
                new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon).setMessage("Do you want to Log out?").setTitle("Logout")
                        .setPositiveButton("Logout", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                signOut();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.ll_terms:
                startActivity(new Intent(context, TermsActivity.class));
                break;
            case R.id.ll_privacy:
                startActivity(new Intent(context, PrivacyActivity.class));
                break;
            case R.id.ll_contact_us:
                startActivity(new Intent(context, AboutUsActivity.class));
                break;
            case R.id.ll_help:
                startActivity(new Intent(context, HelpUsActivity.class));
                break;
            case R.id.ll_add_money:
                startActivity(new Intent(context, AddMoneyActivity.class));
                break;
            case R.id.ll_wallet_trans:
                startActivity(new Intent(context, WalletActivity.class));
                break;
            case R.id.ll_tutorial:
                Intent intent = new Intent(context, ActivityTutorial.class);
                intent.putExtra("param","tutorial");
                startActivity(intent);
                break;
            case R.id.ll_refer:
                startActivity(new Intent(context, RefferalsActivity.class));
                break;
        }
    }

    /**
     * Resets the static OrderActivity.orderId and overwrites the stored user keys with empty
     * strings. It then opens the login screen and finishes this one so it is not left beneath
     * login.
     */
    private void signOut() {
        OrderActivity.orderId = 0;
        PreferenceHelper.putToPreference(context, "person_id", "");
        PreferenceHelper.putToPreference(context, "first_name", "");
        PreferenceHelper.putToPreference(context, "last_name", "");
        PreferenceHelper.putToPreference(context, "email", "");
        PreferenceHelper.putToPreference(context, "fresh_desk_id", "");
        startActivity(new Intent(context, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back starts a new scan screen and closes this one, rather than returning to the screen
        // below.
        startActivity(new Intent(activity, ScanQRActivity.class));
        finish();
    }
}
