/*
 * Handles a tap on one action button in a summary card. If the action has remote inputs, the tap
 * shows or hides the reply box and keyboard, then attaches ReplyEditorActionListener and
 * SendClickListener, which read this listener's fields. If the action has no remote inputs, the
 * tap asks DBService to mark the notification read when it is unread, fires the action's
 * PendingIntent, and rebuilds the card's buttons through SummaryAdapter.bindActions. Below API 20
 * (KitKat Watch) it only shows a "not available" snackbar.
 */
package com.rb.notifykeeper.adapters;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.snackbar.Snackbar;
import com.rb.notifykeeper.R;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.AppPackage;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.services.DBService;

class ActionButtonClickListener implements View.OnClickListener {
    /**
     * These fields are captured when the buttons are bound, so the reply and send listeners reach
     * the action, card views and stored record through this object instead of holding their own
     * copies.
     */
    final Notification.Action[] actions;
    final SummaryAdapter.SummaryViewHolder holder;
    final Notifi notifi;
    final int actionIndex, position, sbnId;
    final AppPackage appPackage;
    final SummaryAdapter adapter;
    final Context context;

    ActionButtonClickListener(SummaryAdapter adapter, Notification.Action[] actions, int actionIndex, SummaryAdapter.SummaryViewHolder holder, Notifi notifi, int position, Context context, int sbnId, AppPackage appPackage) {
        this.adapter = adapter;
        this.actions = actions;
        this.actionIndex = actionIndex;
        this.holder = holder;
        this.notifi = notifi;
        this.position = position;
        this.context = context;
        this.sbnId = sbnId;
        this.appPackage = appPackage;
    }

    @Override
    public void onClick(View view) {
        try {
            // Notification.Action.getRemoteInputs exists from API 20, so older devices get the
            // snackbar instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (actions[actionIndex].getRemoteInputs() != null) {
                    // A non-null but empty remote input array falls through: nothing is sent and
                    // no reply listener is attached.
                    if (actions[actionIndex].getRemoteInputs().length != 0) {
                        // Each tap flips the reply box. Hiding it also closes the keyboard, and
                        // showing it focuses the text field and asks for the keyboard implicitly.
                        if (holder.replyContainer.getVisibility() == View.VISIBLE) {
                            holder.replyContainer.setVisibility(View.GONE);
                            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        } else {
                            holder.replyContainer.setVisibility(View.VISIBLE);
                            holder.replyEditText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showSoftInput(holder.replyEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                        // These listeners are set again on every tap, replacing whatever the
                        // shared holder views had before, so they always point at the action
                        // tapped last.
                        holder.replyEditText.setOnEditorActionListener(new ReplyEditorActionListener(this));
                        holder.sendButton.setOnClickListener(new SendClickListener(this));
                    }
                } else { //simple not reply notification
                    // Media notifications use the task code SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE
                    // and all others use SET_NOTIFI_IS_READ_CODE. DBService decides what each task
                    // does.
                    if (!NotificationHelper.isMedia(notifi)) {//not a media notification
                        if (!notifi.isRead()) {
                            Intent setRead = new Intent(adapter.activity, DBService.class).
                                    putExtra("notifiID", notifi.getNotifiID()).
                                    putExtra("read", true).
                                    putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                            adapter.activity.startService(setRead);
                        }
                    } else {
                        if (!notifi.isRead()) {
                            Intent setRead = new Intent(adapter.activity, DBService.class)
                                    .putExtra("notifiID", notifi.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE);
                            adapter.activity.startService(setRead);
                        }
                    }
                    // The read-state request has already been started when this runs. If the
                    // PendingIntent was cancelled, send throws CanceledException, the exception is
                    // caught below, and the rebind is skipped.
                    actions[actionIndex].actionIntent.send();

                    // The rebind reads the actions for sbnId from ActionsHolder again, so the
                    // buttons match whatever is stored after the action ran.
                    adapter.bindActions(context, sbnId, holder, notifi, appPackage, position);
                }
            } else {
                Snackbar.make(adapter.activity.findViewById(android.R.id.content), adapter.activity.getResources().getString(R.string.not_available), Snackbar.LENGTH_SHORT).show();
            }
        } catch (PendingIntent.CanceledException e) { e.printStackTrace(); }

    }
}
