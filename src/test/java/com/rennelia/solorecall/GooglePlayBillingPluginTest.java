/*
 * Tests the GooglePlayBilling plugin against the PlayStore fake, which is reset and stocked with
 * one subscription and one one-time product before the app launches. Every check goes through
 * page-style calls: product details and refused lists, purchase refusals and payment, restore, and
 * the subscriptions page. Within a test, a purchase only gets past the price check after
 * getProducts has run, and it succeeds once markPaid was called for that product.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.PlayStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GooglePlayBillingPluginTest extends AppTestSupport {
    /**
     * An options prefix whose account id has 64 characters (16 × "ab12"); purchase appends the
     * product id and then the closing quote and brace. A short id such as "me" is refused with the
     * sign-in message.
     */
    private static final String ACCOUNT = "{\"accountId\":\"" + "ab12".repeat(16) + "\",\"productId\":\"";
    /**
     * Asks for the subscription with base plan "monthly" and then the one-time product; the answer
     * lists them in that order.
     */
    private static final String PRODUCTS = "{\"products\":[{\"productId\":\"pro_monthly\",\"type\":\"subs\",\"basePlanId\":\"monthly\"},"
        + "{\"productId\":\"lifetime\",\"type\":\"inapp\"}]}";

    @Before
    public void fillCatalogue() {
        // Resets before stocking, and before launch, so that no products or paid marks from an
        // earlier test remain.
        PlayStore.reset();
        PlayStore.addSubscription("pro_monthly", "Pro", "Pro, monthly", "monthly", "$4.99", "P1M");
        PlayStore.addOneTimeProduct("lifetime", "Lifetime", "Pro for good", "$49.99");
        launch(launcherIntent());
    }

    private JSONObject purchase(String productId) throws Exception {
        return call("GooglePlayBilling", "purchase", ACCOUNT + productId + "\"}");
    }

    @Test
    public void getProductsAnswersPricesOfUsableProducts() throws Exception {
        JSONArray products = call("GooglePlayBilling", "getProducts", PRODUCTS).getJSONObject("data").getJSONArray("products");
        // Both requested products are usable, so both come back under data.products with their
        // price, period, title and description.
        assertEquals(2, products.length());
        JSONObject subscription = products.getJSONObject(0);
        assertEquals("$4.99", subscription.getString("price"));
        assertEquals("P1M", subscription.getString("billingPeriod"));
        assertEquals("Pro", subscription.getString("title"));
        assertEquals("Pro for good", products.getJSONObject(1).getString("description"));

        // An empty list is refused, and so is an unknown type such as "gift".
        assertEquals("A supported product list is required.",
            call("GooglePlayBilling", "getProducts", "{\"products\":[]}").getJSONObject("error").getString("message"));
        JSONObject rejected = call("GooglePlayBilling", "getProducts", "{\"products\":[{\"productId\":\"pro\",\"type\":\"gift\"}]}");
        assertEquals("Invalid product or product type.", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void purchaseIsUnpaidUnlessMarkedPaid() throws Exception {
        assertEquals("Sign in before purchasing.", call("GooglePlayBilling", "purchase", "{\"accountId\":\"me\",\"productId\":\"lifetime\"}")
            .getJSONObject("error").getString("message"));
        // With a valid account but no getProducts in this test yet, the purchase asks for prices
        // to be reloaded.
        assertEquals("Reload Google Play prices before purchasing.", purchase("lifetime").getJSONObject("error").getString("message"));
        call("GooglePlayBilling", "getProducts", PRODUCTS);
        JSONObject unpaid = purchase("lifetime").getJSONObject("error");
        assertEquals("Purchase canceled. You have not been charged.", unpaid.getString("message"));
        // An unpaid purchase answers with the cancel message and error code "1".
        assertEquals("1", unpaid.getString("code"));

        // Registered with post to keep its callback id; the purchasesUpdated event later arrives
        // as an answer under that id, and await returns the newest one.
        String listener = post("GooglePlayBilling", "addListener", "{\"eventName\":\"purchasesUpdated\"}");
        PlayStore.markPaid("lifetime");
        JSONObject paid = purchase("lifetime").getJSONObject("data").getJSONArray("purchases").getJSONObject(0);
        assertEquals("lifetime", paid.getString("productId"));
        assertFalse(paid.getBoolean("pending"));
        // The event carries the same purchase token as the purchase reply.
        assertEquals(paid.getString("purchaseToken"), await(listener).getJSONObject("data").getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));
    }

    @Test
    public void restoreListsOwnedSubscriptionsAndOneTimeProducts() throws Exception {
        call("GooglePlayBilling", "getProducts", PRODUCTS);
        PlayStore.markPaid("lifetime");
        PlayStore.markPaid("pro_monthly");
        purchase("lifetime");
        purchase("pro_monthly");
        // The answer has two entries, with the subscription first, even though the one-time
        // product was bought first.
        JSONArray owned = call("GooglePlayBilling", "restore", "{}").getJSONObject("data").getJSONArray("purchases");
        assertEquals(2, owned.length());
        assertEquals("pro_monthly", owned.getJSONObject(0).getString("productId"));
        assertEquals("lifetime", owned.getJSONObject(1).getString("productId"));
    }

    @Test
    public void manageSubscriptionsOpensThePlaySubscriptionsPage() throws Exception {
        assertTrue(call("GooglePlayBilling", "manageSubscriptions", "{}").getBoolean("success"));
        // The successful answer comes with a started VIEW intent to the Play subscriptions page
        // for this package.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.rennelia.solorecall", opened.getDataString());
    }
}
