/*
 * Base screen holding the home layout, with a bottom bar of five tabs (scan, products, orders,
 * wish list, more) and a frame for content. Subclasses such as MoreActivity call super.onCreate
 * first, which sets the layout and binds every tab view into the public fields. They then inflate
 * their own content into frame, wire the tab clicks and colour the active tab.
 */
package com.dalvania.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;

public class MainActivity extends AppCompatActivity {
    public ImageView iv_more, iv_wish, iv_order, iv_product, iv_scan;
    public FrameLayout frame;
    public LinearLayout ll_scanqr, ll_products, ll_orders, ll_wish, ll_more;
    public TextView tv_product,tv_order,tv_wish,tv_more,tv_scan;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initialise();
    }

    /**
     * Must run after setContentView, and subclasses rely on these fields being set before their
     * own initialise runs.
     */
    private void initialise() {
        frame = findViewById(R.id.frame);
        ll_scanqr = findViewById(R.id.ll_scanqr);
        ll_products = findViewById(R.id.ll_products);
        ll_orders = findViewById(R.id.ll_orders);
        ll_wish = findViewById(R.id.ll_wish);
        ll_more = findViewById(R.id.ll_more);
        iv_scan = findViewById(R.id.iv_scan);
        iv_product = findViewById(R.id.iv_product);
        iv_order = findViewById(R.id.iv_order);
        iv_wish = findViewById(R.id.iv_wish);
        iv_more = findViewById(R.id.iv_more);
        tv_more = findViewById(R.id.tv_more);
        tv_wish = findViewById(R.id.tv_wish);
        tv_order = findViewById(R.id.tv_order);
        tv_product = findViewById(R.id.tv_product);
        tv_scan = findViewById(R.id.tv_scan);
    }
}
