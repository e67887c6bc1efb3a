// Stand-in for the Wear OS Data Layer (play-services-wearable), see DataClient.java: only what WearCompanionPlugin calls.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private List<DataEvent> entries;

    DataEventBuffer(List<DataEvent> entries) {
        this.entries = entries;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        if (entries == null) throw new IllegalStateException("DataEventBuffer was already released.");
        return entries.iterator();
    }

    public void release() {
        entries = null;
    }
}
