/*
 * Handles a tap on one action button of a stored notification's card. An action with remote inputs
 * opens or closes the card's inline reply area and its message list, then wires
 * ReplyEditorActionListener and ReplySendClickListener, which read this listener's fields to send
 * the reply. An action without remote inputs asks DBService to mark the notification read, fires
 * the action's PendingIntent, and rebuilds the card's buttons through
 * NotifyAdapter.createActionButtons. Below KITKAT_WATCH only a "not available" toast is shown.
 */
package com.rb.notifykeeper.adapters;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.helpers.NotificationHelper;
import com.rb.notifykeeper.model.Notifi;
import com.rb.notifykeeper.services.DBService;

import xdroid.toaster.Toaster;

/**
 * Holds everything a reply needs after this tap. The reply listeners read actions, actionIndex,
 * holder, context, notifi, notifyAdapter and position straight from these package-private fields.
 */
class ActionClickListener implements View.OnClickListener  {
    final Notification.Action[] actions;
    final NotifyAdapter notifyAdapter;
    final int sbnId, actionIndex, position;
    final NotifyAdapter.NotifyViewHolder holder;
    final Context context;
    final Notifi notifi;

    ActionClickListener(NotifyAdapter notifyAdapter, Notification.Action[] actions, int actionIndex, NotifyAdapter.NotifyViewHolder holder, Context context, Notifi notifi, int position, int sbnId) {
        this.notifyAdapter = notifyAdapter;
        this.actions = actions;
        this.actionIndex = actionIndex;
        this.holder = holder;
        this.context = context;
        this.notifi = notifi;
        this.position = position;
        this.sbnId = sbnId;
    }

    @Override
    public void onClick(View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // A null remote-input array takes the plain-action branch below. A non-null but
                // empty array matches neither branch, so the tap does nothing.
                if (actions[actionIndex].getRemoteInputs() != null) {
                    if (actions[actionIndex].getRemoteInputs().length != 0) {
                        // The current visibility of the send container decides the direction. A
                        // visible area is collapsed and the keyboard hidden; a hidden one is
                        // opened, focused and the keyboard requested.
                        if (holder.sendContainer.getVisibility() == View.VISIBLE) {
                            holder.showMessagesButton.setText(R.string.show_messages);
                            holder.sendContainer.setVisibility(View.GONE);
                            holder.messagesRecycler.setVisibility(View.GONE);
                            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null)
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        } else {
                            holder.showMessagesButton.setText(R.string.hide_messages);
                            holder.sendContainer.setVisibility(View.VISIBLE);
                            holder.messagesRecycler.setVisibility(View.VISIBLE);
                            holder.sendEdit.requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null)
                                inputMethodManager.showSoftInput(holder.sendEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                        // Both listeners are attached again on every tap and wrap this listener,
                        // so a reply is sent through this button's action index, not another
                        // button's on the same card.
                        holder.sendEdit.setOnEditorActionListener(new ReplyEditorActionListener(this));
                        holder.sendButton.setOnClickListener(new ReplySendClickListener(this));
                    }
                } else {
                    // Media notifications are marked read with
                    // SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE and the rest with
                    // SET_NOTIFI_IS_READ_CODE. Nothing is sent if the notification is already
                    // read.
                    if(!NotificationHelper.isMedia(notifi)) {
                        if (!notifi.isRead()) {
                            Intent dbServiceIntent = new Intent(context, DBService.class)
                                    .putExtra("notifiID", notifi.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
                            context.startService(dbServiceIntent);
                        }
                    }else{
                        if (!notifi.isRead()) {
                            Intent dbServiceIntent = new Intent(context, DBService.class)
                                    .putExtra("notifiID", notifi.getNotifiID())
                                    .putExtra("read", true)
                                    .putExtra("task", DBService.SET_NOTIFI_IS_READ_WITHOUT_REMOVE_CODE);
                            context.startService(dbServiceIntent);
                        }
                    }
                    // The read request is started before the intent fires, so it goes out even if
                    // send throws. If send throws, the button rebuild on the next line is skipped.
                    actions[actionIndex].actionIntent.send();
                    // Reloads the actions held for sbnId and replaces this card's buttons.
                    notifyAdapter.createActionButtons(context, sbnId, holder, notifi, position);
                }
            } else {
                Toaster.toast(R.string.not_available);
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }



}
