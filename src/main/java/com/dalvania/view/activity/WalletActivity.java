/*
 * Shows the customer's wallet balance above their wallet history. Two POST requests run in
 * sequence: onCreate asks for the balance, and its reply, or a missing network, triggers the
 * history request, with one listener routing replies by CALLAPI. Parsed history entries are
 * collected into a list whose first element is a header row carrying the balance string, and the
 * list goes to WalletAdapter. An empty, failed or unparsable history shows the empty-state image
 * instead.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Product;
import com.dalvania.model.RechargeOrder;
import com.dalvania.model.Wallet;
import com.dalvania.view.adapter.WalletAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WalletActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private Activity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private WalletAdapter adapter;
    /**
     * Row type tags the adapter can switch on; only HEADER is set in this class, on the balance
     * row.
     */
    public static final String HEADER = "header";
    public static final String FOOTER = "footer";
    public static final String NORMAL = "normal";
    private RelativeLayout rl_content;
    private ImageView iv_empty_state;
    /**
     * currentPage stays 0 in this class, so setAdapter always builds a new adapter.
     */
    private int CALLAPI = 0, currentPage = 0;
    private final int GET_BALANCE = 1, GET_WALLET = 2;
    public static int orderId;
    private ArrayList<Wallet> walletList;
    /**
     * Kept when the balance request is skipped or does not succeed, e.g. offline the header shows
     * "0.00".
     */
    private String walletBalance = "0.00";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        initialise();
        // Starts the chain; the history request is only made from the balance reply or the offline
        // branch.
        getBalance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void getBalance() {
        if (Utils.isNetworkAvailable(activity)) {
            CALLAPI = GET_BALANCE;
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            RechargeOrder o = new RechargeOrder();
            o.setCustomer_id(personId);
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.CHECK_BALANCE, webServiceListener, JsonUtils.getJsonString(o));
        } else {
            // Offline, getRequests also finds no network and shows the no-connection image, so no
            // request is sent.
            getRequests();
        }
    }

    private void getRequests() {
        if (Utils.isNetworkAvailable(activity)) {
            CALLAPI = GET_WALLET;
            // Set before the request so that any later empty state shows the no-result image
            // rather than the no-connection one.
            iv_empty_state.setImageResource(R.drawable.no_result);
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            Product p = new Product();
            p.setCustomer_id(personId);
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.WALLET_HISTORY, webServiceListener, JsonUtils.getJsonString(p));
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private void balanceResponse(String result) {
        try {
            JSONObject response = new JSONObject(result);
            Log.d("--- ORDER RESPONSE ---", result);
            // On a non-success status the balance keeps its previous value, but history is still
            // requested.
            if (response.getString(ServiceConstants.STATUS) != null && response.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONObject object = response.getJSONObject("data");
                walletBalance = object.getString("wallet_balance");
            }
            getRequests();
        } catch (Exception e) {
            // A parse error here ends the sequence. History is never requested and the empty
            // state shows in place of the list.
            e.printStackTrace();
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private void walletResponse(String result) {
        try {
            // A new list per reply, so repeated replies don't pile rows onto the old list.
            walletList = new ArrayList<>();
            JSONObject response = new JSONObject(result);
            Log.d("--- ORDER RESPONSE ---", result);
            if (response.getString(ServiceConstants.STATUS) != null && response.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray dataArray = response.getJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Each array element is turned back into a string and decoded by Gson into
                        // a Wallet.
                        Wallet wallet = new Gson().fromJson(dataArray.get(i).toString(), Wallet.class);
                        walletList.add(wallet);
                    }
                }
            }
            // The balance header is shown as the first row of the list
            if (walletList != null && walletList.size() > 0) {
                // The header is added only when there is at least one history entry, so a balance
                // with no history shows the empty state.
                Wallet headerWallet = getHeader(walletBalance);
                walletList.add(0, headerWallet);
                setAdapter(walletList);
            } else {
                iv_empty_state.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            iv_empty_state.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * Builds the header row; it returns null only if a setter throws.
     */
    private Wallet getHeader(String walletBalance) {
        try {
            Wallet w = new Wallet();
            w.setWalletBalance(walletBalance);
            w.setType(HEADER);
            return w;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.WALLET);
        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        iv_back.setOnClickListener(this);
    }

    private void setAdapter(ArrayList<Wallet> list) {
        // With currentPage at 0 a new adapter is attached; otherwise the existing adapter is only
        // told its data changed.
        if (currentPage == 0) {
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new WalletAdapter(activity, list, context);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String result) {
            switch (CALLAPI) {
                case GET_WALLET:
                    walletResponse(result);
                    break;
                case GET_BALANCE:
                    balanceResponse(result);
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // A failure of either request shows the empty state with no alert; a failed balance
            // request also ends the chain, so history is never requested.
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of using the default handling.
        finish();
    }
}
