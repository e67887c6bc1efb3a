// Stand-in for the Google Play Billing library (see PlayStore.java): only what GooglePlayBillingPlugin calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
