/*
 * Shows one shop's product categories as swipeable tabs. onCreate reads the shop id and location
 * from the intent, binds the views and posts the shop id to the categories service. The response
 * listener turns the returned data array into Category objects and hands them to a
 * ViewPagerAdapter, which the TabLayout then mirrors. An image takes the tabs' place when there is
 * no network, no result or an error. Several fields are public and static, so onResume takes them
 * back and onDestroy releases them only while they still point at this screen.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Category;
import com.dalvania.model.Product;
import com.dalvania.view.adapter.ProductAdapter;
import com.dalvania.view.adapter.ViewPagerAdapter;
import com.dalvania.view.fragment.CategoryFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CategoryActivity extends AppCompatActivity implements View.OnClickListener, CategoryFragment.OnFragmentInteractionListener {
    public static final String HEADER = "header";
    public static final String FOOTER = "footer";
    public static final String PRODUCT = "products";
    /**
     * Passed as param3 when the search bar opens ProductActivity.
     */
    public static final String PRODUCT_SEARCH = "products_search";
    /**
     * activity, context, shopId, tabLayout and viewPager are static and are set in initialise()
     * and again in onResume(). They point at the screen in front, getCategories() and onClick()
     * use them, and onDestroy() clears them unless another screen has taken them.
     */
    public static Activity activity;
    public static Context context;
    private ImageView iv_empty_state;
    private LinearLayout ll_location;
    private ArrayList<Category> categoryList;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    private boolean lastresult;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private int firstVisibleItem = 0;
    private boolean loading = true;
    private int previousTotal = 0;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    public static String shopId;
    private LinearLayout ll_layout,ll_main;
    private LinearLayout search;
    private RelativeLayout rl_toolbar ,rl_search;
    private LinearLayoutManager mLayoutManager;
    /**
     * Shop location text from the param1 extra, shown in tv_shop_loc by initialise.
     */
    private String storeLoc;

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private FloatingSearchView floating_search_view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Intent data is read first because initialise writes storeLoc into the location label.
        // initialise must in turn run before getCategories, which needs the static context and
        // iv_empty_state.
        getIntentData();
        initialise();
        getCategories(true, currentPage);
    }

    private void getIntentData() {
        // Default used when the intent carries no extras; an exception while reading is printed
        // and leaves whatever was set so far.
        shopId = "0";
        try {
            if (getIntent().getExtras() != null) {
                shopId = getIntent().getExtras().getString("param");
                storeLoc = getIntent().getExtras().getString("param1");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * With a connection, posts a Product holding only the shop id to the categories endpoint,
     * using the authorised or the plain POST according to isOauth, and the answer arrives in
     * webServiceListener. Without one, no request is sent and the no-connection image is shown.
     * onCreate calls it with isOauth true.
     */
    private void getCategories(boolean isOauth, final int skip) {
        if (Utils.isNetworkAvailable(activity)) {
            // Preset so that, if the response later turns out empty or fails, the image made
            // visible is the no-result one.
            iv_empty_state.setImageResource(R.drawable.no_result);
            Product product = new Product();
            product.setShop_id(Integer.valueOf(shopId));
            if (isOauth) {
                ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.CATEGORIES, webServiceListener, JsonUtils.getJsonString(product));
            } else {
                ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context,ServiceConstants.CATEGORIES, webServiceListener, JsonUtils.getJsonString(product));
            }
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the categories response: a success status with a non-empty data array builds the
     * tabs, and anything else shows the empty-state image.
     */
    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String data) {
            try {
                // A fresh list on every response, so an earlier result never mixes into the new
                // tabs.
                categoryList = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(data);
                Log.d("--- CAT RESPONSE ---",data);
                // getString throws if the status key is missing, which lands in the catch below
                // and shows the empty state.
                if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is turned back into JSON text and mapped onto a
                            // Category by Gson.
                            categoryList.add(new Gson().fromJson(jsonArray.get(i).toString(), Category.class));
                        }
                    }
                }

                if (categoryList != null && categoryList.size() > 0) {
                    setAdapter(categoryList);
                } else {
                    // The empty state is shown only for the first page, and currentPage starts at
                    // 0, the first page.
                    if (currentPage == 0) {
                        iv_empty_state.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // A parse failure shows the empty state whatever the page.
                iv_empty_state.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceError(VolleyError volleyError) {
            // A network or server error leaves the image set by getCategories and makes it visible
            // only for the first page.
            if (currentPage == 0) {
                iv_empty_state.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Stores this screen in the static activity and context fields and binds the views; storeLoc
     * must already have been read by getIntentData.
     */
    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.CATEGORY);
        ll_location = findViewById(R.id.ll_location);
        ll_layout = findViewById(R.id.ll_layout);
        ll_main = findViewById(R.id.ll_main);
        iv_empty_state = findViewById(R.id.iv_empty_state);
        TextView tv_shop_loc = findViewById(R.id.tv_shop_loc);
        tv_shop_loc.setText(storeLoc);
        search = findViewById(R.id.search);
        rl_toolbar = findViewById(R.id.rl_toolbar);
        rl_search =  findViewById(R.id.rl_search);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        iv_back.setOnClickListener(this);
        search.setOnClickListener(this);
    }

    private void setAdapter(ArrayList<Category> categoryList) {
        ll_main.setVisibility(View.VISIBLE);
        // Each successful response builds a new adapter from the shop id and the parsed
        // categories, replacing any earlier one.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),shopId,context,categoryList);
        viewPager.setAdapter(viewPagerAdapter);

        // Called after setAdapter so the TabLayout creates one tab per adapter page, with each
        // tab's text taken from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            // Opens ProductActivity in search mode for the current shop, with param1 and param2
            // both passed as "0".
            case R.id.search: {

                Intent intent = new Intent(activity, ProductActivity.class);
                intent.putExtra("param", String.valueOf(shopId));
                intent.putExtra("param1", "0");
                intent.putExtra("param2", "0");
                intent.putExtra("param3", PRODUCT_SEARCH);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly; the back icon routes here too.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, e.g. over a category screen of another shop, this screen takes the
        // shared fields again.
        activity = this;
        context = this;
        // shopId is static as well, so it is read again from this screen's own intent.
        getIntentData();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The keyboard is hidden on every return, with ll_layout passed to the helper.
        Utils.hideSoftKeyboard(activity, ll_layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shopId is not reset here and keeps the last value read.
        if (activity == this) {
            activity = null;
            context = null;
            viewPager = null;
            tabLayout = null;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
