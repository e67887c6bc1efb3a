// Stand-in for the Wear OS Data Layer (play-services-wearable), see DataClient.java: only what WearCompanionPlugin calls.
package com.google.android.gms.wearable;

import java.util.List;

public final class DataItemBuffer extends DataBuffer<DataItem> {
    DataItemBuffer(List<DataItem> entries) {
        super(entries);
    }
}
