package com.rb.notifykeeper.adapters;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.rb.notifykeeper.database.DBHelper;

/**
 * Sends the typed reply when the keyboard's Send action is used, with the same steps as
 * SendClickListener.
 */
class ReplyEditorActionListener implements TextView.OnEditorActionListener {
    final ActionButtonClickListener buttonListener;

    ReplyEditorActionListener(ActionButtonClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Send is consumed even when the text is empty. Other editor actions return false so
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (buttonListener.holder.replyEditText.getText().length() > 0) {
                buttonListener.holder.sendButton.setVisibility(View.GONE);
                buttonListener.holder.sendProgress.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                RemoteInput[] inputs = buttonListener.actions[buttonListener.actionIndex].getRemoteInputs();
                // The same text is stored under every remote input's result key.
                for (RemoteInput remoteInput : inputs)
                    bundle.putCharSequence(remoteInput.getResultKey(), buttonListener.holder.replyEditText.getText());
                RemoteInput.addResultsToIntent(inputs, intent, bundle);
                try {
                    // The reply is written to the database only when send did not throw.
                    // ReplyDbChangeListener runs once that write is done.
                    buttonListener.actions[buttonListener.actionIndex].actionIntent.send(buttonListener.adapter.activity, 0, intent);
                    DBHelper.addReply(buttonListener.notifi.getNotifiID(), String.valueOf(buttonListener.holder.replyEditText.getText()), new ReplyDbChangeListener(this));
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }
}
