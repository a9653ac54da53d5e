/*
 * Shows the support conversation for one order and lets the user add messages to it. The launching
 * intent supplies the type, order id, date and opening message; initialise() fills the header from
 * them, and getRequests() posts the order id to load the replies. orderResponse() rebuilds
 * orderList with the opening message first and the server entries after it, then gives it to a
 * fresh FeedbackAdapter. submit() appends the user's message to that same list before posting it,
 * and reqResponse() or onServiceError() removes it again if the send fails. CALLAPI tells the
 * single shared webServiceListener which of the two handlers gets each reply.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.dalvania.listener.DialogListener;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.model.Support;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SupportDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static reference set in initialise(). The network checks in getRequests() and submit() use
     * it, and dialogListener finishes through it.
     */
    public static Activity activity;

    private Context context;
    private TextView tv_token, tv_date, tv_order;
    private EditText msg_text;
    private ListView list;

    private ArrayList<Support> orderList;
    private FeedbackAdapter adapter;
    private LinearLayout ll_content;

    /**
     * Copied from the extras "param" to "param3". orderId must parse as an integer, because
     * initialise() and submit() both pass it to Integer.valueOf.
     */
    private String token, orderId, date, text;
    private final int GET_ORDER = 1, REQUEST = 2;
    /**
     * Holds GET_ORDER or REQUEST for the request in flight, so the shared listener can route its
     * reply. It is 0 until the first call, and the listener ignores replies while it is 0.
     */
    private int CALLAPI = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_detail);
        // Order matters: the extras must be read before initialise() formats them into the header.
        // The list view must also exist before the load's response fills it.
        getIntentData();
        initialise();
        getRequests();
    }

    private void getIntentData() {
        try {
            if (getIntent().getExtras() != null) {
                token = getIntent().getExtras().getString("param");
                orderId = getIntent().getExtras().getString("param1");
                date = getIntent().getExtras().getString("param2");
                text = getIntent().getExtras().getString("param3");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps only the order id in a Support object and posts it with auth to the conversation-list
     * endpoint. The reply reaches orderResponse() because CALLAPI is set to GET_ORDER first.
     */
    private void getRequests() {
        if (Utils.isNetworkAvailable(activity)) {
            CALLAPI = GET_ORDER;

            Support support = new Support();
            support.setId(orderId);

            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.LIST_CONV, webServiceListener,
                    JsonUtils.getJsonString(support));
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    /**
     * Handles the reply to a sent message. On success nothing changes, since submit() already
     * shows the row. Any other status removes the last row, which is the one submit() appended. A
     * reply that is not valid JSON shows an alert and leaves the row in place.
     */
    private void reqResponse(String jsonString) {
        try {
            JSONObject jObject = new JSONObject(jsonString);
            Log.d("--- ORDER RESPONSE ---", jsonString);

            if (jObject.getString(ServiceConstants.STATUS) == null
                    || !jObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                // Drop the message that was added before the request failed
                if (!orderList.isEmpty()) {
                    orderList.remove(orderList.size() - 1);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the conversation from scratch on every call. The first row is always the opening
     * message from the extras (param3 with date param2), marked is_admin "0". A non-success status
     * therefore still shows that single row.
     */
    private void orderResponse(String jsonString) {
        try {

            orderList = new ArrayList<>();

            JSONObject jObject = new JSONObject(jsonString);
            Log.d("--- ORDER RESPONSE ---", jsonString);

            Support ss = new Support();
            ss.setIs_admin("0");
            ss.setBody(text);
            // Passes the date through the same "yyyy-MM-dd'T'HH:mm:ss" pattern that getView later
            // parses, so this row formats like the server rows.
            ss.setCreated_at(Utils.convertTimeZone(date, "yyyy-MM-dd'T'HH:mm:ss", "UTC"));
            orderList.add(ss);

            if (jObject.getString(ServiceConstants.STATUS) != null && jObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray jsonArray = jObject.getJSONArray("data");
                Gson gson = new Gson();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Support support = gson.fromJson(jsonArray.get(i).toString(),
                                Support.class);
                        support.setCreated_at(Utils.convertTimeZone(support.getCreated_at(), "yyyy-MM-dd'T'HH:mm:ss", "UTC"));
                        // Every loaded entry is forced to "1" whatever the payload held, so all
                        // server messages draw on the left side.
                        support.setIs_admin("1");
                        orderList.add(support);
                    }
                }
            }

            // orderList holds at least the opening row by this point, so the adapter is set
            // whenever parsing gets this far.
            if (orderList != null && orderList.size() > 0) {
                setAdapter(orderList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    }

    private void initialise() {
        activity = this;
        context = this;

        ImageView btn_next, iv_back;
        btn_next = findViewById(R.id.btn_next);
        iv_back = findViewById(R.id.iv_back);

        ll_content = findViewById(R.id.ll_main_layout);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.RETURN);

        tv_token = findViewById(R.id.tv_token);
        tv_date = findViewById(R.id.tv_date);
        tv_order = findViewById(R.id.tv_order);

        msg_text = findViewById(R.id.msg_text);
        list = findViewById(R.id.list);

        tv_token.setText("Type : " + token);
        // Example: orderId "42" becomes "#000042". %06d pads to six digits, and longer ids print
        // in full.
        int order = Integer.valueOf(orderId);
        String format = String.format("%06d", order);

        tv_order.setText("#" + format);
        tv_date.setText(Utils.parseDate(date, "yyyy-MM-dd'T'HH:mm:ss", "EEEE, MMM dd"));

        iv_back.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }

    /**
     * Creates a new adapter over the given list object. Later edits to that same list appear after
     * notifyDataSetChanged(). The scroll is posted so it runs after the list has laid out its
     * rows.
     */
    private void setAdapter(final ArrayList<Support> orderList) {
        adapter = new FeedbackAdapter(orderList);
        list.setAdapter(adapter);

        list.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                list.smoothScrollToPosition(orderList.size() - 1);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_next:
                String msg = msg_text.getText().toString().trim();
                // trim() turns whitespace-only input into an empty string, which is rejected here
                // with an alert.
                if (msg == null || TextUtils.isEmpty(msg)) {
                    Utils.showAlert(context, "Error", "Please enter a message.");
                } else {
                    submit(msg);
                }
                break;
        }
    }

    /**
     * Uses orderList and adapter, which are created once the conversation has loaded; before that,
     * or after a failed load, the message starts them.
     */
    private void submit(String msg) {
        if (Utils.isNetworkAvailable(activity)) {
            // The field is cleared and the row is appended before the request is sent.
            // reqResponse() removes that last row if the server reports failure, and
            // onServiceError() if the request fails.
            msg_text.setText("");
            String senderId = PreferenceHelper.getFromPreference(context, "person_id", "");
            // Set before the request goes out, so the reply is handled by reqResponse().
            CALLAPI = REQUEST;
            Orders request = new Orders();
            request.setOrder_id(Integer.valueOf(orderId));
            request.setMessage(msg);
            request.setToken(token);
            request.setSender_id(senderId);

            Support ss = new Support();
            ss.setIs_admin("0");
            ss.setBody(msg);
            ss.setCreated_at(Utils.getCurrentDate());
            // Before any load finishes, adapter is still null. The message then starts a new list
            // holding only itself.
            if (adapter == null) {
                setAdapter(orderList = new ArrayList<>());
            }
            orderList.add(ss);
            adapter.notifyDataSetChanged();

            list.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    list.smoothScrollToPosition(orderList.size() - 1);
                }
            });

            ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.REQUEST, webServiceListener,
                    JsonUtils.getJsonString(request));
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setupUI(ll_content, activity, true);
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {
            // With any other value, such as 0 before a request, the response is dropped.
            switch (CALLAPI) {
                case GET_ORDER:
                    orderResponse(response);
                    break;
                case REQUEST:
                    reqResponse(response);
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // A failed send drops the message added before it went out, as reqResponse does.
            if (CALLAPI == REQUEST && !orderList.isEmpty()) {
                orderList.remove(orderList.size() - 1);
                adapter.notifyDataSetChanged();
            }
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    /**
     * Relaunches this screen with param, param1 and param2. param3 is not forwarded, so the new
     * screen's opening row has no body from the extras.
     */
    private DialogListener dialogListener = new DialogListener() {

        @Override
        public void onClicked() {

            // activity is the static reference, which points at the latest instance to run
            // initialise(). The later finish() closes this instance as well.
            activity.finish();

            Intent in = new Intent(context, SupportDetailActivity.class);
            in.putExtra("param", token);
            in.putExtra("param1", orderId);
            in.putExtra("param2", date);
            startActivity(in);

            finish();
        }
    };

    /**
     * An inner class, so it can read the activity's context. It holds the very list object the
     * activity appends to and removes from.
     */
    public class FeedbackAdapter extends BaseAdapter {

        private ArrayList<Support> flist = new ArrayList<>();

        private LayoutInflater layoutInflater;

        public FeedbackAdapter(ArrayList<Support> supportList) {
            this.flist = supportList;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return flist.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem returns null and getItemId returns 0 for every row. Display relies only on
            // getCount and getView.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            View vi = null;
            try {
                final Support ss = flist.get(position);

                // Inflates a new row on every call and ignores the view passed in for reuse.
                vi = layoutInflater.inflate(R.layout.adapter_support_chat, null);

                LinearLayout left_layout = vi.findViewById(R.id.left_layout);
                LinearLayout right_layout = vi.findViewById(R.id.right_layout);

                TextView right_date = vi.findViewById(R.id.right_date);
                TextView tvBodysend = vi.findViewById(R.id.tvBodysend);

                TextView left_date = vi.findViewById(R.id.left_date);
                TextView tvBody = vi.findViewById(R.id.tvBody);

                // "0" marks the user's own message, drawn on the right. Any other integer draws on
                // the left. A value that does not parse as an integer throws into the catch below.
                int userType = Integer.valueOf(ss.getIs_admin());

                String date = Utils.parseDate(ss.getCreated_at(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy hh:mm a");

                if (userType == 0) {
                    left_layout.setVisibility(View.GONE);
                    right_layout.setVisibility(View.VISIBLE);
                    // The HTML body is reduced to plain text and trimmed. Only left-side rows get
                    // clickable web links.
                    tvBodysend.setText(Html.fromHtml(ss.getBody()).toString().trim());
                    right_date.setText(date);
                } else {
                    left_layout.setVisibility(View.VISIBLE);
                    right_layout.setVisibility(View.GONE);
                    tvBody.setText(Html.fromHtml(ss.getBody()).toString().trim());

                    Linkify.addLinks(tvBody, Linkify.WEB_URLS);
                    tvBody.setMovementMethod(LinkMovementMethod.getInstance());

                    left_date.setText(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }
    }


}
