package com.rb.notifykeeper.adapters;

import android.content.Intent;
import android.view.View;

import com.rb.notifykeeper.database.DBHelper;
import com.rb.notifykeeper.services.DBService;

/**
 * Runs after a reply sent from the button is stored. It restores the button, clears the text,
 * marks the notification read with task 1 and rebinds the row at its bind-time position.
 */
class SendDbChangeListener implements DBHelper.OnDBChangeListener {
    final SendClickListener clickListener;

    SendDbChangeListener(SendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onChanged() {
        clickListener.buttonListener.holder.sendButton.setVisibility(View.VISIBLE);
        clickListener.buttonListener.holder.sendProgress.setVisibility(View.GONE);
        clickListener.buttonListener.holder.replyEditText.setText("");
        Intent setRead = new Intent(clickListener.buttonListener.adapter.activity, DBService.class).
                putExtra("notifiID", clickListener.buttonListener.notifi.getNotifiID()).
                putExtra("read", true).
                putExtra("task", 1);
        clickListener.buttonListener.adapter.activity.startService(setRead);
        clickListener.buttonListener.adapter.notifyItemChanged(clickListener.buttonListener.position);
        return true;
    }
}
