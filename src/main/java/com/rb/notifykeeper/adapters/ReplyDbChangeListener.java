/*
 * Completion callback given to DBHelper.addReply when a reply is sent from the keyboard's send
 * action. It shows the send button again, hides the progress bar, clears the reply field, asks
 * DBService to mark the notification read with SET_NOTIFI_IS_READ_CODE, and refreshes the row. The
 * SummaryAdapter path returns true and the NotifyAdapter path returns false.
 */
package com.rb.notifykeeper.adapters;

import android.content.Intent;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.services.DBService;

/**
 * Runs once a reply typed in the editor has been stored, for NotifyAdapter's or SummaryAdapter's
 * row.
 */
class ReplyDbChangeListener implements DBHelper.OnDBChangeListener{
    /**
     * Each of its constructors leaves one of its two listener fields null, and that choice selects
     * the branch below.
     */
    final ReplyEditorActionListener editorActionListener;

    ReplyDbChangeListener(ReplyEditorActionListener editorActionListener) {
        this.editorActionListener = editorActionListener;
    }

    @Override
    public boolean onChanged() {
        ActionButtonClickListener buttonListener = editorActionListener.buttonListener;
        // A non-null buttonListener means the editor listener was built for SummaryAdapter;
        // otherwise actionClickListener is used.
        if (buttonListener != null) {
            // SummaryAdapter's row: the same steps on its holder.
            buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
            buttonListener.holder.sendProgress.setVisibility(View.GONE);
            buttonListener.holder.replyEditText.setText("");
            Intent setRead = new Intent(buttonListener.adapter.activity, DBService.class).
                    putExtra("notifiID", buttonListener.notifi.getNotifiID()).
                    putExtra("read", true).
                    putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
            buttonListener.adapter.activity.startService(setRead);
            buttonListener.adapter.notifyItemChanged(buttonListener.position);
            return true;
        }
        editorActionListener.actionClickListener.holder.sendButton.setVisibility(View.VISIBLE);
        editorActionListener.actionClickListener.holder.sendProgress.setVisibility(View.GONE);
        // The field is cleared only here, after the reply is stored, so a failed send keeps the
        // typed text.
        editorActionListener.actionClickListener.holder.sendEdit.setText("");
        Intent dbServiceIntent = new Intent(editorActionListener.actionClickListener.context, DBService.class)
                .putExtra("notifiID", editorActionListener.actionClickListener.notifi.getNotifiID())
                .putExtra("read", true)
                .putExtra("task", DBService.SET_NOTIFI_IS_READ_CODE);
        editorActionListener.actionClickListener.context.startService(dbServiceIntent);
        // Rebinding the row reloads its messages from DBHelper, so the stored reply appears in the
        // card's list.
        editorActionListener.actionClickListener.notifyAdapter.notifyItemChanged(editorActionListener.actionClickListener.position);
        return false;
    }
}
