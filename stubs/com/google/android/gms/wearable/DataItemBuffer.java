// Stand-in for the Wear OS Data Layer (play-services-wearable), see DataClient.java: only what WearCompanionPlugin calls.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public final class DataItemBuffer implements Iterable<DataItem> {
    private List<DataItem> entries;

    DataItemBuffer(List<DataItem> entries) {
        this.entries = entries;
    }

    @Override
    public Iterator<DataItem> iterator() {
        if (entries == null) throw new IllegalStateException("DataItemBuffer was already released.");
        return entries.iterator();
    }

    public void release() {
        entries = null;
    }
}
