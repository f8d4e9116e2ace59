// Stand-in for the billing library's client (com.android.billingclient:billing is not served).
// It answers unpaid: nothing is owned and every purchase flow ends in USER_CANCELED, unless a
// test's own call to grantPurchase makes a product owned. Product details come from
// billing-catalog.properties in stubs/resources.
package com.android.billingclient.api;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ERROR = 6;

    private static final Set<String> owned = new LinkedHashSet<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: makes the product owned from now on. */
    public static void grantPurchase(String sku) {
        owned.add(sku);
    }

    /** For tests only: nothing is owned any more. */
    public static void revokeAll() {
        owned.clear();
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // The real client binds to the Play billing service and reports setup later, on its own.
        // This stub reports OK synchronously, inside startConnection, without connecting to
        // anything.
        stateListener.onBillingSetupFinished(OK);
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The real flow shows the Play purchase screen and reports to the listener afterwards.
        // Here the listener is called before launchBillingFlow even returns.
        listener.onPurchasesUpdated(USER_CANCELED, null);
        return USER_CANCELED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Properties catalog = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalog.properties")) {
            catalog.load(in);
        } catch (IOException | NullPointerException e) {
            responseListener.onSkuDetailsResponse(ERROR, null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String price = catalog.getProperty(sku);
            if (price != null) {
                details.add(new SkuDetails(sku, price));
            }
        }
        responseListener.onSkuDetailsResponse(OK, details);
    }
}
