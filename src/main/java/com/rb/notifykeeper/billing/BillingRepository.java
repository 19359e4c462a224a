/*
 * Connects to the billing client and copies its answers into the Room cache that the screens
 * observe. startDataSourceConnections builds the client with this class as both the purchase
 * listener and the connection listener. Once setup succeeds, three queries fill the product table,
 * the premium status and the purchase history. Later purchases arrive through onPurchasesUpdated.
 * Every cache write goes through one background executor, so writes run off the main thread and in
 * the order they were submitted. endDataSourceConnections needs startDataSourceConnections to have
 * run first, since the client is null until then.
 */
package com.rb.notifykeeper.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.rb.notifykeeper.activities.MainActivityFragment;
import com.rb.notifykeeper.billing.localdb.AugmentedSkuDetails;
import com.rb.notifykeeper.billing.localdb.LocalBillingDb;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;

import org.json.JSONException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the connection to the billing service and the local billing cache. The service fills the
 * product table, and the owned purchases set the premium status; until the service answers, the
 * status stays unset (not entitled).
 */
public class BillingRepository implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Static and single-threaded, so every repository instance shares one write queue. A status
     * written from the owned list can never be overtaken by a job submitted before it.
     */
    private static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    private final Application application;
    private final LocalBillingDb localCache;
    /**
     * Built in startDataSourceConnections; null before that.
     */
    private BillingClient billingClient;

    public BillingRepository(Application application) {
        this.application = application;
        this.localCache = LocalBillingDb.getInstance(application);
    }

    /**
     * Both products are one-time purchases, so they are queried together with the INAPP type.
     */
    private static List<String> inappSkus() {
        return Arrays.asList(MainActivityFragment.getmSkuIdPremium(), MainActivityFragment.getmSkuIdAds());
    }

    public void startDataSourceConnections() {
        // The billing library requires enablePendingPurchases before build. Pending purchases then
        // reach processPurchases in a non-PURCHASED state and are skipped there.
        billingClient = BillingClient.newBuilder(application)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(this);
    }

    public void endDataSourceConnections() {
        billingClient.endConnection();
    }

    public LiveData<PremiumStatus> getPremiumStatusLiveData() {
        return localCache.premiumStatusDao().getPremiumStatus();
    }

    public LiveData<List<AugmentedSkuDetails>> getInappSkuDetailsListLiveData() {
        return localCache.skuDetailsDao().getInappSkuDetails();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On a failed setup nothing is queried, and the cache keeps whatever it held, including a
        // premium status that is still unset.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(inappSkus()).setType(BillingClient.SkuType.INAPP).build(),
                (result, skuDetailsList) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && skuDetailsList != null) {
                        // Room does not allow writes on the main thread, and the callback may
                        // arrive there, so each write is handed to dbExecutor.
                        dbExecutor.execute(() -> {
                            for (SkuDetails details : skuDetailsList) {
                                localCache.skuDetailsDao().insertOrUpdate(details);
                            }
                        });
                    }
                });
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Passes true because this is the complete list of owned one-time purchases, so a
                // list without premium can clear a stored entitlement.
                processPurchases(purchases, true);
            }
        });
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (result, records) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null) {
                // Each call inserts the history records again as new rows, because the history
                // table's key is generated on insert.
                dbExecutor.execute(() -> localCache.purchaseHistoryDao()
                        .insert(records.toArray(new PurchaseHistoryRecord[0])));
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Passes false because an update lists only the purchases just made, so it can grant
            // premium but never take it away.
            processPurchases(purchases, false);
        }
    }

    /**
     * Marks the purchased products as no longer purchasable and acknowledges them. Premium is
     * entitled when its product is purchased; a complete list of the owned purchases without it
     * takes the entitlement away.
     */
    private void processPurchases(List<Purchase> purchases, boolean allOwned) {
        dbExecutor.execute(() -> {
            boolean premium = false;
            for (Purchase purchase : purchases) {
                // Pending and unspecified purchases neither mark a product as bought nor grant
                // premium until they come back as PURCHASED.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                for (String sku : purchase.getSkus()) {
                    // Setting canPurchase to false disables that product's buy button on the
                    // purchase screen.
                    localCache.skuDetailsDao().insertOrUpdate(sku, false);
                    if (sku.equals(MainActivityFragment.getmSkuIdPremium())) {
                        premium = true;
                    }
                }
                // A purchase still unacknowledged comes back in the next owned-purchases query and
                // is acknowledged again from there; the result here is ignored.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
                    });
                }
            }
            // Examples: an owned list [ads] gives premium false with allOwned true, so false is
            // stored. An update [ads] gives false with allOwned false, so nothing is stored. An
            // update [premium] stores true.
            if (premium || allOwned) {
                localCache.premiumStatusDao().insert(new PremiumStatus(premium));
            }
        });
    }

    public void launchBillingFlow(Activity activity, AugmentedSkuDetails augmentedSkuDetails) {
        try {
            // Rebuilds the library's SkuDetails from the JSON cached with the product. If parsing
            // fails, the error is only printed and the purchase flow does not start.
            SkuDetails skuDetails = new SkuDetails(augmentedSkuDetails.getOriginalJson());
            billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
