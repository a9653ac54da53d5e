/*
 * Renders a cart as RecyclerView rows. Each Cart entry is a header with a date and time, a normal
 * product line, or a footer with subtotal, unpaid and paid amounts, chosen by its type string.
 * getItemViewType maps that string to an id, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder switches on the same string to fill it. ViewHolder looks up the fields of all
 * three layouts, so fields absent from a layout are null, and each case touches only its own
 * layout's fields.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.model.Cart;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {
    private ArrayList<Cart> carts;
    private Activity activity;
    private Context context;

    // View lookup cache
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView item_name;
        private final TextView qty;
        private final TextView price;
        private final TextView date;
        private final TextView time;
        private final TextView subtotal;
        private final TextView tv_unpaid;
        private final TextView tv_paid;
        private final TextView tv_misplaced;
        private final ImageView iv_prdt_img;
        private final LinearLayout ll_paid;

        public ViewHolder(View view) {
            super(view);
            item_name = view.findViewById(R.id.item_name);
            qty = view.findViewById(R.id.qty);
            price = view.findViewById(R.id.price);
            date = view.findViewById(R.id.date);
            time = view.findViewById(R.id.time);
            subtotal = view.findViewById(R.id.subtotal);
            tv_unpaid = view.findViewById(R.id.tv_unpaid);
            tv_paid = view.findViewById(R.id.tv_paid);
            tv_misplaced = view.findViewById(R.id.tv_misplaced);
            iv_prdt_img = view.findViewById(R.id.iv_prdt_img);
            ll_paid = view.findViewById(R.id.ll_paid);

        }
    }

    // Pass in the cart list into the constructor
    public CartAdapter(Activity activity, ArrayList<Cart> carts, Context context) {
        this.activity = activity;
        this.carts = carts;
        this.context = context;
    }

    /**
     * Layout ids used by getItemViewType and onCreateViewHolder. They only need to be distinct.
     */
    private class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than header, normal or footer is given the product row layout.
        switch (carts.get(position).getType()) {
            case "header":
                return VIEW_TYPES.Header;
            case "normal":
                return VIEW_TYPES.Normal;
            case "footer":
                return VIEW_TYPES.Footer;
            default:
                return VIEW_TYPES.Normal;
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns these three ids, so view is always assigned.
        View view = null;
        switch (viewType) {
            case VIEW_TYPES.Header:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_header, parent, false);
                view = header;
                break;
            case VIEW_TYPES.Normal:
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item, parent, false);
                view = item;
                break;
            case VIEW_TYPES.Footer:
                View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_item_price, parent, false);
                view = footer;
                break;
        }
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Cart cart = carts.get(position);
        // Binding switches on the type string, not the view type, so a row with an unknown type
        // gets the product layout but has nothing bound to it.
        switch (carts.get(position).getType()) {
            case "header":
                String created = cart.getCreated();
                String  time = cart.getTime();

                holder.date.setText(created);
                holder.time.setText(time);
                break;
            case "normal": {
                // Holders are recycled, so the label is hidden first and shown again only for a
                // misplaced item.
                holder.tv_misplaced.setVisibility(View.GONE);

                // Quantity and price arrive as strings. A non-numeric value throws
                // NumberFormatException here, and nothing in this method catches it.
                int qty = Integer.valueOf(cart.getProduct_qty());
                String itemName = cart.getProduct_name();
                String prodImg = cart.getProduct_image();
                String misplaced = cart.getMisplaced();
                double netPrice = Double.valueOf(cart.getTotal_price());


                String prodQty = "";
                // Example: quantity 3 gives "3 Items", while 1 and 0 give "1 Item" and "0 Item".
                if (qty > 1) {
                    prodQty = String.valueOf(qty) + " Items";
                } else {
                    prodQty = String.valueOf(qty) + " Item";
                }

                holder.qty.setText(prodQty);
                holder.item_name.setText(String.valueOf(itemName));
                // %.2f uses the default locale, so 12.5 shows as "₹ 12.50".
                holder.price.setText("₹ " + String.format("%.2f", netPrice));


                // With no image URL Picasso loads null, which shows the placeholder in place of the
                // image the recycled holder last showed.
                Picasso.with(context).load(TextUtils.isEmpty(prodImg) ? null : prodImg).placeholder(R.drawable.empty_product).into(holder.iv_prdt_img);

                // Only a misplaced value of "1" shows the label.
                if (misplaced.equalsIgnoreCase("1")) {
                    holder.tv_misplaced.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "footer":

                // Hidden first for recycled holders; it shows only when some amount has been paid.
                holder.ll_paid.setVisibility(View.GONE);
                // Footer rows read getTotalPrice, a different field from the getTotal_price used
                // by product rows.
                double subtotal = Double.valueOf(cart.getTotalPrice());
                double amt_paid = Double.valueOf(cart.getAmount_paid());
                double amt_unpaid = Double.valueOf(cart.getAmount_unpaid());


                holder.subtotal.setText("₹ " + String.format("%.2f", subtotal));
                holder.tv_unpaid.setText("₹ " + String.format("%.2f", amt_unpaid));

                if (amt_paid > 0.0) {
                    holder.ll_paid.setVisibility(View.VISIBLE);
                    // Example: 50 paid shows "-₹ 50.00", a deduction listed under the subtotal.
                    holder.tv_paid.setText("-₹ " + String.format("%.2f", amt_paid));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }

}
