// Stand-in for the Google Play Billing library (see PlayStore.java): only what GooglePlayBillingPlugin calls.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
