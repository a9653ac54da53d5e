/*
 * Lists the user's support requests. onCreate wires the views and posts a ticket-list request
 * keyed by the stored fresh_desk_id, and webServiceListener parses the reply with Gson into
 * Support items that SupportAdapter displays. Tapping a row opens SupportDetailActivity with that
 * item's fields, and the report button opens ReturnActivity. A missing network, a failed request
 * and an empty reply all end in showing iv_empty_state. Its picture depends on whether a network
 * was present when the request was made.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.RecyclerItemClickListener;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.model.Support;
import com.dalvania.view.adapter.SupportAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Handles its own Back and report clicks through onClick, registered in initialise.
 */
public class SupportActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it outlives this instance; it is set in initialise and then read by getRequests,
     * the row click handler and the adapter.
     */
    public static Activity activity;
    public static int orderId;
    private Context context;
    private RelativeLayout rl_content;
    private RecyclerView recyclerView;
    private ImageView iv_empty_state;
    private SupportAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Replaced with a new list on every reply, so row clicks always index the items from the
     * latest parsed reply.
     */
    private ArrayList<Support> orderList;
    /**
     * Nothing in this class changes it, so it stays 0. Every reply therefore builds a fresh
     * adapter, and every error path shows the empty state.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supports);
        initialise();
        // true selects the authenticated request variant; both variants send the same body and
        // report to webServiceListener.
        getRequests(true);
    }

    private void getRequests(boolean isPage) {
        if (Utils.isNetworkAvailable(activity)) {
            // Set before sending, so an empty or failed reply shows the no_result picture rather
            // than no_connection.
            iv_empty_state.setImageResource(R.drawable.no_result);
            // Defaults to an empty string when nothing is stored, and the request is still sent
            // with that value.
            String fressdesk_id = PreferenceHelper.getFromPreference(context, "fresh_desk_id", "");
            Orders orders = new Orders();
            orders.setFreshdesk_id(fressdesk_id);
            if (isPage) {
                ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.LIST_TICKET, webServiceListener, JsonUtils.getJsonString(orders));

            } else {
                ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.LIST_TICKET, webServiceListener, JsonUtils.getJsonString(orders));

            }
        } else {
            // With no network no request is made, and the empty state appears at once with the
            // offline picture.
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private void initialise() {
        // Must run before getRequests, which reads the static activity to check the network.
        activity = this;
        context = this;
        Button btnReport = (Button) findViewById(R.id.btn_report);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.RETURN);
        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // Draws a vertical divider between rows using the activity as context.
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(activity, SupportDetailActivity.class);
                        // position comes from the touch listener and indexes orderList. That list
                        // is the same object handed to the adapter in setAdapter, so rows and
                        // items line up.
                        intent.putExtra("param", orderList.get(position).getType());
                        intent.putExtra("param1", orderList.get(position).getId());
                        intent.putExtra("param2", orderList.get(position).getCreated_at());
                        intent.putExtra("param3", orderList.get(position).getDescription());
                        startActivity(intent);
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                }));
        iv_back.setOnClickListener(this);
        btnReport.setOnClickListener(this);
    }

    /**
     * With currentPage at 0 a new adapter is attached on each call; the notify branch runs only
     * for a non-zero page.
     */
    private void setAdapter(ArrayList<Support> supportList) {

        if (currentPage == 0) {
            // The list is shown only when items exist, and no path here hides it again.
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new SupportAdapter(activity, supportList, context);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {
            try {
                // Created before parsing, so an exception partway through the loop leaves a
                // partial list that is never shown.
                orderList = new ArrayList<Support>();
                JSONObject jsonObject = new JSONObject(response);
                Log.d("--- ORDER RESPONSE ---", response);
                // Any exception, such as bad JSON, a missing status or a Gson failure, is logged
                // and, on the first page, shows the empty state.
                if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is turned back into a JSON string and mapped by Gson
                            // onto Support, using a new Gson per item.
                            orderList.add(new Gson().fromJson(jsonArray.get(i).toString(), Support.class));
                        }
                    }
                }
                // orderList is never null at this point; a non-success status or an empty data
                // array falls through to the empty state.
                if (orderList != null && orderList.size() > 0) {
                    setAdapter(orderList);
                } else {
                    // Shown without hiding recyclerView, and the picture set in getRequests
                    // decides what it looks like.
                    iv_empty_state.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (currentPage == 0)
                    iv_empty_state.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onServiceError(VolleyError e) {
            // A network or HTTP failure shows the empty state with the no_result picture set
            // before the request.
            if (currentPage == 0)
                iv_empty_state.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // The ids match the two views given this listener in initialise.
        switch (v.getId()) {
            case R.id.btn_report:
                startActivity(new Intent(context, ReturnActivity.class));
                break;

            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing directly closes this screen and returns to the previous activity in the stack.
        finish();

    }

}
