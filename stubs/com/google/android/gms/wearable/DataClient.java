// Stand-in for the Wear OS Data Layer (play-services-wearable): one in-memory layer per process,
// shared by the phone's client and the watch's, in place of Google Play services and a paired
// watch. Its Tasks are the real play-services-tasks ones.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataClient {
    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer buffer);
    }

    private static final Map<Uri, DataItem> items = new LinkedHashMap<>();
    private static final List<OnDataChangedListener> listeners = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String nodeId;

    /** A client writing as the given node; the watch side of a run makes its own. */
    public DataClient(String nodeId) {
        this.nodeId = nodeId;
    }

    /** Stores or replaces the item at the request's path and tells every listener of the change. */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build();
        DataItem item = new DataItem(uri, request.dataMap);
        List<OnDataChangedListener> toTell;
        synchronized (DataClient.class) {
            items.put(uri, item);
            toTell = new ArrayList<>(listeners);
        }
        for (OnDataChangedListener listener : toTell) {
            mainHandler.post(() -> {
                synchronized (DataClient.class) {
                    if (!listeners.contains(listener)) return;
                }
                listener.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
            });
        }
        return Tasks.forResult(item);
    }

    public Task<DataItemBuffer> getDataItems() {
        synchronized (DataClient.class) {
            return Tasks.forResult(new DataItemBuffer(new ArrayList<>(items.values())));
        }
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        synchronized (DataClient.class) {
            listeners.add(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        synchronized (DataClient.class) {
            return Tasks.forResult(listeners.remove(listener));
        }
    }
}
