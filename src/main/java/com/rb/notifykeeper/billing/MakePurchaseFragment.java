/*
 * An activity that builds its layout in code: a scroll view around a vertical list. showProducts
 * clears and refills that list every time the cached product list changes, and each buy button
 * sends its product to the ViewModel's purchase flow.
 */
package com.rb.notifykeeper.billing;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.rb.notifykeeper.R;
import com.rb.notifykeeper.billing.localdb.AugmentedSkuDetails;

import java.util.List;

/**
 * The purchase screen: each product the billing service offers, with its description and a buy
 * button showing its price. It lists nothing while the service offers nothing.
 */
public class MakePurchaseFragment extends AppCompatActivity {

    private BillingViewModel billingViewModel;
    private LinearLayout productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.premium);
        ScrollView scrollView = new ScrollView(this);
        productList = new LinearLayout(this);
        productList.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2.0 that is 32 px, and at 1.5 it is 24 px; the cast
        // truncates any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        productList.setPadding(padding, padding, padding, padding);
        scrollView.addView(productList);
        setContentView(scrollView);

        // Scoped to this activity, so the billing connection ends when the activity finishes.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        // The owner is this activity, so updates stop after it is destroyed. Room re-delivers the
        // list after each write to the product table.
        billingViewModel.getInappSkuDetailsListLiveData().observe(this, this::showProducts);
    }

    private void showProducts(List<AugmentedSkuDetails> products) {
        // Clearing first keeps a refresh from adding a second copy of every product.
        productList.removeAllViews();
        // Rows stored with only an id have no type, so they never reach this list, which selects
        // type 'inapp'.
        for (AugmentedSkuDetails product : products) {
            TextView text = new TextView(this);
            text.setText(product.getTitle() + "\n" + product.getDescription());
            productList.addView(text);

            Button buy = new Button(this);
            buy.setText(product.getPrice());
            // Owned products have canPurchase set to false, so their button still shows the price
            // but cannot be tapped.
            buy.setEnabled(product.getCanPurchase());
            buy.setOnClickListener(v -> billingViewModel.makePurchase(this, product));
            productList.addView(buy);
        }
    }
}
