/*
 * Wraps the Play Billing client for the web layer. load builds one client whose purchase listener
 * answers the pending purchase and broadcasts updates. Each billing operation goes through
 * ready(), which runs it on the UI thread and queues it until a connection attempt finishes.
 * getProducts queries the requested products one at a time and caches their details and offer
 * tokens, which purchase needs later. restore collects owned subscriptions and then one-time
 * purchases, and handleOnDestroy rejects any open purchase and ends the connection.
 */
package com.rennelia.solorecall;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "GooglePlayBilling")
public class GooglePlayBillingPlugin extends Plugin {
    private BillingClient client;
    /**
     * Product details by id, filled by queryNext and read by purchase.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();
    /**
     * The offer token chosen for each cached product id, passed to the billing flow.
     */
    private final Map<String, String> offers = new HashMap<>();
    /**
     * Actions waiting for the current connection attempt; touched only on the UI thread.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * At most one purchase in flight. It is set by purchase and cleared by the listener, by a
     * failed launch or by handleOnDestroy.
     */
    private PluginCall purchaseCall;
    /**
     * True while startConnection is outstanding, so later callers queue instead of connecting
     * again.
     */
    private boolean connecting;

    @Override
    public void load() {
        client = BillingClient.newBuilder(getContext())
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .setListener((result, purchases) -> getActivity().runOnUiThread(() -> {
                // The call is taken and cleared first, so updates that arrive with no checkout
                // open still reach the event listeners.
                PluginCall call = purchaseCall;
                purchaseCall = null;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JSObject payload = purchasePayload(purchases);
                    if (call != null) call.resolve(payload);
                    notifyListeners("purchasesUpdated", payload);
                } else if (call != null) {
                    call.reject(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                        ? "Purchase canceled. You have not been charged."
                        : "Google Play could not complete the purchase. Use Restore purchases before trying again.", String.valueOf(result.getResponseCode()));
                }
            })).build();
    }

    private void ready(PluginCall call, Runnable action) {
        getActivity().runOnUiThread(() -> {
            // If already connected, the action runs at once on the UI thread.
            if (client.isReady()) {
                action.run();
                return;
            }
            // The queued wrapper checks readiness again after setup and rejects the waiting call
            // if the connection failed.
            waiting.add(() -> {
                if (client.isReady()) action.run();
                else call.reject("Google Play billing is unavailable. Check your connection and try again.");
            });
            // Only the first waiting caller starts a connection; the others just add to the queue.
            if (connecting) return;
            connecting = true;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    getActivity().runOnUiThread(() -> {
                        connecting = false;
                        // Copying and clearing before running means an action that calls ready()
                        // again adds to a fresh list, not the one being looped over.
                        List<Runnable> calls = new ArrayList<>(waiting);
                        waiting.clear();
                        for (Runnable item : calls) item.run();
                    });
                }
                // Nothing is done on disconnect; the client was built with automatic service
                // reconnection.
                @Override public void onBillingServiceDisconnected() {}
            });
        });
    }

    /**
     * Yields one entry per product of each purchase, so a purchase covering two products gives two
     * entries with the same token. Any state other than PURCHASED is marked pending, and a null
     * list gives an empty array.
     */
    private JSObject purchasePayload(List<Purchase> purchases) {
        JSArray array = new JSArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String product : purchase.getProducts()) {
                    JSObject item = new JSObject();
                    item.put("productId", product);
                    item.put("purchaseToken", purchase.getPurchaseToken());
                    item.put("pending", purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED);
                    array.put(item);
                }
            }
        }
        JSObject result = new JSObject();
        result.put("purchases", array);
        return result;
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        JSArray inputs = call.getArray("products");
        // Accepts 1 to 20 product entries.
        if (inputs == null || inputs.length() == 0 || inputs.length() > 20) {
            call.reject("A supported product list is required.");
            return;
        }
        ready(call, () -> queryNext(call, inputs, 0, new JSArray()));
    }

    /**
     * Queries products one after another: each callback calls this again with the next index, and
     * index == length resolves. An invalid entry or a failed query rejects the whole call and
     * stops. Products with no usable offer are skipped, so the output may be shorter than the
     * input.
     */
    private void queryNext(PluginCall call, JSArray inputs, int index, JSArray output) {
        if (index == inputs.length()) {
            JSObject result = new JSObject();
            result.put("products", output);
            call.resolve(result);
            return;
        }
        JSONObject input = inputs.optJSONObject(index);
        if (input == null) { call.reject("Invalid product."); return; }
        String id = input.optString("productId");
        String type = input.optString("type");
        // Ids must be lowercase, start with a letter or digit and be at most 150 characters; the
        // type must be the library's subscription or one-time constant.
        if (!id.matches("[a-z0-9][a-z0-9._]{0,149}") || (!type.equals(BillingClient.ProductType.SUBS) && !type.equals(BillingClient.ProductType.INAPP))) {
            call.reject("Invalid product or product type.");
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(type).build()))
            .build();
        client.queryProductDetailsAsync(params, (result, details) -> getActivity().runOnUiThread(() -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                call.reject("Could not load Google Play prices. Try again.");
                return;
            }
            for (ProductDetails product : details.getProductDetailsList()) {
                String offerToken = null;
                JSObject productInfo = new JSObject();
                if (type.equals(BillingClient.ProductType.SUBS) && product.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails item : product.getSubscriptionOfferDetails()) {
                        // Matches the requested base plan and ignores its promotional offers,
                        // which are the ones with a non-null offer id.
                        if (item.getBasePlanId().equals(input.optString("basePlanId")) && item.getOfferId() == null) {
                            // Only base plans with a single pricing phase are offered.
                            List<ProductDetails.PricingPhase> phases = item.getPricingPhases().getPricingPhaseList();
                            if (phases.size() != 1) continue;
                            offerToken = item.getOfferToken();
                            productInfo.put("price", phases.get(0).getFormattedPrice());
                            productInfo.put("billingPeriod", phases.get(0).getBillingPeriod());
                            break;
                        }
                    }
                } else if (type.equals(BillingClient.ProductType.INAPP) && product.getOneTimePurchaseOfferDetails() != null) {
                    offerToken = product.getOneTimePurchaseOfferDetails().getOfferToken();
                    productInfo.put("price", product.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
                // Products without a selected offer are neither cached nor returned.
                if (offerToken == null) continue;
                // A later query for the same id replaces the cached details and token.
                products.put(id, product);
                offers.put(id, offerToken);
                productInfo.put("productId", id);
                productInfo.put("title", product.getName());
                productInfo.put("description", product.getDescription());
                output.put(productInfo);
            }
            queryNext(call, inputs, index + 1, output);
        }));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId", "");
        String accountId = call.getString("accountId", "");
        // The account id must be exactly 64 lowercase hex characters.
        if (!accountId.matches("[a-f0-9]{64}")) { call.reject("Sign in before purchasing."); return; }
        ready(call, () -> {
            // Checked inside ready(), on the UI thread the listener also uses, so the check and
            // the assignment below cannot interleave with it.
            if (purchaseCall != null) { call.reject("A purchase is already in progress."); return; }
            ProductDetails product = products.get(productId);
            // A purchase works only for ids cached by an earlier getProducts.
            if (product == null) { call.reject("Reload Google Play prices before purchasing."); return; }
            // Set before launching so the listener can find the call when the result arrives.
            purchaseCall = call;
            BillingFlowParams.ProductDetailsParams details = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offers.get(productId)).build();
            if (client.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountId)
                .setProductDetailsParamsList(Collections.singletonList(details)).build()).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Cleared when checkout fails to open, so later purchases are not blocked.
                purchaseCall = null;
                call.reject("Google Play could not open checkout. Restore purchases or reload prices and try again.");
            }
        });
    }

    @PluginMethod
    public void restore(PluginCall call) {
        // Restore starts with subscriptions; queryOwned then moves on to one-time products.
        ready(call, () -> queryOwned(call, BillingClient.ProductType.SUBS, new ArrayList<>()));
    }

    private void queryOwned(PluginCall call, String type, List<Purchase> all) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // The restore fails as a whole if either catalog query fails,
                // rather than reporting a partial purchase list.
                call.reject("Could not restore Google Play purchases. Try again.");
                return;
            }
            all.addAll(purchases);
            // After subscriptions, it recurses once for one-time products with the same list, and
            // then resolves with both combined.
            if (type.equals(BillingClient.ProductType.SUBS)) queryOwned(call, BillingClient.ProductType.INAPP, all);
            else call.resolve(purchasePayload(all));
        });
    }

    @PluginMethod
    public void manageSubscriptions(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // If no activity can open the subscriptions page, the call is rejected with manual
                // steps instead.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=com.rennelia.solorecall")));
                call.resolve();
            } catch (Exception error) {
                call.reject("Open Google Play and choose Payments & subscriptions to manage your plan.");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Rejects an open checkout so the web layer is not left waiting after the plugin is
        // destroyed.
        if (purchaseCall != null) {
            purchaseCall.reject("Checkout closed. Use Restore purchases to check its status.");
            purchaseCall = null;
        }
        // Null-checked because load may not have run.
        if (client != null) client.endConnection();
        super.handleOnDestroy();
    }
}
