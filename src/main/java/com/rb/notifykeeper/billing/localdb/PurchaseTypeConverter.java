/*
 * Converts between PurchaseHistoryRecord and the text column used for cached purchase history, in
 * both directions, and passes null through unchanged.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.room.TypeConverter;

import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONException;

/**
 * Stores a PurchaseHistoryRecord as its signature, a '|' and its original JSON. The same record
 * always gives the same text, so rows can be matched by it.
 */
public class PurchaseTypeConverter {

    @TypeConverter
    public String toString(PurchaseHistoryRecord purchase) {
        if (purchase == null) {
            return null;
        }
        return purchase.getSignature() + "|" + purchase.getOriginalJson();
    }

    @TypeConverter
    public PurchaseHistoryRecord toPurchaseHistoryRecord(String data) {
        if (data == null) {
            return null;
        }
        // Splits at the first '|': the text before it is the signature and the text after it is
        // the JSON, which the constructor takes in the reverse order. JSON that the record cannot
        // parse yields null instead of an exception.
        int separator = data.indexOf('|');
        try {
            return new PurchaseHistoryRecord(data.substring(separator + 1), data.substring(0, separator));
        } catch (JSONException e) {
            return null;
        }
    }
}
