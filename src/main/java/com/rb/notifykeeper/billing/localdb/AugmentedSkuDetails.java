/*
 * Room row for one product. The id is the key, canPurchase is set when purchases are processed,
 * and the other fields are the service's product data. originalJson is kept so the library's
 * SkuDetails can be rebuilt when a purchase starts.
 */
package com.rb.notifykeeper.billing.localdb;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One product the billing service offers, with whether it can still be bought.
 */
@Entity
public class AugmentedSkuDetails {
    /**
     * Becomes false once a purchase of this product is seen, and product refreshes keep that
     * value.
     */
    private final boolean canPurchase;
    @PrimaryKey
    @NonNull
    private final String sku;
    /**
     * Either 'inapp' or 'subs'. It is null for a row created from a purchase before the product
     * details arrived, and the type queries leave such rows out.
     */
    private final String type;
    private final String price;
    private final String title;
    private final String description;
    private final String originalJson;

    /**
     * Every field is final and set only here. To change a row, a new object is built and inserted
     * with REPLACE.
     */
    public AugmentedSkuDetails(boolean canPurchase, @NonNull String sku, String type, String price,
                               String title, String description, String originalJson) {
        this.canPurchase = canPurchase;
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
        this.originalJson = originalJson;
    }

    public boolean getCanPurchase() {
        return canPurchase;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
