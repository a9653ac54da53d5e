/*
 * Shows support requests with their type, an id padded to six digits, a reformatted creation date
 * and a coloured status label. onBindViewHolder reads each Support row and passes the normalised
 * status to setStatus, which maps the numeric codes to text and colour.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.Utils;
import com.dalvania.model.Support;

import java.util.ArrayList;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.ViewHolder> {

    private int CALL_API = 0;
    private final int ADDWISH = 1;
    private final int DELETEWISH = 2;

    private Activity activity;
    private ArrayList<Support> supportList;
    private Context context;

    public SupportAdapter(Activity activity,
                          ArrayList<Support> supportList,
                          Context context) {

        this.activity = activity;
        this.supportList = supportList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_support, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Rows are read by position from the list reference kept at construction, so later changes
        // to that list appear once the RecyclerView is notified.
        final Support model = supportList.get(position);

        // The id is text, and Integer.valueOf throws on non-numeric input. It is shown
        // zero-padded, so 42 becomes "#000042".
        int id = Integer.valueOf(model.getId());
        String type = model.getType();
        String status = model.getStatus();
        String created_at = model.getCreated_at();

        holder.tv_orderId.setText("Type: "+type);
        holder.tv_price.setText("#"+ String.format("%06d", id));
        // Passes the stored timestamp pattern and the display pattern to Utils.parseDate.
        holder.tv_date.setText(Utils.parseDate(created_at, "yyyy-MM-dd'T'HH:mm:ss", "EEEE, MMM dd"));

        // Lowercased and trimmed first, so " 3 " matches code 3; a null status throws here.
        setStatus(holder.tv_status, status.toString().toLowerCase().trim());
    }

    /**
     * Codes 2, 3 and 4 map to Received, Pending and Resolved. Any other value, including an empty
     * string, shows Closed in red.
     */
    private void setStatus(TextView textView, String status) {
        if (status.equalsIgnoreCase("2")){
            textView.setText("Received");
            textView.setTextColor(activity.getResources().getColor(R.color.green_500));
        } else if (status.equalsIgnoreCase("3")){
            textView.setText("Pending");
            textView.setTextColor(activity.getResources().getColor(R.color.orange_500));
        } else if (status.equalsIgnoreCase("4")){
            textView.setText("Resolved");
            textView.setTextColor(activity.getResources().getColor(R.color.yellow_500));
        } else {
            textView.setText("Closed");
            textView.setTextColor(activity.getResources().getColor(R.color.red_500));
        }

    }


    @Override
    public int getItemCount() {
        return supportList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_orderId;
        private final TextView tv_date;
        private final TextView tv_price;
        private final TextView tv_status;


        public ViewHolder(View itemView) {
            super(itemView);

           tv_orderId = (TextView) itemView.findViewById(R.id.tv_orderId);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }

}
