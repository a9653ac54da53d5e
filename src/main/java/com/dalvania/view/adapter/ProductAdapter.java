/*
 * Binds Product rows to cards that show the name, a rupee price, an image, a stock label and a
 * wishlist heart, and opens a detail dialog when a card is tapped. Tapping the heart posts a Wish
 * to the DELETE_WISH endpoint and sends the row position with it. The shared serviceListener gets
 * that position back, flips the row's wish_id between zero and the id in the reply, and then
 * rebinds every row. CALL_API is a single field for the whole adapter, so each reply is read by
 * the value it holds when the reply arrives. The adapter edits the Product objects of the list it
 * was given in place.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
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
import com.dalvania.model.Product;
import com.dalvania.model.Wish;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    /**
     * Selects which branch of serviceListener handles the next reply. It starts at 0, which falls
     * to the default branch and does nothing.
     */
    private int CALL_API = 0;
    private final int ADDWISH = 1;
    private final int DELETEWISH = 2;
    private final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    private Activity activity;
    private ArrayList<Product> productList;
    private Context context;
    /**
     * Holds the most recently inflated row view; each call to onCreateViewHolder overwrites it.
     */
    private View view;
    private String query;
    /**
     * Kept as a field so the back listener inside showImageAlert can dismiss it; each new dialog
     * replaces the previous reference.
     */
    private AlertDialog dialog;
    /**
     * Shop id kept as text and parsed with Integer.valueOf on every heart tap, so a non-numeric
     * value throws there.
     */
    private String shopId;

    public ProductAdapter(Activity activity,
                          ArrayList<Product> productList,
                          Context context,
                          String query,
                          String shopId) {

        this.activity = activity;
        this.productList = productList;
        this.context = context;
        this.query = query;
        this.shopId = shopId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Product model = productList.get(position);

        // The price arrives as text and Double.valueOf throws on null or non-numeric input; for
        // example "49.5" parses and shows as "₹ 49.50".
        double product_price = Double.valueOf(model.getProduct_price());
        String product_name = model.getProduct_name();
        String product_imageURL = model.getProduct_image();
        String inStock = model.getIn_stock();

        String title = String.valueOf(product_name);
        holder.item_name.setText(title);
        holder.price.setText("\u20b9 "+String.format("%.2f", product_price));

        // Picasso loads only when a URL is present, and the placeholder shows until the download
        // finishes.
        if (product_imageURL != null && !TextUtils.isEmpty(product_imageURL))
            Picasso.with(context)
                    .load(product_imageURL)
                    .placeholder(R.drawable.empty_product)
                    .into(holder.iv_prdt);

        // A wish_id of zero means the product is not in the wishlist; any other value is the
        // wishlist entry's id and shows the filled heart.
        if (productList.get(position).getWish_id()!=0){
            holder.iv_wish.setImageResource(R.drawable.ic_fav_filled);
        }else {
            holder.iv_wish.setImageResource(R.drawable.ic_fav_unfilled);
        }

        // Any value other than "1", compared ignoring case, counts as out of stock; an in-stock
        // row hides the label, which a recycled holder may carry. A null in_stock throws.
        if (!inStock.equalsIgnoreCase("1")){
            holder.stock.setVisibility(View.VISIBLE);
            holder.stock.setText("Out of stock");
            holder.stock.setTextColor(context.getResources().getColor(R.color.red_500));
        } else {
            holder.stock.setVisibility(View.INVISIBLE);
        }

        holder.ll_wish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request goes out only when the network check passes; otherwise an alert is
                // shown and nothing changes.
                if (Utils.isNetworkAvailable(activity)){
                    // Set before the request so that the shared listener takes the toggle branch
                    // when this reply comes back.
                    CALL_API = DELETEWISH;
                    // The customer id comes from the saved person_id preference; when nothing is
                    // saved, the empty-string default makes Integer.valueOf throw.
                    String userId = PreferenceHelper.getFromPreference(view.getContext(), "person_id", "");
                    Wish param = new Wish();
                    param.setProduct_id(Integer.valueOf(productList.get(position).getProduct_id()));
                    param.setCustomer_id(Integer.valueOf(userId));
                    param.setShop_id(Integer.valueOf(shopId));
                    // The row position travels with the request and is handed back to
                    // onServiceResponse, which uses it to find the product to update.
                    ServiceUtils.funcJsonObjectRequestNewPOSTWithoutProgress(view.getContext(),
                            ServiceConstants.DELETE_WISH,
                            serviceListener,
                            JsonUtils.getJsonString(param),
                            position);
                } else {
                    Utils.showAlert(view.getContext(), "Error", "Please check your internet connectivity!");
                }

            }
        });

        holder.cv_cart_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the product at the bound position at tap time, so the dialog shows that
                // entry's current state.
                showImageAlert(productList.get(position));
            }
        });
    }

    private void showImageAlert(Product model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate(R.layout.layout_dialog_viewimage, null);
        builder.setView(v);
        // Not cancelable, so back presses and outside taps do not close it; only the iv_back
        // listener below dismisses it.
        builder.setCancelable(false);

        dialog = builder.create();

        LinearLayout iv_back = (LinearLayout) v.findViewById(R.id.iv_back);
        LinearLayout ll_fav = (LinearLayout) v.findViewById(R.id.ll_fav);
        ImageView iv_prdt = (ImageView) v.findViewById(R.id.iv_product);
        ImageView iv_fav = (ImageView) v.findViewById(R.id.iv_fav);
        TextView product = (TextView) v.findViewById(R.id.tv_product);
        TextView tv_price = (TextView) v.findViewById(R.id.tv_price);

        double product_price = Double.valueOf(model.getProduct_price());
        String product_name = model.getProduct_name();
        String product_imageURL = model.getProduct_image();

        product.setText(String.valueOf(product_name));
        tv_price.setText("\u20b9 "+String.format("%.2f", product_price));

        if (product_imageURL != null && !TextUtils.isEmpty(product_imageURL))
            Picasso.with(context)
                    .load(product_imageURL)
                    .placeholder(R.drawable.empty_product)
                    .into(iv_prdt);

        if (model.getWish_id()!=0){
            iv_fav.setImageResource(R.drawable.ic_fav_filled);
        }else {
            iv_fav.setImageResource(R.drawable.ic_fav_unfilled);
        }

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


    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_wish;
        private final ImageView iv_wish;
        private final ImageView iv_prdt;
        private final TextView item_name;
        private final TextView price;
        private final TextView stock;
        private final CardView cv_cart_item;


        public ViewHolder(View itemView) {
            super(itemView);

            ll_wish = (LinearLayout) itemView.findViewById(R.id.ll_wish);
            iv_wish = (ImageView) itemView.findViewById(R.id.iv_wish);
            iv_prdt = (ImageView) itemView.findViewById(R.id.iv_prdt);
            item_name = (TextView) itemView.findViewById(R.id.item_name);
            price = (TextView) itemView.findViewById(R.id.price);
            stock = (TextView) itemView.findViewById(R.id.stock);
            cv_cart_item = (CardView) itemView.findViewById(R.id.cv_cart_item);
        }
    }


    //Server response handler
    private ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void onServiceResponse(String response, int position) {
            // Dispatches on the adapter-wide CALL_API value, not on anything in the response.
            switch (CALL_API){
                case ADDWISH:

                    try {
                        JSONObject jobj = new JSONObject(response);
                        // Only a status equal to the SUCCESS constant, ignoring case, updates the
                        // row. JSONObject.getString throws when the key is absent, and the catch
                        // below logs that.
                        if (jobj.getString(ServiceConstants.STATUS) != null && jobj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                            int wish_id = jobj.getInt("WishlistId");
                            // Stores the new wishlist id so the next bind shows the filled heart.
                            productList.get(position).setWish_id(wish_id);
                            notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DELETEWISH:

                    try {
                        JSONObject jobj = new JSONObject(response);
                        if (jobj.getString(ServiceConstants.STATUS) != null && jobj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                            // Toggles the row: a product already in the wishlist is reset to 0,
                            // and otherwise it takes the wish_id from the reply, so a reply
                            // wish_id of "17" makes getWish_id() return 17.
                            if (productList.get(position).getWish_id() != 0){
                                productList.get(position).setWish_id(0);
                            }else{
                                productList.get(position).setWish_id(Integer.valueOf(jobj.getString("wish_id")));
                            }

                            // Rebinds every row, which redraws each heart from the updated
                            // wish_id.
                            notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {

        }



    };
}
