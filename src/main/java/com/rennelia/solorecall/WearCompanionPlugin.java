/*
 * Bridges a Capacitor web app and a paired Wear OS watch through the Wearable Data Layer. The web
 * side calls syncContext, which saves quick-task settings in PhoneQuickTaskContextStore and
 * publishes credentials, the current context and an account list as an urgent data item at
 * CONTEXT_PATH. clearPhoneQuickTaskContext clears that local store. In the other direction, status
 * items at STATUS_PATH are read on demand by getWatchStatus and pushed as watchStatusChanged
 * events by onDataChanged. Both paths build their payload with statusFromDataMap, so the web side
 * sees one shape.
 */
package com.rennelia.solorecall;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

import org.json.JSONObject;

@CapacitorPlugin(name = "WearCompanion")
public class WearCompanionPlugin extends Plugin implements DataClient.OnDataChangedListener {

    /**
     * Data items are matched on these exact path strings: the context is written at CONTEXT_PATH,
     * and status items are recognised only when their path equals STATUS_PATH.
     */
    public static final String CONTEXT_PATH = "/solo-recall/wear-recording-context";
    public static final String STATUS_PATH = "/solo-recall/wear-recording-status";
    private static final String TAG = "SoLoRecallWearCompanion";

    @Override
    public void load() {
        // Registering here lets status changes reach the web side without any prior call; the
        // matching removal in handleOnDestroy keeps the listener from outliving the plugin.
        Wearable.getDataClient(getContext()).addListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        Wearable.getDataClient(getContext()).removeListener(this);
        super.handleOnDestroy();
    }

    @PluginMethod
    public void syncContext(PluginCall call) {
        String apiUrl = call.getString("apiUrl", "");
        String authToken = call.getString("authToken", "");
        String accountId = call.getString("accountId", "");
        String userId = call.getString("userId", "");
        String contextTitle = call.getString("contextTitle", "");
        String contextPageId = call.getString("contextPageId", "");
        boolean quickTaskSkipPreview = call.getBoolean("quickTaskSkipPreview", false);
        String quickTaskDatabaseId = call.getString("quickTaskDatabaseId", "");
        // Only these three fields are required; accountId, the context fields and the quick-task
        // fields may be empty. A missing required field rejects the call before anything is saved
        // or sent.
        if (apiUrl.isEmpty() || authToken.isEmpty() || userId.isEmpty()) {
            call.reject("apiUrl, authToken, and userId are required.");
            return;
        }
        // The local save happens before the Data Layer write, so it stays in place even if the put
        // below fails.
        PhoneQuickTaskContextStore.save(
            getContext(),
            apiUrl,
            authToken,
            userId,
            quickTaskSkipPreview,
            quickTaskDatabaseId
        );

        PutDataMapRequest request = PutDataMapRequest.create(CONTEXT_PATH);
        DataMap dataMap = request.getDataMap();
        dataMap.putString("apiUrl", apiUrl);
        dataMap.putString("authToken", authToken);
        // Without an explicit account id, the user id identifies the account.
        dataMap.putString("accountId", accountId.isEmpty() ? userId : accountId);
        dataMap.putString("userId", userId);
        dataMap.putString("contextTitle", contextTitle);
        dataMap.putString("contextPageId", contextPageId);
        dataMap.putBoolean("quickTaskSkipPreview", quickTaskSkipPreview);
        dataMap.putString("quickTaskDatabaseId", quickTaskDatabaseId);
        dataMap.putDataMapArrayList("accounts", accountDataMaps(call, apiUrl, contextTitle, contextPageId));
        // A fresh timestamp makes each sync's content differ, so the Data Layer treats it as a
        // change even when every other field is identical.
        dataMap.putLong("updatedAt", System.currentTimeMillis());

        PutDataRequest putDataRequest = request.asPutDataRequest();
        // Urgent requests are delivered right away instead of being batched by the Data Layer.
        putDataRequest.setUrgent();
        Wearable.getDataClient(getContext())
            .putDataItem(putDataRequest)
            .addOnSuccessListener((DataItem item) -> {
                JSObject response = new JSObject();
                response.put("synced", true);
                response.put("path", item.getUri().getPath());
                call.resolve(response);
            })
            .addOnFailureListener((Exception error) -> call.reject("Could not sync Wear recording context: " + error.getMessage()));
    }

    @PluginMethod
    public void clearPhoneQuickTaskContext(PluginCall call) {
        PhoneQuickTaskContextStore.clear(getContext());
        JSObject response = new JSObject();
        response.put("cleared", true);
        call.resolve(response);
    }

    @PluginMethod
    public void getWatchStatus(PluginCall call) {
        Wearable.getDataClient(getContext())
            .getDataItems()
            .addOnSuccessListener((DataItemBuffer buffer) -> {
                try {
                    JSObject response = new JSObject();
                    // Default when no status item exists; statusFromDataMap sets available to true
                    // whenever a matching item is found.
                    response.put("available", false);
                    // The first item whose path matches STATUS_PATH wins and the loop stops; any
                    // later match is ignored.
                    for (DataItem item : buffer) {
                        if (STATUS_PATH.equals(item.getUri().getPath())) {
                            response = statusFromDataMap(DataMapItem.fromDataItem(item).getDataMap());
                            break;
                        }
                    }
                    call.resolve(response);
                } finally {
                    // The buffer is released in finally so it is freed even if building or
                    // resolving the response throws.
                    buffer.release();
                }
            })
            .addOnFailureListener((Exception error) -> call.reject("Could not read Wear recording status: " + error.getMessage()));
    }

    @Override
    public void onDataChanged(DataEventBuffer buffer) {
        try {
            for (DataEvent event : buffer) {
                // Deletion events are skipped, so removing the status item sends no event to the
                // web side.
                if (event.getType() != DataEvent.TYPE_CHANGED) {
                    continue;
                }
                if (STATUS_PATH.equals(event.getDataItem().getUri().getPath())) {
                    JSObject status = statusFromDataMap(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
                    Log.i(TAG, "Watch status changed: status=" + status.getString("status", "") +
                        " pageId=" + status.getString("lastPageId", "") +
                        " databaseId=" + status.getString("lastDatabaseId", ""));
                    // Passing true asks Capacitor to retain the event when no listener is attached
                    // yet, so a listener added later still receives it.
                    notifyListeners("watchStatusChanged", status, true);
                }
            }
        } finally {
            // Released in finally so an exception while parsing one event still frees the buffer.
            buffer.release();
        }
    }

    /**
     * Missing keys fall back to defaults: status becomes "idle", strings become empty and numbers
     * become 0. For example, a map holding only status "recording" yields startedAtMs 0,
     * queuedCount 0 and empty page and database ids.
     */
    private JSObject statusFromDataMap(DataMap dataMap) {
        JSObject status = new JSObject();
        status.put("available", true);
        status.put("status", dataMap.getString("status", "idle"));
        status.put("message", dataMap.getString("message", ""));
        status.put("startedAtMs", dataMap.getLong("startedAtMs", 0));
        status.put("queuedCount", dataMap.getInt("queuedCount", 0));
        status.put("lastPageId", dataMap.getString("lastPageId", ""));
        status.put("lastDatabaseId", dataMap.getString("lastDatabaseId", ""));
        status.put("lastAccountId", dataMap.getString("lastAccountId", ""));
        status.put("taskTitle", dataMap.getString("taskTitle", ""));
        status.put("updatedAt", dataMap.getLong("updatedAt", 0));
        return status;
    }

    private ArrayList<DataMap> accountDataMaps(
        PluginCall call,
        String apiUrl,
        String contextTitle,
        String contextPageId
    ) {
        ArrayList<DataMap> result = new ArrayList<>();
        JSArray accounts = call.getArray("accounts", new JSArray());
        // Entries that are not JSON objects, or lack any of accountId, userId or authToken, are
        // dropped. For example, [{accountId:"a",userId:"u",authToken:"t"}, "x", {accountId:"b"}]
        // yields a single account map.
        for (int index = 0; index < accounts.length(); index += 1) {
            JSONObject value = accounts.optJSONObject(index);
            if (value == null) {
                continue;
            }
            String accountId = value.optString("accountId", "");
            String userId = value.optString("userId", "");
            String authToken = value.optString("authToken", "");
            if (accountId.isEmpty() || userId.isEmpty() || authToken.isEmpty()) {
                continue;
            }
            DataMap accountMap = new DataMap();
            accountMap.putString("accountId", accountId);
            // Per-account apiUrl, contextTitle and contextPageId fall back to the top-level values
            // passed to syncContext when the entry lacks them.
            accountMap.putString("apiUrl", value.optString("apiUrl", apiUrl));
            accountMap.putString("authToken", authToken);
            accountMap.putString("userId", userId);
            accountMap.putString("email", value.optString("email", ""));
            accountMap.putString("displayName", value.optString("displayName", ""));
            accountMap.putString("avatarUrl", value.optString("avatarUrl", ""));
            accountMap.putString("contextTitle", value.optString("contextTitle", contextTitle));
            accountMap.putString("contextPageId", value.optString("contextPageId", contextPageId));
            // isCurrent defaults to false, and nothing here checks that exactly one account is
            // marked current.
            accountMap.putBoolean("isCurrent", value.optBoolean("isCurrent", false));
            result.add(accountMap);
        }
        return result;
    }
}
