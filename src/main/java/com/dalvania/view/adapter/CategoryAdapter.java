/*
 * Lists categories in a RecyclerView with two row kinds, chosen by each Category's type string. A
 * header row shows a subcategory, and tapping it opens ProductActivity for this shop and category.
 * A footer row shows a category, and tapping it switches CategoryActivity's static tab layout and
 * view pager to that category's position. The view type, the inflated layout and the binding all
 * follow the same type string.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.model.Category;
import com.dalvania.view.activity.CategoryActivity;
import com.dalvania.view.activity.ProductActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {


    private ArrayList<Category> categoryList;
    private Activity activity;
    private Context context;
    private final int catPos;
    private String shopId;


    // View lookup cache
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cv_cart_item;
        private final CardView cv_category;
        private final TextView tv_subcategory;
        private final TextView tv_category;
        private final ImageView iv_subcat;
        private final ImageView iv_cat;

        /**
         * Holds the views of both layouts; views missing from the inflated layout are null, and
         * each bind case uses only its own.
         */
        public ViewHolder(View view) {
            super(view);
            cv_cart_item = view.findViewById(R.id.cv_cart_item);
            cv_category = view.findViewById(R.id.cv_category);
            // itemView was set to view by super(view), so these lookups match the
            // view.findViewById calls above.
            tv_subcategory = itemView.findViewById(R.id.tv_subcategory);
            tv_category = itemView.findViewById(R.id.tv_category);
            iv_subcat = itemView.findViewById(R.id.iv_subcat);
            iv_cat = itemView.findViewById(R.id.iv_cat);
        }
    }

    // Pass in the category list into the constructor
    public CategoryAdapter(Activity activity, ArrayList<Category> categoryList, Context context, String shopId, int catPos) {
        this.activity = activity;
        this.context = context;
        this.shopId = shopId;
        this.categoryList = categoryList;
        this.catPos = catPos;

    }

    /**
     * Only two layouts exist, and every type other than footer maps to Header.
     */
    public class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Footer = 2;
    }

    @Override
    public int getItemViewType(int position) {
        switch (categoryList.get(position).getType()) {
            case "header":
                return VIEW_TYPES.Header;
            case "footer":
                return VIEW_TYPES.Footer;
            default:
                // An unknown type gets the adapter_category layout, but onBindViewHolder binds
                // nothing for it.
                return VIEW_TYPES.Header;
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case VIEW_TYPES.Header:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category, parent, false);
                view = header;
                break;
            case VIEW_TYPES.Footer:
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category_bottom, parent, false);
                view = item;
                break;
        }
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category category = categoryList.get(position);
        switch (categoryList.get(position).getType()) {
            case "header":
                // Final so the click listener below can capture it.
                final String categoryId = category.getCategory_id();
                String categoryname = category.getCategory_name();
                String image = category.getCat_image();

                holder.tv_subcategory.setText(categoryname);
                Picasso.with(context).load(TextUtils.isEmpty(image) ? null : image).placeholder(R.drawable.food_placeholder).into(holder.iv_subcat);

                holder.cv_cart_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ProductActivity.class);
                        // String.valueOf turns a null shopId into the text "null" and does not
                        // throw.
                        intent.putExtra("param", String.valueOf(shopId));
                        intent.putExtra("param1", categoryId);
                        intent.putExtra("param2", "0");
                        intent.putExtra("param3", "products");
                        // Started through the context passed to the constructor, not through
                        // activity.
                        context.startActivity(intent);
                    }
                });
                break;
            case "footer":
                String name = category.getCategory_name();
                String catimg = category.getCat_image();

                holder.tv_category.setText(name);
                Picasso.with(context).load(TextUtils.isEmpty(catimg) ? null : catimg).placeholder(R.drawable.empty_product).into(holder.iv_cat);

                holder.cv_category.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads CategoryActivity's static tabLayout and viewPager, so that
                        // activity must have set them before a footer row is tapped. Both are
                        // moved to category.getCatPos(), the indicator with setScrollPosition and
                        // the page with setCurrentItem.
                        CategoryActivity.tabLayout.setScrollPosition(category.getCatPos(), 0, true);
                        CategoryActivity.viewPager.setCurrentItem(category.getCatPos());
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

}
