/*
 * Shows a list of orders in a RecyclerView, one adapter_order row per Orders entry.
 * onCreateViewHolder inflates a row and caches its views in a ViewHolder. onBindViewHolder reads
 * the order at the given position and writes its number, amount or a processing note, date and
 * payment status into those views. setStatus turns the status code into a label and an icon.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.Utils;
import com.dalvania.model.Orders;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    private ArrayList<Orders> orderList;
    private Activity activity;

    private int lastPosition = 0;

    /**
     * The list is stored by reference, so getItemCount always reports its current size.
     */
    public OrderAdapter(Activity activity, ArrayList<Orders> orderList) {

        this.activity = activity;
        this.orderList = orderList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing parent with attachToRoot false applies the parent's layout params without adding
        // the row; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Orders orders = orderList.get(position);

        int id = orders.getId();
        double total_amount = orders.getTotal_amount();
        String order_status = orders.getOrder_status();
        String entry_time = orders.getEntry_time();
        String in_review = orders.getIn_review();

        // %06d zero-pads to six digits, so id 42 shows "#000042"; longer ids print in full.
        holder.tv_orderId.setText("#" + String.format("%06d", id));
        // A review flag of "1", in any case, hides the amount; the flag must be non-null because
        // equalsIgnoreCase is called on it.
        if (in_review.equalsIgnoreCase("1")) {
            holder.tv_price.setText("Processing...");
        } else {
            // %.2f rounds to two decimals using the default locale, so 1234.5 shows "₹ 1234.50"
            // where the decimal mark is a point.
            holder.tv_price.setText("₹ " + String.format("%.2f", total_amount));
        }
        // entry_time must match "yyyy-MM-dd HH:mm:ss"; it is shown as weekday, month abbreviation
        // and day.
        holder.tv_date.setText(Utils.parseDate(entry_time, "yyyy-MM-dd HH:mm:ss", "EEEE, MMM dd"));
        // Lower-casing and trimming let " 1 " match case "1"; order_status must be non-null.
        setStatus(holder.tv_status, order_status.toString().toLowerCase().trim(), holder.iv_status_img);
    }

    /**
     * Maps "0" to unpaid with an hourglass and "1" to paid with a double tick. Any other value
     * clears the text and image a recycled row may carry.
     */
    private void setStatus(TextView tv_status, String order_status, ImageView iv_status_img) {

        switch (order_status) {

            case "0":
                tv_status.setText("unpaid");
                iv_status_img.setImageResource(R.drawable.hourglass);
                break;
            case "1":
                tv_status.setText("paid");
                iv_status_img.setImageResource(R.drawable.done_all);
                break;
            default:
                tv_status.setText("");
                iv_status_img.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {

        return orderList.size();
    }

    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.layout_animation_fall_down);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Looks each child view up once per row, so rebinding a recycled row skips findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ll_layout;
        private final ImageView iv_status_img;
        private final TextView tv_orderId, tv_date, tv_price, tv_status;

        public ViewHolder(View view) {
            super(view);
            ll_layout = (LinearLayout) view.findViewById(R.id.ll_layout);
            iv_status_img = (ImageView) view.findViewById(R.id.tv_status_img);
            tv_orderId = (TextView) view.findViewById(R.id.tv_orderId);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_price = (TextView) view.findViewById(R.id.tv_price);
            tv_status = (TextView) view.findViewById(R.id.tv_status);
        }
    }
}
