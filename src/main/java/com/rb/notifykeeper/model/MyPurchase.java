/*
 * Read-only record of a purchase: order id, package, product id, time, state, token and whether it
 * is acknowledged. No field is assigned anywhere in this class, so the values are filled in from
 * outside it.
 */
package com.rb.notifykeeper.model;

public class MyPurchase {
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String purchaseToken;
    private boolean acknowledged;

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
