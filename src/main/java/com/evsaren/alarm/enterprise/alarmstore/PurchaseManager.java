/*
 * Keeps one shared billing client and an in-memory map of owned in-app purchases keyed by SKU, and
 * answers whether a product or a content id has been bought. init must run first: it connects,
 * loads existing purchases, asks AlarmHelper to refresh enabled voices and then fetches store
 * details for every catalogue product. New purchases arrive through onPurchasesUpdated, which
 * stores them, refreshes voices and notifies registered listeners. restorePurchases reloads the
 * owned list on demand.
 */
package com.evsaren.alarm.enterprise.alarmstore;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener {
    public interface PurchaseListener {
        void onPurchaseResult(int responseCode);
    }

    /**
     * Created eagerly, so getInstance never returns null, but billingClient stays null until init
     * runs.
     */
    private static PurchaseManager instance = new PurchaseManager();
    private BillingClient billingClient;
    private HashMap<String, Purchase> purchasesByProductId = new HashMap<>();
    private List<SkuDetails> skuDetails = new ArrayList<>();
    private List<PurchaseListener> listeners = new ArrayList<>();

    public static PurchaseManager getInstance() {
        return instance;
    }

    public static void init(Activity activity)
    {
        // The instance itself is registered as the purchases listener, so every billing flow
        // result reaches onPurchasesUpdated.
        getInstance().billingClient = BillingClient.newBuilder(activity)
                .setListener(getInstance())
                .build();

        getInstance().billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // 0 is the success code; on any other code nothing is loaded and SKU details are
                // not requested.
                if (billingResponseCode == 0)
                {
                    Purchase.PurchasesResult purchasesResult = getInstance().billingClient.queryPurchases("inapp");
                    if (purchasesResult != null && purchasesResult.getPurchasesList() != null)
                    {
                        Log.i("PurchaseManager", "PurchaseResult:" + purchasesResult.getResponseCode());
                        for (Purchase purchase : purchasesResult.getPurchasesList())
                            getInstance().storePurchase(purchase);
                    }
                    AlarmHelper.refreshEnabledVoices();
                    PurchaseManager.querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void storePurchase(Purchase purchase)
    {
        // Keyed by SKU, so a second purchase of the same SKU replaces the first; entries are only
        // ever added.
        this.purchasesByProductId.put(purchase.getSku(), purchase);
    }

    public static void addListener(PurchaseListener listener) {
        // contains uses equals, so an equal listener is never registered twice.
        if (getInstance().listeners.contains(listener))
            return;
        getInstance().listeners.add(listener);
    }

    public static void launchPurchase(String productId, Activity activity) {
        BillingFlowParams sku = BillingFlowParams.newBuilder().setSku(productId).setType("inapp").build();
        // Needs init first; the outcome comes back later through onPurchasesUpdated, not from this
        // call.
        getInstance().billingClient.launchBillingFlow(activity, sku);
    }

    public static boolean isAnyContentPurchased(ProductInfo productInfo) {

        // True as soon as one content of the product is owned through any purchase.
        for (String content : productInfo.contents) {
            if (isContentPurchased(content))
                return true;
        }
        return false;
    }

    public static boolean isProductPurchased(String productId) {
        return getInstance().purchasesByProductId.get(productId) != null;
    }

    public static void restorePurchases() {
        // Returns quietly before init or while the client is not ready.
        if (getInstance().billingClient == null || !getInstance().billingClient.isReady())
            return;
        Purchase.PurchasesResult purchasesResult = getInstance().billingClient.queryPurchases("inapp");
        // Only adds or replaces entries, so an item missing from this result keeps any earlier
        // entry.
        if (purchasesResult.getResponseCode() == 0 && purchasesResult.getPurchasesList() != null) {
            for (Purchase purchase : purchasesResult.getPurchasesList())
                getInstance().storePurchase(purchase);

            AlarmHelper.refreshEnabledVoices();
        }
    }

    public static boolean removeListener(PurchaseListener listener)
    {
        return getInstance().listeners.remove(listener);
    }

    public static boolean isContentPurchased(String content)
    {
        // A null or empty content id counts as owned, so items with no content id are always
        // available.
        if (content == null) {
            return true;
        }

        if (content.length() == 0)
            return true;

        // Checks the catalogue contents of every owned purchase, so one purchase can unlock
        // several contents; SKUs not in the catalogue are skipped.
        for (Purchase value : getInstance().purchasesByProductId.values()) {
            ProductInfo productInfo = AlarmHelper.getProduct(value.getSku());
            if (productInfo != null) {
                for (String cont : productInfo.contents) {
                    if (cont.equals(content))
                        return true;
                }
            }
        }
        return false;
    }

    public static void querySkuDetails() {
        // Requests details for every catalogue product id whether owned or not; the reply arrives
        // later and replaces skuDetails as a whole.
        Collection<ProductInfo> p = AlarmHelper.getProducts().values();
        List<String> skuList = new ArrayList<>();
        for (ProductInfo pi : p)
            skuList.add(pi.productId);

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType("inapp");

        getInstance().billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null)
                            Log.i("PurchaseManager", "response:" + responseCode + " / List:" + skuDetailsList.size());
                        getInstance().skuDetails = skuDetailsList;
                    }
                });
    }

    public static List<SkuDetails> getSkuDetails() {
        return getInstance().skuDetails;
    }

    public static List<ProductInfo> getProductsWithDetails() {
        List<ProductInfo> list = new ArrayList<>();

        for (SkuDetails detail : getSkuDetails()) {
            ProductInfo productInfo = AlarmHelper.getProduct(detail.getSku());
            if (productInfo != null) {
                // Writes the store's formatted price into the object AlarmHelper.getProduct
                // returns; products without store details are left out.
                productInfo.price = detail.getPrice();
                list.add(productInfo);
            }
        }
        return list;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Purchases are stored only for a success code with a non-empty list, but listeners get
        // the code in every case, failures included.
        if (responseCode == 0 && purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                storePurchase(purchase);
            }
            AlarmHelper.refreshEnabledVoices();
        }
        if (listeners != null) {
            for (PurchaseListener listener : listeners)
                listener.onPurchaseResult(responseCode);
        }
    }
}
