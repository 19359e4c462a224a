/*
 * Scoped to the screen that asks for it. The constructor starts a billing connection and takes the
 * cache's LiveData once. onCleared ends that connection, so each ViewModel instance owns exactly
 * one connection for its lifetime.
 */
package com.rb.notifykeeper.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.rb.notifykeeper.billing.localdb.AugmentedSkuDetails;
import com.rb.notifykeeper.billing.localdb.PremiumStatus;

import java.util.List;

/**
 * The premium status for the screens and the offered products for the purchase screen. A null
 * status means not entitled.
 */
public class BillingViewModel extends AndroidViewModel {

    private final BillingRepository repository;
    private final LiveData<PremiumStatus> premiumStatusLiveData;
    private final LiveData<List<AugmentedSkuDetails>> inappSkuDetailsListLiveData;

    public BillingViewModel(@NonNull Application application) {
        super(application);
        // A new repository for each ViewModel; the cache behind it is the shared LocalBillingDb
        // instance.
        repository = new BillingRepository(application);
        repository.startDataSourceConnections();
        // Taken once in the constructor, so observers keep the same LiveData across configuration
        // changes.
        premiumStatusLiveData = repository.getPremiumStatusLiveData();
        inappSkuDetailsListLiveData = repository.getInappSkuDetailsListLiveData();
    }

    public LiveData<PremiumStatus> getPremiumStatusLiveData() {
        return premiumStatusLiveData;
    }

    public LiveData<List<AugmentedSkuDetails>> getInappSkuDetailsListLiveData() {
        return inappSkuDetailsListLiveData;
    }

    public void makePurchase(Activity activity, AugmentedSkuDetails augmentedSkuDetails) {
        repository.launchBillingFlow(activity, augmentedSkuDetails);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Closes the client this ViewModel's repository opened, once its owner is finished for
        // good.
        repository.endDataSourceConnections();
    }
}
