/*
 * Lists notifications in a RecyclerView, one layout per row, showing each notification's text and
 * its timestamp changed into a more readable date format.
 */
package com.dalvania.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.Utils;
import com.dalvania.model.Notification;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private ArrayList<Notification> notificationList;
    private Activity activity;
    /**
     * Overwritten on every bind, so it holds only the last bound notification.
     */
    private Notification notification;
    private Context context;
    private AlertDialog dialog;

    // View lookup cache
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView notify_date;
        private final TextView notify_text;

        public ViewHolder(View view) {
            super(view);
            notify_date = view.findViewById(R.id.notify_date);
            notify_text = view.findViewById(R.id.notify_text);
        }
    }

    // Pass in the notification list into the constructor
    public NotificationAdapter(Activity activity, Context context, ArrayList<Notification> notificationList) {
        this.activity = activity;
        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notification, parent, false);
        return new ViewHolder(view);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        notification = notificationList.get(position);
        String notificationDate = notification.getNotificationDate();
        String notification_text = notification.getNotificationText();

        holder.notify_text.setText(notification_text);
        // Changes a yyyy-MM-dd HH:mm:ss timestamp into day, full month name and year, followed by
        // 12-hour time with AM or PM.
        holder.notify_date.setText(Utils.parseDate(notificationDate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, hh:mm a"));

    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

}
