/*
 * Lists shops as cards showing the name, the code and a two-line address, with two tap targets per
 * card. The map control builds a maps URL from the shop's latitude, longitude and name and opens
 * it with a VIEW intent. The card body opens CategoryActivity with the shop id and area. After
 * either tap starts its screen, it calls productListener.onListened.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.listener.SearchProductListener;
import com.dalvania.model.Shops;
import com.dalvania.view.activity.CategoryActivity;

import java.util.ArrayList;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Shops> shopList;
    /**
     * Called right after each tap has started its activity.
     */
    private SearchProductListener productListener;
    private Context context;

    public ShopAdapter(Activity activity,
                       Context context,
                       ArrayList<Shops> shops,
                       SearchProductListener productListener) {
        this.activity = activity;
        this.shopList = shops;
        this.context = context;
        this.productListener = productListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_shop_list, parent, false);
        return new ShopAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Shops model = shopList.get(position);

        String shop_name = model.getShop_name();
        String shop_code = model.getShop_code();
        String shop_place = model.getShop_place();
        String shop_city = model.getShop_city();
        String shop_state = model.getShop_state();
        String shop_country = model.getShop_country();
        String shop_pincode = model.getShop_pincode();
        // Captured as final strings because the map click listener reads them later.
        final String latitude = model.getLatitude();
        final String longitude = model.getLongitude();
        final String name = shop_name;

        // Builds the address with a line break after the place, so place A, city B, state C,
        // country D and pincode 123 give "A,\nB, C, D, 123". A null part appears as the text null.
        final String location = shop_place+",\n"+shop_city+", "+shop_state+", "
         +shop_country+", "+shop_pincode;

        holder.tv_shop_name.setText(String.valueOf(shop_name));
        holder.tv_addr.setText(String.valueOf(location));
        holder.tv_shop_code.setText(String.valueOf(shop_code));

        holder.ll_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the loc: query form with the coordinates separated by a comma, followed by
                // the shop name in parentheses.
                String uri = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude + " (" + name + ")";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                // Started through the stored context rather than the clicked view's context.
                context.startActivity(intent);
                productListener.onListened();
            }
        });

        holder.ll_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read from shopList at tap time using the bound position; unlike the displayed
                // address, this area leaves out the pincode.
                String shopArea = shopList.get(position).getShop_place()+", "+
                        shopList.get(position).getShop_city()+", "+
                        shopList.get(position).getShop_state()+", "+
                        shopList.get(position).getShop_country();

                Intent intent = new Intent(activity, CategoryActivity.class);
                // CategoryActivity receives the shop id as text under param and the area under
                // param1.
                intent.putExtra("param", String.valueOf(shopList.get(position).getShop_id()));
                intent.putExtra("param1", shopArea);
                context.startActivity(intent);
                productListener.onListened();
            }
        });

    }

    @Override
    public int getItemCount() {
        return shopList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_map;
        private final LinearLayout ll_layout;
        private final TextView tv_shop_name;
        private final TextView tv_addr;
        private final TextView tv_shop_code;

        public ViewHolder(View itemView) {
            super(itemView);

            ll_map = (LinearLayout) itemView.findViewById(R.id.ll_map);
            ll_layout = (LinearLayout) itemView.findViewById(R.id.ll_layout);
            tv_shop_name = (TextView) itemView.findViewById(R.id.tv_shop_name);
            tv_addr = (TextView) itemView.findViewById(R.id.tv_addr);
            tv_shop_code = (TextView) itemView.findViewById(R.id.tv_shop_code);
        }
    }
}
