/*
 * Completion callback given to DBHelper.addReply when a reply is sent with the send button. It
 * shows the send button again, hides the progress bar, clears the reply field, asks DBService to
 * mark the notification read with SET_NOTIFI_IS_READ_CODE, and refreshes the row. The
 * SummaryAdapter path returns true and the NotifyAdapter path returns false.
 */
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
    /**
     * Each constructor sets one of these two fields and leaves the other null, which picks the
     * branch in onChanged.
     */
    final ReplySendClickListener replySendClickListener;
    final SendClickListener sendClickListener;

    SendDbChangeListener(ReplySendClickListener replySendClickListener) {
        this.replySendClickListener = replySendClickListener;
        this.sendClickListener = null;
    }

    SendDbChangeListener(SendClickListener sendClickListener) {
        this.replySendClickListener = null;
        this.sendClickListener = sendClickListener;
    }

    @Override
    public boolean onChanged() {
        // A non-null sendClickListener means a SummaryAdapter row; otherwise the NotifyAdapter
        // card behind replySendClickListener is updated.
        if (sendClickListener != null) {
            // SummaryAdapter's row: the same steps on its holder.
            sendClickListener.buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
            sendClickListener.buttonListener.holder.sendProgress.setVisibility(View.GONE);
            sendClickListener.buttonListener.holder.replyEditText.setText("");
            Intent setRead = new Intent(sendClickListener.buttonListener.adapter.activity, DBService.class).
                    putExtra("notifiID", sendClickListener.buttonListener.notifi.getNotifiID()).
                    putExtra("read", true).
                    putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
            sendClickListener.buttonListener.adapter.activity.startService(setRead);
            sendClickListener.buttonListener.adapter.notifyItemChanged(sendClickListener.buttonListener.position);
            return true;
        }
        replySendClickListener.actionClickListener.holder.sendButton.setVisibility(View.VISIBLE);
        replySendClickListener.actionClickListener.holder.sendProgress.setVisibility(View.GONE);
        // Cleared only after the reply is stored, so a send that throws keeps the typed text.
        replySendClickListener.actionClickListener.holder.sendEdit.setText("");
        // This path always uses SET_NOTIFI_IS_READ_CODE, even for media notifications, which
        // ActionClickListener marks with the without-remove code.
        Intent dbServiceIntent = new Intent(replySendClickListener.actionClickListener.context, DBService.class)
                .putExtra("notifiID", replySendClickListener.actionClickListener.notifi.getNotifiID())
                .putExtra("read", true)
                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
        replySendClickListener.actionClickListener.context.startService(dbServiceIntent);
        // Rebinding the row reloads its messages, so the stored reply appears in the card's list.
        replySendClickListener.actionClickListener.notifyAdapter.notifyItemChanged(replySendClickListener.actionClickListener.position);
        return false;
    }
}
