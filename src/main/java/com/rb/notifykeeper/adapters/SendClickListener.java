/*
 * Delivers the reply typed in a summary card to the posting app through the action's
 * PendingIntent, using the action and views held by the ActionButtonClickListener that created
 * this listener.
 */
package com.rb.notifykeeper.adapters;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;

/**
 * Sends the typed reply when the send button is tapped. Empty text is ignored. The button is
 * swapped for a progress bar until SendDbChangeListener runs or the send fails.
 */
class SendClickListener implements View.OnClickListener {
    final ActionButtonClickListener buttonListener;

    SendClickListener(ActionButtonClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void onClick(View v) {
        if (buttonListener.holder.replyEditText.getText().length() > 0) {
            buttonListener.holder.sendButton.setVisibility(View.GONE);
            buttonListener.holder.sendProgress.setVisibility(View.VISIBLE);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            RemoteInput[] inputs = buttonListener.actions[buttonListener.actionIndex].getRemoteInputs();
            // Every remote input of the action receives the same typed text under its own result
            // key. addResultsToIntent then packs the bundle into the empty fill-in intent.
            for (RemoteInput remoteInput : inputs)
                bundle.putCharSequence(remoteInput.getResultKey(), buttonListener.holder.replyEditText.getText());
            RemoteInput.addResultsToIntent(inputs, intent, bundle);
            try {
                // The fill-in intent is merged into the action's PendingIntent when it is sent.
                // The reply is saved through DBHelper.addReply only after send returns without an
                // exception.
                buttonListener.actions[buttonListener.actionIndex].actionIntent.send(buttonListener.adapter.activity, 0, intent);
                DBHelper.addReply(buttonListener.notifi.getNotifiID(), String.valueOf(buttonListener.holder.replyEditText.getText()), new SendDbChangeListener(this));
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                buttonListener.holder.sendProgress.setVisibility(View.GONE);
                buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
            }
        }

    }
}
