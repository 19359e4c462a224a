/*
 * Sends a NotifyAdapter card's inline reply when its send button is tapped. It takes the same
 * steps as the keyboard send in ReplyEditorActionListener, reading the actions, index, holder,
 * context and notification from the ActionClickListener that created it, and stores the reply with
 * a SendDbChangeListener as the completion callback.
 */
package com.rb.notifykeeper.adapters;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;

class ReplySendClickListener implements View.OnClickListener {
    final ActionClickListener actionClickListener;

    ReplySendClickListener(ActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    @Override
    public void onClick(View view) {
        // An empty field makes the tap do nothing.
        if (actionClickListener.holder.sendEdit.getText().length() > 0) {
            // The button stays hidden until SendDbChangeListener or the catch below shows it
            // again.
            actionClickListener.holder.sendButton.setVisibility(View.GONE);
            actionClickListener.holder.sendProgress.setVisibility(View.VISIBLE);
            Intent reply = new Intent();
            Bundle bundle = new Bundle();
            RemoteInput[] remoteInputs = actionClickListener.actions[actionClickListener.actionIndex].getRemoteInputs();
            // Each remote input receives the same full text under its own result key.
            for (RemoteInput remoteInput : remoteInputs) {
                bundle.putCharSequence(remoteInput.getResultKey(), actionClickListener.holder.sendEdit.getText());
            }
            RemoteInput.addResultsToIntent(remoteInputs, reply, bundle);
            try {
                // The reply is stored only if sending does not throw. On failure the send button
                // comes back, with the text still in the field.
                actionClickListener.actions[actionClickListener.actionIndex].actionIntent.send(actionClickListener.context, 0, reply);
                DBHelper.addReply(actionClickListener.notifi.getNotifiID(), String.valueOf(actionClickListener.holder.sendEdit.getText()), new SendDbChangeListener(this));
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                actionClickListener.holder.sendProgress.setVisibility(View.GONE);
                actionClickListener.holder.sendButton.setVisibility(View.VISIBLE);
            }

        }
    }
}
