package com.rb.notifykeeper.adapters;

import android.content.Intent;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.services.DBService;

/**
 * Runs after the reply is stored. It restores the send button, clears the text and marks the
 * notification read with task 1. It then rebinds the row at its bind-time position so the new
 * message shows.
 */
class ReplyDbChangeListener implements DBHelper.OnDBChangeListener {
    final ReplyEditorActionListener editorListener;

    ReplyDbChangeListener(ReplyEditorActionListener editorListener) {
        this.editorListener = editorListener;
    }

    @Override
    public boolean onChanged() {
        editorListener.buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
        editorListener.buttonListener.holder.sendProgress.setVisibility(View.GONE);
        editorListener.buttonListener.holder.replyEditText.setText("");
        Intent setRead = new Intent(editorListener.buttonListener.adapter.activity, DBService.class).
                putExtra("notifiID", editorListener.buttonListener.notifi.getNotifiID()).
                putExtra("read", true).
                putExtra("task", 1);
        editorListener.buttonListener.adapter.activity.startService(setRead);
        editorListener.buttonListener.adapter.notifyItemChanged(editorListener.buttonListener.position);
        return true;
    }
}
