// Stand-in for the Google Play Billing library (see PlayStore.java): only what GooglePlayBillingPlugin calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Talks to the in-memory PlayStore instead of the Play Store app's billing service. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        /**
         * The params are ignored; the real builder's build() throws unless pending purchases were
         * enabled, a check this one lacks.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the real client needs it to reach the Play Store app.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Ready at once and always OK, unlike the real client, which binds to the Play Store's
        // billing service and can fail; onBillingServiceDisconnected is never called here.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.DEVELOPER_ERROR), new QueryProductDetailsResult(Collections.emptyList())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = PlayStore.product(product.productId);
            if (details != null && details.productType.equals(product.productType)) found.add(details);
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = PlayStore.owned(params.productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR), owned));
    }

    /**
     * Opens the stand-in checkout: it answers the purchases listener later, with a purchase only
     * where the run has marked the product paid, and with USER_CANCELED otherwise.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.productDetailsParamsList.isEmpty()) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase = PlayStore.checkout(product);
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}
