// Stand-in for Google Play's side of billing: the Play Console's catalogue and the owned purchases,
// in memory. It answers unpaid: a checkout is cancelled unless the run's own call markPaid says
// the user paid for that product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private PlayStore() {}

    /** A subscription with one base plan of one pricing phase. */
    public static synchronized void addSubscription(String productId, String name, String description, String basePlanId, String formattedPrice, String billingPeriod) {
        ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(Collections.singletonList(new ProductDetails.PricingPhase(formattedPrice, billingPeriod)));
        ProductDetails.SubscriptionOfferDetails basePlan = new ProductDetails.SubscriptionOfferDetails(basePlanId, null, productId + ":" + basePlanId, phases);
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.SUBS, name, description, null, Collections.singletonList(basePlan)));
    }

    public static synchronized void addOneTimeProduct(String productId, String name, String description, String formattedPrice) {
        ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, productId + ":once");
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, name, description, offer, null));
    }

    /** The user pays at the next checkout of this product. */
    public static synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    public static synchronized void reset() {
        catalogue.clear();
        paid.clear();
        purchases.clear();
    }

    static synchronized ProductDetails product(String productId) {
        return catalogue.get(productId);
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(productType)) result.add(purchase);
        }
        return result;
    }

    /** Null when the user does not pay. */
    static synchronized Purchase checkout(ProductDetails product) {
        if (!paid.remove(product.getProductId())) return null;
        Purchase purchase = new Purchase(product.getProductId(), product.productType, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
        purchases.add(purchase);
        return purchase;
    }
}
