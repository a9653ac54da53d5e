/*
 * Shows a wallet as one list: a balance header row with an add-money control, followed by
 * transaction rows grouped under day bands. Each Wallet entry's type string picks both the view
 * type and the binding branch. Header rows inflate one layout and all other rows inflate another.
 * A transaction row compares its day with the previous row's to decide whether to show a date
 * band, and setStatus colours the result and hides it on success.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.Utils;
import com.dalvania.model.Wallet;
import com.dalvania.view.activity.AddMoneyActivity;

import java.util.ArrayList;

public class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Wallet> walletList;
    private Context context;


    public WalletAdapter(Activity activity,
                        ArrayList<Wallet> walletList,
                        Context context) {
        this.activity = activity;
        this.walletList = walletList;
        this.context = context;
    }

    /**
     * Return the view type of the item at position for the purposes of view recycling.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>.
     */
    @Override
    public int getItemViewType(int position) {
        // Only "header" maps to Header, and every other type, including unknown ones, binds as
        // Normal. A null type throws, because switching on a null String does.
        switch (walletList.get(position).getType()) {
            case "header":
                return VIEW_TYPES.Header;
            case "normal":
                return VIEW_TYPES.Normal;
            default:
                return VIEW_TYPES.Normal;
        }
    }

    private class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // getItemViewType yields only Header or Normal, so one of these two cases always sets the
        // view.
        switch (viewType) {
            case VIEW_TYPES.Header:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_wallet_header, parent, false);
                break;
            case VIEW_TYPES.Normal:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_wallet, parent, false);
                break;
        }
        // One ViewHolder class serves both layouts. Lookups for views missing from the inflated
        // layout return null, so each branch of onBindViewHolder touches only the views of its own
        // layout.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Wallet model = walletList.get(position);

        switch (model.getType()) {
            case "header":

                String walletBalance = model.getWalletBalance();

                double balance = Double.valueOf(walletBalance);

                // Zero or a negative balance shows as "₹ 0", and a positive one shows with two
                // decimals, so "120.5" gives "₹ 120.50". Double.valueOf throws on non-numeric
                // text.
                if (balance>0){
                    holder.tv_balance.setText("\u20b9 "+String.format("%.2f", balance));
                } else {
                    holder.tv_balance.setText("\u20b9 "+"0");
                }

                holder.ll_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, AddMoneyActivity.class);
                        context.startActivity(intent);
                    }
                });
                break;
            case "normal":

                int order_id = Integer.valueOf(model.getOrder_id());
                String status = model.getPayment_status();
                String orderType = model.getOrder_type();
                String order_date = model.getTransaction_time();
                String headerDate = Utils.parseDate(order_date,"yyyy-MM-dd HH:mm:ss","dd MMM yyyy");
                // A compact day key, used only to compare this row's day with the previous row's.
                String dayKey = Utils.parseDate(order_date,"yyyy-MM-dd HH:mm:ss","yyyyMMdd");
                String time = Utils.parseDate(order_date,"yyyy-MM-dd HH:mm:ss","hh:mm a");
                // Amount text; Double.valueOf throws on null or non-numeric input.
                double amount = Double.valueOf(model.getAmount());
                String priceText = "+ \u20b9"+String.format("%.2f", amount);

                // Recharges show a plus amount. Every other order type shows a minus amount and
                // the order id padded to six digits, so 315 gives "#000315".
                if (orderType.equalsIgnoreCase("recharge")){
                    holder.tv_orderType.setText("Added to Watasale wallet");
                }else {
                    holder.tv_orderType.setText("Paid for order #"+String.format("%06d", order_id));
                    priceText = "- \u20b9"+String.format("%.2f", amount);
                }

                // Position 1 is the first row after the header, so it always opens a day band.
                // Later rows show a band only when their day key differs from the row above, so if
                // rows 2 and 3 share a day, row 3 gets no band. Visibility is set in every case
                // because holders are recycled.
                if (position==1){
                    holder.ll_date.setVisibility(View.VISIBLE);
                    holder.tv_header.setText(headerDate);
                } else if (position>1) {
                    String lastDate = walletList.get(position-1).getTransaction_time();
                    String lastDayKey = Utils.parseDate(lastDate,"yyyy-MM-dd HH:mm:ss","yyyyMMdd");
                    if (!dayKey.equalsIgnoreCase(lastDayKey)){
                        holder.ll_date.setVisibility(View.VISIBLE);
                        holder.tv_header.setText(headerDate);
                    } else {
                        holder.ll_date.setVisibility(View.GONE);
                    }
                } else {
                    holder.ll_date.setVisibility(View.GONE);
                }

                holder.tv_txn.setVisibility(View.VISIBLE);
                // Every transaction row shows its tracking id.
                holder.tv_txn.setText("TxnID : "+ model.getTracking_id());

                holder.tv_price.setText(priceText);
                holder.tv_date.setText(time);
                // The status is lowercased before it goes in; a null one goes in as null, which
                // setStatus shows as failed.
                setStatus(holder.tv_status, status == null ? null : status.toLowerCase().trim());

                break;
            default:
                break;
        }
    }

    /**
     * A null or literal "null" status becomes FAILED. Success hides the label, though its text and
     * green colour are still set. Any other value shows in red as "Transaction " plus the status
     * with its first letter capitalised by Utils.
     */
    private void setStatus(TextView textView, String status) {
        if (status == null || status.equalsIgnoreCase("null")){
            status = "FAILED";
        }
        if (status.equalsIgnoreCase("SUCCESS")){
            textView.setVisibility(View.GONE);
            textView.setText("Transaction "+Utils.setFirstLetterCaps(status.toLowerCase()));
            textView.setTextColor(activity.getResources().getColor(R.color.green_500));
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText("Transaction "+Utils.setFirstLetterCaps(status.toLowerCase()));
            textView.setTextColor(activity.getResources().getColor(R.color.red_500));
        }
    }

    @Override
    public int getItemCount() {
        return walletList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_add;
        private final LinearLayout ll_date;
        private final TextView tv_orderType;
        private final TextView tv_date;
        private final TextView tv_price;
        private final TextView tv_status;
        private final TextView tv_txn;
        private final TextView tv_balance;
        private final TextView tv_header;

        public ViewHolder(View itemView) {
            super(itemView);

            ll_add = (LinearLayout) itemView.findViewById(R.id.ll_add);
            ll_date = (LinearLayout) itemView.findViewById(R.id.ll_date);
            tv_orderType = (TextView) itemView.findViewById(R.id.tv_orderType);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            tv_txn = (TextView) itemView.findViewById(R.id.tv_txn);
            tv_balance = (TextView) itemView.findViewById(R.id.tv_balance);
            tv_header = (TextView) itemView.findViewById(R.id.tv_header);
        }
    }
}
