/*
 * Checks the WearCompanion plugin's two directions: syncContext stores the phone's sign-in in
 * PhoneQuickTaskContextStore and puts a data item at CONTEXT_PATH for the watch, and
 * clearPhoneQuickTaskContext empties that store. A status item written at STATUS_PATH from the
 * watch's side reaches the page both as a watchStatusChanged event and through getWatchStatus.
 * Each test launches the activity first, since every call goes through it.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;
import org.junit.Test;

public class WearCompanionPluginTest extends AppTestSupport {
    /**
     * Two accounts: a1 with a userId and token, a2 with a userId only; neither gives its own
     * apiUrl.
     */
    private static final String CONTEXT = "{\"apiUrl\":\"http://127.0.0.1:9/\",\"authToken\":\"t1\",\"userId\":\"u1\","
        + "\"accounts\":[{\"accountId\":\"a1\",\"userId\":\"u1\",\"authToken\":\"t1\"},{\"accountId\":\"a2\",\"userId\":\"u2\"}]}";

    /**
     * Scans every data item the app's client holds and returns the map at CONTEXT_PATH, or null
     * when none was put.
     */
    private DataMap contextItem() throws Exception {
        for (DataItem item : Wearable.getDataClient(activity).getDataItems().getResult()) {
            if (WearCompanionPlugin.CONTEXT_PATH.equals(item.getUri().getPath())) return DataMapItem.fromDataItem(item).getDataMap();
        }
        return null;
    }

    @Test
    public void syncContextStoresThePhoneContextAndPutsTheWatchItem() throws Exception {
        launch(launcherIntent());
        JSONObject answer = call("WearCompanion", "syncContext", CONTEXT);
        assertTrue(answer.getBoolean("success"));
        assertEquals(WearCompanionPlugin.CONTEXT_PATH, answer.getJSONObject("data").getString("path"));
        DataMap item = contextItem();
        // The watch item's accountId holds the user id u1, not the account id a1.
        assertEquals("u1", item.getString("accountId", ""));
        // Only one of the two accounts reaches the watch, and it carries the top-level apiUrl
        // although the accounts in CONTEXT give none.
        assertEquals(1, item.getDataMapArrayList("accounts").size());
        assertEquals("http://127.0.0.1:9/", item.getDataMapArrayList("accounts").get(0).getString("apiUrl", ""));
        PhoneQuickTaskContextStore.PhoneQuickTaskContext stored = PhoneQuickTaskContextStore.load(activity);
        assertTrue(stored.isComplete());
        assertEquals("http://127.0.0.1:9/", stored.apiUrl);

        // Without userId the context is refused with the message below.
        JSONObject rejected = call("WearCompanion", "syncContext", "{\"apiUrl\":\"x\",\"authToken\":\"t\"}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("apiUrl, authToken, and userId are required.", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void clearPhoneQuickTaskContextForgetsTheSignIn() throws Exception {
        launch(launcherIntent());
        call("WearCompanion", "syncContext", CONTEXT);
        JSONObject answer = call("WearCompanion", "clearPhoneQuickTaskContext", "{}");
        assertTrue(answer.getJSONObject("data").getBoolean("cleared"));
        // After clearing, the stored context no longer counts as complete.
        assertFalse(PhoneQuickTaskContextStore.load(activity).isComplete());
    }

    @Test
    public void watchStatusReachesThePageAsEventAndAnswer() throws Exception {
        launch(launcherIntent());
        // Before any watch item exists the watch counts as unavailable.
        assertFalse(call("WearCompanion", "getWatchStatus", "{}").getJSONObject("data").getBoolean("available"));
        String listener = post("WearCompanion", "addListener", "{\"eventName\":\"watchStatusChanged\"}");

        PutDataMapRequest status = PutDataMapRequest.create(WearCompanionPlugin.STATUS_PATH);
        status.getDataMap().putString("status", "recording");
        status.getDataMap().putInt("queuedCount", 2);
        // A client for the watch's side writes the status, as the watch would.
        new DataClient("watch").putDataItem(status.asPutDataRequest());

        JSONObject event = await(listener).getJSONObject("data");
        assertEquals("recording", event.getString("status"));
        assertEquals(2, event.getInt("queuedCount"));
        // The answer holds the same status the event carried.
        JSONObject answer = call("WearCompanion", "getWatchStatus", "{}").getJSONObject("data");
        assertTrue(answer.getBoolean("available"));
        assertEquals("recording", answer.getString("status"));
    }
}
