/*
 * Sends an inline reply when the keyboard's send action fires on a non-empty reply field. The
 * typed text goes into a Bundle under every RemoteInput's result key, is attached with
 * RemoteInput.addResultsToIntent, and the action's PendingIntent is fired with that intent. After
 * a successful send the reply is stored through DBHelper.addReply with a ReplyDbChangeListener
 * that restores the row. While the send is in flight the button is hidden and a progress bar
 * shown; on CanceledException they are restored and nothing is stored.
 */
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
 * Sends the reply when the editor action code is IME_ACTION_SEND, for NotifyAdapter's
 * ActionClickListener or SummaryAdapter's ActionButtonClickListener.
 */
class ReplyEditorActionListener implements TextView.OnEditorActionListener {
    /**
     * Each constructor sets one of these two fields and leaves the other null; which one is set
     * chooses between the NotifyAdapter and SummaryAdapter paths.
     */
    final ActionClickListener actionClickListener;
    final ActionButtonClickListener buttonListener;

    ReplyEditorActionListener(ActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
        this.buttonListener = null;
    }

    ReplyEditorActionListener(ActionButtonClickListener buttonListener) {
        this.actionClickListener = null;
        this.buttonListener = buttonListener;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The SummaryAdapter path is checked first; with buttonListener null the NotifyAdapter
        // path below is taken.
        if (actionId == EditorInfo.IME_ACTION_SEND && buttonListener != null) {
            // SummaryAdapter's row: the same steps with its holder and activity.
            if (buttonListener.holder.replyEditText.getText().length() > 0) {
                buttonListener.holder.sendButton.setVisibility(View.GONE);
                buttonListener.holder.sendProgress.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                RemoteInput[] inputs = buttonListener.actions[buttonListener.actionIndex].getRemoteInputs();
                // Every remote input receives the same full text, so two inputs both get the whole
                // reply.
                for (RemoteInput remoteInput : inputs)
                    bundle.putCharSequence(remoteInput.getResultKey(), buttonListener.holder.replyEditText.getText());
                RemoteInput.addResultsToIntent(inputs, intent, bundle);
                try {
                    // The fill-in intent carries the results to the receiving app; the request
                    // code is 0.
                    buttonListener.actions[buttonListener.actionIndex].actionIntent.send(buttonListener.adapter.activity, 0, intent);
                    // The reply is stored only after send returns without throwing.
                    DBHelper.addReply(buttonListener.notifi.getNotifiID(), String.valueOf(buttonListener.holder.replyEditText.getText()), new ReplyDbChangeListener(this));
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    buttonListener.holder.sendProgress.setVisibility(View.GONE);
                    buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // Same steps for a NotifyAdapter card, using its holder, context and action index.
            if (actionClickListener.holder.sendEdit.getText().length() > 0) {
                actionClickListener.holder.sendButton.setVisibility(View.GONE);
                actionClickListener.holder.sendProgress.setVisibility(View.VISIBLE);
                Intent reply = new Intent();
                Bundle bundle = new Bundle();
                RemoteInput[] remoteInputs = actionClickListener.actions[actionClickListener.actionIndex].getRemoteInputs();
                for (RemoteInput remoteInput : remoteInputs) {
                    bundle.putCharSequence(remoteInput.getResultKey(), actionClickListener.holder.sendEdit.getText());
                }
                RemoteInput.addResultsToIntent(remoteInputs, reply, bundle);
                try {
                    actionClickListener.actions[actionClickListener.actionIndex].actionIntent.send(actionClickListener.context, 0, reply);
                    DBHelper.addReply(actionClickListener.notifi.getNotifiID(), String.valueOf(actionClickListener.holder.sendEdit.getText()), new ReplyDbChangeListener(this));
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    actionClickListener.holder.sendProgress.setVisibility(View.GONE);
                    actionClickListener.holder.sendButton.setVisibility(View.VISIBLE);
                }
            }
            // Any action code other than IME_ACTION_SEND is left to default handling.
            return true;

        }
        return false;
    }
}
