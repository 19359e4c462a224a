package com.rb.notifykeeper.adapters;

import android.content.Intent;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.services.DBService;

/**
 * Runs once a reply sent with the button has been stored, from NotifyAdapter (ReplySendClickListener)
 * or SummaryAdapter (SendClickListener).
 */
class SendDbChangeListener implements DBHelper.OnDBChangeListener {
    final ReplySendClickListener sendClickListener;
    final SendClickListener clickListener;

    SendDbChangeListener(ReplySendClickListener sendClickListener) {
        this.sendClickListener = sendClickListener;
        this.clickListener = null;
    }

    SendDbChangeListener(SendClickListener clickListener) {
        this.sendClickListener = null;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onChanged() {
        if (clickListener != null) {
            // SummaryAdapter's row: the same steps on its holder.
            clickListener.buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
            clickListener.buttonListener.holder.sendProgress.setVisibility(View.GONE);
            clickListener.buttonListener.holder.replyEditText.setText("");
            Intent setRead = new Intent(clickListener.buttonListener.adapter.activity, DBService.class).
                    putExtra("notifiID", clickListener.buttonListener.notifi.getNotifiID()).
                    putExtra("read", true).
                    putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
            clickListener.buttonListener.adapter.activity.startService(setRead);
            clickListener.buttonListener.adapter.notifyItemChanged(clickListener.buttonListener.position);
            return true;
        }
        // Restores the send controls, clears the field and marks the notification read.
        sendClickListener.actionClickListener.holder.sendButton.setVisibility(View.VISIBLE);
        sendClickListener.actionClickListener.holder.sendProgress.setVisibility(View.GONE);
        sendClickListener.actionClickListener.holder.sendEdit.setText("");
        Intent dbServiceIntent = new Intent(sendClickListener.actionClickListener.context, DBService.class)
                .putExtra("notifiID", sendClickListener.actionClickListener.notifi.getNotifiID())
                .putExtra("read", true)
                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
        sendClickListener.actionClickListener.context.startService(dbServiceIntent);
        // Redraws the row at the position captured at bind time.
        sendClickListener.actionClickListener.notifyAdapter.notifyItemChanged(sendClickListener.actionClickListener.position);
        return false;
    }
}
