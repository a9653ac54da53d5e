/*
 * Binds a list of order rows to a RecyclerView, where each row's type string picks one of three
 * layouts: a header with date, transaction id and zero-padded order number, product rows with
 * quantity, price, image and refund state, and a footer with the total. A product row that allows
 * refunds gets a button that starts a chain of network calls: an email update when no email is
 * stored in preferences, then the list of refund reasons, then the refund request itself. All
 * three calls go through one ServiceListener, and the CALL_API field, set just before each
 * request, decides which response handler runs. The row position travels with each request and
 * comes back with its response, so the handlers know which order row to update. After a successful
 * refund, clicking the success alert restarts PaidDetailActivity for the same order.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.DialogListener;
import com.dalvania.listener.ServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.model.RefundReason;
import com.dalvania.model.RegisterationBean;
import com.dalvania.view.activity.PaidDetailActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a reference to the caller's list rather than a copy, so setting a refund status on one of
 * its elements changes what the list shows after the next notify.
 */
public class PaidDetailAdapter extends RecyclerView.Adapter<PaidDetailAdapter.ViewHolder> {
    private ArrayList<Orders> orderList;
    /**
     * Filled by getRefundResponse; index i here and index i in reasonList describe the same
     * reason, because both are appended in the same loop.
     */
    private ArrayList<RefundReason> refundList;
    private Context context;
    /**
     * The last tapped refund button; showReasonAlert builds its dialog from this view's context,
     * since the reasons response arrives without any view.
     */
    private View mView;
    private Activity activity;
    private String currentTime, dateTxt;
    private int updatePositon=0;
    /**
     * Request codes stored in CALL_API so the shared listener can route each reply to its handler.
     */
    private final int GET_REFUND_REASONS=1,REQUEST_REFUND=2,UPDATE_EMAIL=3;
    private List<String> reasonList;
    /**
     * Code of the request most recently sent, set just before each call and read when a reply or
     * error arrives. Its start value 0 matches no case, so a reply routed with it runs no handler.
     */
    private int CALL_API=0;
    /**
     * dialog holds the email dialog and later the reason dialog, each replacing the other; dialog2
     * holds the free-text reason dialog.
     */
    private AlertDialog dialog, dialog2;
    /**
     * Email typed into the email dialog, kept here until the update succeeds so updateResponse can
     * store it in preferences.
     */
    private String email="";


    /**
     * Layout codes: getItemViewType returns them and onCreateViewHolder switches on them.
     */
    private class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public PaidDetailAdapter(Activity activity, ArrayList<Orders> orderList, Context context, String currentTime) {
        // activity is used for network checks, the keyboard and restarting the screen; context for
        // preferences, resources, images and dialog inflation.
        this.activity = activity;
        this.orderList = orderList;
        this.context = context;
        this.currentTime = currentTime;
    }


    @Override
    public int getItemViewType(int position) {
        // Maps the row's type string to a layout code; any string other than the three known ones
        // falls back to the product layout. Example: "footer" gives 3 and inflates the price
        // layout.
        switch (orderList.get(position).getType()) {
            case "header": return VIEW_TYPES.Header;
            case "normal": return VIEW_TYPES.Normal;
            case "footer": return VIEW_TYPES.Footer;
            default: return VIEW_TYPES.Normal;
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always one of the three codes here, since getItemViewType returns nothing
        // else.
        View view = null;
        switch (viewType){
            case VIEW_TYPES.Normal:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_paid_detail, parent, false);
                break;
            case VIEW_TYPES.Header:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_paid_detail_header, parent, false);
                break;
            case VIEW_TYPES.Footer:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_paid_detail_price, parent, false);
                break;
        }

        return new ViewHolder(view);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        int order_id = 0, product_qty = 0;
        Orders model = orderList.get(position);
        // Chooses what to bind by the row's type string; a row with another type gets the product
        // layout from getItemViewType, but no case here fills it.
        switch (orderList.get(position).getType()) {
            case "header":
                dateTxt = model.getCreated();
                order_id = model.getOrder_id();
                String txnId = model.getTxn();
                holder.tv_txnid.setText("TxnID : " + txnId);
                holder.tv_date.setText(dateTxt);
                // Pads the id to six digits: an order id of 42 shows as #000042, one of 1234567
                // shows all seven digits.
                holder.tv_orderId.setText("#" + String.format("%06d", order_id));
                break;

            case "normal":

                String name = "";
                product_qty = model.getProduct_qty();
                name = model.getProduct_name();
                String url = model.getProduct_image();
                double tprice = Double.valueOf(model.getProduct_price());
                String misPlaced = model.getMisplaced();

                // The refund and misplaced views are hidden first because holders are recycled; a
                // holder last used for a requested or refundable row would otherwise keep showing
                // that state.
                holder.tv_req.setVisibility(View.GONE);
                holder.tv_req_txt.setVisibility(View.GONE);
                holder.tv_misplaced.setVisibility(View.GONE);

                // A row already requested shows its refund token and no button; a null status
                // counts as not requested.
                if (model.getRefund_status() != null && model.getRefund_status().equalsIgnoreCase("requested")) {
                    holder.tv_req_txt.setVisibility(View.VISIBLE);
                    holder.tv_req_txt.setText("Refund Requested" +"\n"+"Refund Token : "+model.getRefund_token());
                } else {
                    // A null refund flag throws inside this try and is only logged, leaving the
                    // button hidden.
                    try {
                        if (model.getIs_refund().equalsIgnoreCase("true")) {
                            holder.tv_req.setVisibility(View.VISIBLE);
                            // position is the value captured at bind time; it is passed through
                            // every request of the refund chain so refundResponse can update this
                            // row.
                            holder.tv_req.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mView = v;
                                    String email = PreferenceHelper.getFromPreference(context, "email", "");
                                    // With a stored email the reasons are fetched at once;
                                    // otherwise the email dialog runs first and fetches them after
                                    // a successful update.
                                    if (email != null && !TextUtils.isEmpty(email))
                                        getRefundReasons(position);
                                    else
                                        showEmailAlert(v, position);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String qty = "";
                // Example: 1 gives "1 Item", 3 gives "3 Items", and 0 gives "0 Item".
                if (product_qty > 1)
                    qty = String.valueOf(product_qty) + " Items";
                else
                    qty = String.valueOf(product_qty) + " Item";

                holder.qty.setText(qty);
                holder.item_name.setText(String.valueOf(name));
                // The price string is parsed and shown with two decimals: "12.5" shows as ₹ 12.50.
                holder.price.setText("\u20B9 " + String.format("%.2f", tprice));
                // Without a URL Picasso loads null, which shows the placeholder in place of whatever
                // the recycled view showed before.
                Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url).placeholder(R.drawable.empty_product).into(holder.iv_prdt_img);

                // Only the string "1" shows the misplaced label; any other value leaves it hidden
                // from the reset above.
                if (misPlaced.equalsIgnoreCase("1"))
                    holder.tv_misplaced.setVisibility(View.VISIBLE);
                break;

            case "footer":
                // The total amount is parsed and formatted like prices: "250" shows as ₹ 250.00.
                double total = Double.valueOf(model.getTotalAmount());
                holder.tv_subtotal.setText("\u20B9 " + String.format("%.2f", total));
                break;
        }
    }

    /**
     * Asks for an email when none is stored and saves it with a profile update; updateResponse
     * then hands over to getRefundReasons for the same row. The dialog goes into the shared dialog
     * field so the reply and error handlers can close it.
     */
    private void showEmailAlert(View view, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = layoutInflater.inflate(R.layout.layout_dialog_input_email, null);
        builder.setView(alertLayout);
        dialog = builder.create();

        final EditText edt_email = (EditText) alertLayout.findViewById(R.id.edt_email);
        final TextView mTVW_CANCEL = (TextView) alertLayout.findViewById(R.id.tv_dialog_cancel);
        final TextView mTVW_OK = (TextView) alertLayout.findViewById(R.id.tv_dialog_ok);
        final LinearLayout ll_dialog_progress = (LinearLayout) alertLayout.findViewById(R.id.ll_dialog_progress);
        // Setting the click listener below makes OK clickable again until the first edit, so its
        // handler checks the email itself before sending.
        mTVW_OK.setClickable(false);
        // The dialog cannot be dismissed from outside, so it closes only through Cancel, a missing
        // network, or the update's response or failure.
        dialog.setCancelable(false);

        edt_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enables OK in black only when the text is a valid email by Utils.isValidEmail;
                // otherwise greys it out. Runs after every edit.
                if (editable.toString().length() > 0 && Utils.isValidEmail(editable.toString())) {
                    mTVW_OK.setClickable(true);
                    mTVW_OK.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    mTVW_OK.setClickable(false);
                    mTVW_OK.setTextColor(context.getResources().getColor(R.color.grey_300));
                }
            }
        });
        mTVW_CANCEL.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Close the Dialog
                        Utils.hideSoftKeyboard(activity, v);
                        dialog.dismiss();
                    }
                });

        mTVW_OK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Stored in the field, not a local, because updateResponse saves it once
                        // the server accepts it.
                        email = edt_email.getText().toString().trim();
                        if (email.length() > 0 && Utils.isValidEmail(email)) {
                            // Input and buttons are locked and a progress view is shown while the
                            // request runs. The dialog is closed by updateResponse or
                            // by onServiceError.
                            edt_email.setEnabled(false);
                            Utils.hideSoftKeyboard(activity, v);

                            // Without a network the dialog closes and nothing is sent, so the user
                            // must tap the refund button again.
                            if (Utils.isNetworkAvailable(activity)) {
                                mTVW_OK.setVisibility(View.GONE);
                                mTVW_CANCEL.setVisibility(View.GONE);
                                ll_dialog_progress.setVisibility(View.VISIBLE);
                                // The profile update carries the stored person id and the new
                                // email, serialized to JSON.
                                String id = PreferenceHelper.getFromPreference(context, "person_id", "");
                                RegisterationBean regbean = new RegisterationBean();
                                regbean.setCustomer_id(id);
                                regbean.setEmail(email);
                                // Set before sending so the shared listener routes the reply to
                                // updateResponse.
                                CALL_API = UPDATE_EMAIL;
                                ServiceUtils.funcJsonObjectRequestPOSTPos(context, ServiceConstants.UPDATE_PROFILE, listener, JsonUtils.getJsonString(regbean), position);
                            } else {
                                dialog.dismiss();
                                Utils.showAlert(context, "Error", "Please check your internet connectivity!");
                            }
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Posts an empty body to the refund-types service; the reply goes to getRefundResponse, which
     * opens the reason list for this row.
     */
    private void getRefundReasons(int position) {
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = GET_REFUND_REASONS;
            ServiceUtils.funcJsonObjectRequestPOSTPos(context, ServiceConstants.REFUND_TYPES, listener, "", position);
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return orderList.size();
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * One holder class serves all three layouts; findViewById returns null for an id absent
         * from the inflated layout, so only the fields of that row's layout may be used.
         */
        private final TextView item_name, qty, price, tv_subtotal, tv_total, tv_paid, tv_orderId, tv_date, tv_txnid, tv_req,tv_req_txt,tv_misplaced;
        private final ImageView iv_prdt_img;
        private final LinearLayout ll_total, ll_price, ll_wallet;
        private final CardView cv_cart_item;

        public ViewHolder(View view) {
            super(view);

            ll_price = ((LinearLayout) view.findViewById(R.id.ll_price));
            ll_wallet = ((LinearLayout) view.findViewById(R.id.ll_wallet));
            ll_total = ((LinearLayout) view.findViewById(R.id.ll_total));
            cv_cart_item = ((CardView) view.findViewById(R.id.cv_cart_item));
            tv_orderId = ((TextView) view.findViewById(R.id.tv_orderId));
            tv_date = ((TextView) view.findViewById(R.id.tv_date));
            tv_txnid = ((TextView) view.findViewById(R.id.tv_txnid));
            item_name = ((TextView) view.findViewById(R.id.item_name));
            qty = ((TextView) view.findViewById(R.id.qty));
            price = ((TextView) view.findViewById(R.id.price));
            tv_total = ((TextView) view.findViewById(R.id.tv_total));
            tv_subtotal = ((TextView) view.findViewById(R.id.tv_subtotal));
            tv_paid = ((TextView) view.findViewById(R.id.tv_paid));
            tv_req = ((TextView) view.findViewById(R.id.tv_req));
            tv_req_txt = ((TextView) view.findViewById(R.id.tv_req_txt));
            tv_misplaced = ((TextView) view.findViewById(R.id.tv_misplaced));
            iv_prdt_img = ((ImageView) view.findViewById(R.id.iv_prdt_img));
        }
    }

    /**
     * The one listener for every request in this adapter; the handler is picked by CALL_API when
     * the reply arrives, and pos is the row position given when the request was sent.
     */
    private ServiceListener listener = new ServiceListener() {
        @Override
        public void onServiceResponse(String response, int pos) {
            switch (CALL_API) {
                case GET_REFUND_REASONS:
                    getRefundResponse(response, pos);
                    break;
                case REQUEST_REFUND:
                    refundResponse(response, pos);
                    break;
                case UPDATE_EMAIL:
                    updateResponse(response, pos);
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // All three requests share this one error handler. A failed email update closes the
            // email dialog, as its response does.
            if (CALL_API == UPDATE_EMAIL)
                dialog.dismiss();
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    /**
     * Closes the email dialog first, so it closes on any reply, even one that fails to parse. On
     * success the email is stored, so later refund taps skip the dialog, and the reasons are
     * fetched for the same row.
     */
    private void updateResponse(String response, int positon) {
        try {
            dialog.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            Log.d("******* LOGIN ******", response);

            // A reply without a status or message key throws JSONException, which the catch
            // reports with the generic error alert.
            if (jsonObject != null && jsonObject.getString("status").equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                PreferenceHelper.putToPreference(context, "email", email);
                getRefundReasons(positon);
            } else {
                String message = jsonObject.getString(ServiceConstants.MESSAGE);
                Utils.showAlert(context, "Error", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    }

    /**
     * On success, marks row pos as requested with the server's token so a rebind shows the token
     * instead of the button, then shows the server message; clicking that alert restarts the
     * screen.
     */
    private void refundResponse(String response, int pos) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("******* LOGIN ******", response);

            if (jsonObject != null && jsonObject.getString("status").equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                String token = jsonObject.getString("token");
                orderList.get(pos).setRefund_status("requested");
                orderList.get(pos).setRefund_token(token);
                String message = jsonObject.getString(ServiceConstants.MESSAGE);
                Utils.showAlert(context, "Success", message, dialogListener);
                // Rebinds every row so the updated one shows its refund text.
                notifyDataSetChanged();
            } else {
                String message = jsonObject.getString(ServiceConstants.MESSAGE);
                Utils.showAlert(context, "Error", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    }

    /**
     * Runs when the success alert is clicked: finishes this screen and opens a new
     * PaidDetailActivity for the same order, with "param1" set to "list".
     */
    private DialogListener dialogListener = new DialogListener() {
        @Override
        public void onClicked() {
            activity.finish();
            Intent intent = new Intent(activity, PaidDetailActivity.class);
            // Rebuilds the screen from the order id of the header row, row 0.
            intent.putExtra("param", String.valueOf(orderList.get(0).getOrder_id()));
            intent.putExtra("param1", "list");
            activity.startActivity(intent);
        }
    };

    /**
     * Replaces both reason lists with the server's data array, each element parsed by Gson into a
     * RefundReason. The dialog opens only on success with at least one reason; an empty array
     * shows nothing. pos is passed on so the chosen reason refers to the same row.
     */
    private void getRefundResponse(String response, int pos) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("******* LOGIN ******", response);
            refundList = new ArrayList<>();
            reasonList = new ArrayList<>();
            if (jsonObject != null && jsonObject.getString("status").equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        RefundReason datum = new Gson().fromJson(jsonArray.get(i).toString(), RefundReason.class);
                        refundList.add(datum);
                        reasonList.add(datum.getReason());
                    }
                    showReasonAlert(mView, pos);
                }
            } else {
                String message = jsonObject.getString(ServiceConstants.MESSAGE);
                Utils.showAlert(context, "Error", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    }

    /**
     * Shows the reasons as a list built from reasonList; the tapped index picks the matching entry
     * of refundList. The entry named "other", compared ignoring case, opens a free-text dialog;
     * any other sends the refund request with that reason's id and the row's order item id.
     */
    private void showReasonAlert(View view, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = layoutInflater.inflate(R.layout.layout_dialog_refund, null);
        builder.setView(alertLayout);
        // Replaces the email dialog in the shared field; on the email path updateResponse has
        // already closed it before the reasons were fetched.
        dialog = builder.create();

        ListView mList = (ListView) alertLayout.findViewById(R.id.list_item);
        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.adapter_reason, reasonList);
        mList.setAdapter(adapter);
        dialog.setCancelable(true);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // Closed before either branch, so a failed network check or the free-text dialog
                // leaves this list closed.
                dialog.dismiss();
                if (refundList.get(position).getReason().toLowerCase().equalsIgnoreCase("other")) {
                    showOtherReasonAlert(v, pos, refundList.get(position).getId());
                } else {
                    if (Utils.isNetworkAvailable(activity)) {

                        String reason_id = refundList.get(position).getId();
                        String order_item_id = orderList.get(pos).getOrder_item_id();
                        RefundReason datum = new RefundReason();
                        datum.setReason_id(reason_id);
                        datum.setOrder_item_id(order_item_id);

                        // Set before sending so the shared listener routes the reply to
                        // refundResponse.
                        CALL_API = REQUEST_REFUND;
                        ServiceUtils.funcJsonObjectRequestPOSTPos(context, ServiceConstants.REQUEST_REFUND_FD, listener, JsonUtils.getJsonString(datum), pos);
                    } else {
                        Utils.showAlert(context, "Error", "Please check your internet connectivity!");
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks for a written reason; the request carries the trimmed text, the id of the "other"
     * reason and the order item id of row pos. The dialog is kept in dialog2, apart from the
     * shared dialog field.
     */
    private void showOtherReasonAlert(View v, final int pos, final String reason_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = layoutInflater.inflate(R.layout.layout_dialog_reason, null);
        builder.setView(alertLayout);
        dialog2 = builder.create();

        LinearLayout ll_edt = (LinearLayout) alertLayout.findViewById(R.id.ll_edt);
        final EditText edt_reason = (EditText) alertLayout.findViewById(R.id.edt_reason);
        final TextView mTVW_CANCEL = (TextView) alertLayout.findViewById(R.id.tv_dialog_cancel);
        final TextView mTVW_OK = (TextView) alertLayout.findViewById(R.id.tv_dialog_ok);

        dialog2.setCancelable(true);
        // Opens the keyboard on the reason field as the dialog is built; tapping the field's
        // container opens it again.
        Utils.showKeyboard(activity, edt_reason);
        ll_edt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showKeyboard(activity, edt_reason);
                    }
                });
        edt_reason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled for any non-empty text. Setting its click listener made it
                // clickable, so its handler ignores a tap while the trimmed text is empty.
                if (!TextUtils.isEmpty(s.toString())) {
                    mTVW_OK.setClickable(true);
                    mTVW_OK.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    mTVW_OK.setClickable(false);
                    mTVW_OK.setTextColor(context.getResources().getColor(R.color.grey_300));
                }
            }
        });
        mTVW_OK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        // Example: three spaces are non-empty, so the watcher enables OK, but
                        // trimming leaves nothing and the tap is ignored here.
                        if (TextUtils.isEmpty(edt_reason.getText().toString().trim()))
                            return;
                        //Close the Dialog
                        Utils.hideSoftKeyboard(activity, vw);
                        dialog2.dismiss();

                        if (Utils.isNetworkAvailable(activity)) {

                            String reason = edt_reason.getText().toString().trim();
                            // The row's order item id ties the refund to this product line, not
                            // the whole order.
                            String order_item_id = orderList.get(pos).getOrder_item_id();
                            RefundReason datum = new RefundReason();
                            datum.setReason(reason);
                            datum.setReason_id(reason_id);
                            datum.setOrder_item_id(order_item_id);

                            CALL_API = REQUEST_REFUND;
                            ServiceUtils.funcJsonObjectRequestPOSTPos(context, ServiceConstants.REQUEST_REFUND_FD, listener, JsonUtils.getJsonString(datum), pos);
                        } else {
                            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
                        }
                    }
                });

        mTVW_CANCEL.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Close the Dialog
                        Utils.hideSoftKeyboard(activity, v);
                        // Closes only this dialog; the reason list was already dismissed when
                        // "other" was chosen, so nothing is sent.
                        dialog2.dismiss();
                    }
                });
        dialog2.show();
    }
}
