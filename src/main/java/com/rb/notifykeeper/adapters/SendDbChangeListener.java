package com.rb.notifykeeper.adapters;

import android.content.Intent;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.services.DBService;

/**
 * Runs once a reply sent with the button has been stored.
 */
class SendDbChangeListener implements DBHelper.OnDBChangeListener {
    final ReplySendClickListener sendClickListener;

    SendDbChangeListener(ReplySendClickListener sendClickListener) {
        this.sendClickListener = sendClickListener;
    }

    @Override
    public boolean onChanged() {
        // Restores the send controls, clears the field and marks the notification read.
        sendClickListener.actionClickListener.holder.sendButton.setVisibility(View.VISIBLE);
        sendClickListener.actionClickListener.holder.sendProgress.setVisibility(View.GONE);
        sendClickListener.actionClickListener.holder.sendEdit.setText("");
        Intent dbServiceIntent = new Intent(sendClickListener.actionClickListener.context, DBService.class)
                .putExtra("notifiID", sendClickListener.actionClickListener.notifi.getNotifiID())
                .putExtra("read", true)
                .putExtra("task", 1);
        sendClickListener.actionClickListener.context.startService(dbServiceIntent);
        // Redraws the row at the position captured at bind time.
        sendClickListener.actionClickListener.notifyAdapter.notifyItemChanged(sendClickListener.actionClickListener.position);
        return false;
    }
}
