/*
 * Binds a list of Wish items to product cards in a RecyclerView, showing each item's image, name,
 * rupee price and a stock label. Tapping the heart area posts a delete request for that item and
 * passes its position along with it. The shared serviceListener gets that position back with the
 * response and either removes the row or, when it was the last one, restarts WishActivity. Tapping
 * the card opens a dialog with a larger image, name and price, held in the dialog field so its
 * back button can close it. The adapter keeps the caller's productList reference, so removals
 * change that same list.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.ServiceListener;
import com.dalvania.model.Wish;
import com.dalvania.view.activity.WishActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class WishAdapter extends RecyclerView.Adapter<WishAdapter.ViewHolder> {

    private Activity activity;
    private Context context;
    /**
     * Same list object the constructor received; onBindViewHolder reads it by position and
     * serviceListener removes entries from it.
     */
    private ArrayList<Wish> productList;
    /**
     * Holds the most recently opened image dialog so the back button's listener inside
     * showImageAlert can dismiss it; each new dialog replaces the previous reference.
     */
    private AlertDialog dialog;

    /**
     * activity is used for the network check and for restarting WishActivity; context is used for
     * Picasso, colours and building dialogs.
     */
    public WishAdapter(Activity activity, ArrayList<Wish> productList, Context context) {
        this.activity = activity;
        this.productList = productList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_product, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        Wish wish = productList.get(position);
        double product_price = wish.getProduct_price();
        String product_name = wish.getProduct_name();
        String product_image = wish.getProduct_image();
        String in_stock = wish.getIn_stock();

        // The heart icon reflects the item's isChecked flag, filled when true.
        if (productList.get(position).isChecked()) {
            holder.iv_wish.setImageResource(R.drawable.ic_fav_filled);
        } else {
            holder.iv_wish.setImageResource(R.drawable.ic_fav_unfilled);
        }

        // An image load is started only for a non-null, non-empty URL, with empty_product shown
        // until the image arrives.
        if (product_image != null &&
                !TextUtils.isEmpty(product_image)) {
            Picasso.with(context).load(product_image).placeholder(R.drawable.empty_product).into(holder.iv_prdt);
        }

        holder.item_name.setText(String.valueOf(product_name));
        // Formats to two decimals after a rupee sign, e.g. 1234.5 becomes "₹ 1234.50";
        // String.format uses the default locale's decimal separator.
        holder.price.setText("₹ " + String.format("%.2f", product_price));

        // Only the value "1" (case-insensitive) counts as in stock, and then the label is hidden
        // but keeps its space; any other value shows a red "Out of stock".
        if (in_stock.equalsIgnoreCase("1")) {
            holder.stock.setVisibility(View.INVISIBLE);
            holder.stock.setText("In stock");
            holder.stock.setTextColor(context.getResources().getColor(R.color.green_500));
        } else {
            holder.stock.setVisibility(View.VISIBLE);
            holder.stock.setText("Out of stock");
            holder.stock.setTextColor(context.getResources().getColor(R.color.red_500));
        }

        holder.ll_wish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isNetworkAvailable(activity)) {
                    // The static flag is set before the request is sent, so it is true even if the
                    // delete later fails.
                    WishActivity.isChanged = true;
                    String person_id = PreferenceHelper.getFromPreference(view.getContext(),
                            "person_id", "");
                    // The request body is a fresh Wish carrying only the product, customer and
                    // shop ids, serialized to JSON by JsonUtils.
                    Wish wish = new Wish();
                    wish.setProduct_id(productList.get(position).getProduct_id());
                    wish.setCustomer_id(Integer.valueOf(person_id));
                    wish.setShop_id(productList.get(position).getShop_id());

                    // The bound position is passed as the last argument so that serviceListener
                    // receives it back and knows which row to remove.
                    ServiceUtils.funcJsonObjectRequestNewPOSTWithoutProgress(view.getContext(),
                            ServiceConstants.DELETE_WISH,
                            serviceListener,
                            JsonUtils.getJsonString(wish),
                            position);
                } else {
                    Utils.showAlert(view.getContext(), "Error",
                            "Please check your internet connectivity!");
                }
            }
        });

        holder.cv_cart_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shows the item at the position captured when this row was bound.
                showImageAlert(view, productList.get(position));
            }
        });
    }

    private void showImageAlert(View v, Wish wish) {
        AlertDialog.Builder builder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.layout_dialog_viewimage, null);

        builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        // A new dialog is built on every tap and stored in the field before the back listener is
        // attached, because that listener reads the field.
        dialog = builder.create();

        LinearLayout iv_back = (LinearLayout) layout.findViewById(R.id.iv_back);
        LinearLayout ll_fav  = (LinearLayout) layout.findViewById(R.id.ll_fav);
        ImageView iv_product = (ImageView) layout.findViewById(R.id.iv_product);
        ImageView iv_wish_ = (ImageView) layout.findViewById(R.id.iv_fav);
        TextView tv_product = (TextView) layout.findViewById(R.id.tv_product);
        TextView tv_price = (TextView) layout.findViewById(R.id.tv_price);

        double product_price = wish.getProduct_price();
        String product_name = wish.getProduct_name();
        String product_image = wish.getProduct_image();

        tv_product.setText(String.valueOf(product_name));
        tv_price.setText("₹ " + String.format("%.2f", product_price));

        if (product_image != null && !TextUtils.isEmpty(product_image)) {
            Picasso.with(context).load(product_image)
                    .placeholder(R.drawable.empty_product)
                    .into(iv_product);
        }
        // Dismisses through the field rather than a local variable, so it closes whichever dialog
        // the field holds at the time of the tap.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Looks up each child view once per inflated row so onBindViewHolder can reuse them without
     * further findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cv_cart_item;
        private final TextView item_name;
        private final TextView price;
        private final TextView stock;
        private final LinearLayout ll_wish;
        private final ImageView iv_wish;
        private final ImageView iv_prdt;

        public ViewHolder(View itemView) {
            super(itemView);

            cv_cart_item = (CardView) itemView.findViewById(R.id.cv_cart_item);
            item_name = (TextView) itemView.findViewById(R.id.item_name);
            price = (TextView) itemView.findViewById(R.id.price);
            ll_wish = (LinearLayout) itemView.findViewById(R.id.ll_wish);
            iv_wish = (ImageView) itemView.findViewById(R.id.iv_wish);
            iv_prdt = (ImageView) itemView.findViewById(R.id.iv_prdt);
            stock = (TextView) itemView.findViewById(R.id.stock);
        }
    }

    /**
     * One listener is shared by every row's delete request; the position argument is what ties a
     * response to its row.
     */
    private ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void onServiceResponse(String response, int postion) {
            try {
                JSONObject res = new JSONObject(response);

                // A response whose status is not the success value is ignored, and the list stays
                // as it was.
                if (res.getString(ServiceConstants.STATUS) != null &&
                        res.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    // Removing the last item reloads the whole wish list screen
                    if (productList.size() < 2) {
                        // With fewer than two entries left, the screen is replaced by a fresh
                        // WishActivity and this one is finished, instead of removing the row in
                        // place.
                        activity.startActivity(new Intent(activity, WishActivity.class));
                        activity.finish();
                    } else {
                        // Removes by the position returned with the response, then redraws the
                        // whole list.
                        productList.remove(postion);
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                // Parsing or lookup failures are only printed, and the row stays on screen.
                e.printStackTrace();
            }
        }

        // Network errors are not handled, so a failed delete leaves the row and shows no message.
        @Override
        public void onServiceError(VolleyError error) {
        }
    };
}
