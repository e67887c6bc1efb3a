// Stand-in for the Wear OS Data Layer (play-services-wearable), see DataClient.java: only what WearCompanionPlugin calls.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    /** The node id of this phone in the stand-in data layer. */
    private static final String LOCAL_NODE_ID = "phone";

    private Wearable() {}

    public static DataClient getDataClient(Context context) {
        return new DataClient(LOCAL_NODE_ID);
    }
}
