package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends AppTestSupport {
    @Test
    public void launchBringsUpTheBridgeWithTheSixPluginsAndTheRecoveringClient() {
        launch(launcherIntent());
        Bridge bridge = activity.getBridge();
        assertEquals(AndroidScreenRecorderPlugin.class, bridge.getPlugin("AndroidScreenRecorder").getInstance().getClass());
        assertEquals(AuthTracePlugin.class, bridge.getPlugin("AuthTrace").getInstance().getClass());
        assertEquals(WearCompanionPlugin.class, bridge.getPlugin("WearCompanion").getInstance().getClass());
        assertEquals(FileExportPlugin.class, bridge.getPlugin("FileExport").getInstance().getClass());
        assertEquals(GooglePlayBillingPlugin.class, bridge.getPlugin("GooglePlayBilling").getInstance().getClass());
        assertEquals(SafePushNotificationsPlugin.class, bridge.getPlugin("PushNotifications").getInstance().getClass());
        assertEquals("RecoveringBridgeWebViewClient", shadowOf(bridge.getWebView()).getWebViewClient().getClass().getSimpleName());
    }
}
