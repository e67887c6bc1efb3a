// Stand-in for the Wear OS Data Layer (play-services-wearable), see DataClient.java: only what WearCompanionPlugin calls.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/** What a buffer of the data layer holds until it is released. */
abstract class DataBuffer<T> implements Iterable<T> {
    private List<T> entries;

    DataBuffer(List<T> entries) {
        this.entries = entries;
    }

    @Override
    public Iterator<T> iterator() {
        if (entries == null) throw new IllegalStateException("The buffer was already released.");
        return entries.iterator();
    }

    public void release() {
        entries = null;
    }
}
