/*
 * Premium prompts for the unpaid app. showBuyPremium builds a dialog whose buy button starts the
 * purchase screen and whose dismiss listener always calls back the caller. getWidgetPage returns a
 * fixed first page.
 */
package com.rb.notifykeeper;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.rb.notifykeeper.billing.MakePurchaseFragment;

/**
 * Premium helper: the buy-premium prompt shown by premium controls of the unpaid app, and the page
 * the notifications widget shows.
 */
public class PHeldler {
    /**
     * Both the dialog and startActivity use this context, so it needs to be one that can show an
     * AlertDialog, such as an activity.
     */
    private final Context context;

    public interface OnBillingChange {
        boolean onChanged();
    }

    public PHeldler(Context context) {
        this.context = context;
    }

    /**
     * Asks the user to buy premium. The positive button opens the purchase screen. However the
     * prompt closes, callback runs once so the caller can put its control back as it was.
     */
    public void showBuyPremium(final OnBillingChange callback) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.premium)
                .setMessage(R.string.premium_feature)
                .setPositiveButton(R.string.buy_premium, (dialog, which) ->
                        context.startActivity(new Intent(context, MakePurchaseFragment.class)))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> callback.onChanged())
                .show();
    }

    /** The notifications widget's page: nothing moves it off the first one. */
    public int getWidgetPage() {
        // Always 0, so a widget using this shows its first page.
        return 0;
    }
}
