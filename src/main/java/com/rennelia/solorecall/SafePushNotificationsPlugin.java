/*
 * Takes the place of Capacitor's push-notifications plugin under the same name. When Firebase has
 * no default app, register and unregister reject the call instead of throwing. Each method goes
 * through a protected hook that delegates to the parent, and an IllegalStateException from that
 * hook is handed to rejectMissingDefaultApp.
 */
package com.rennelia.solorecall;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
        name = "PushNotifications",
        permissions = {
                @Permission(alias = "receive", strings = { "android.permission.POST_NOTIFICATIONS" })
        }
)
public class SafePushNotificationsPlugin extends PushNotificationsPlugin {
    static final String FIREBASE_UNAVAILABLE_MESSAGE =
            "Remote push is unavailable: the default Firebase app is not initialized. Include android/app/google-services.json in the Android build to enable remote push.";

    @Override
    @PluginMethod
    public void register(PluginCall call) {
        try {
            registerConfigured(call);
        } catch (IllegalStateException error) {
            rejectMissingDefaultApp(call, error);
        }
    }

    @Override
    @PluginMethod
    public void unregister(PluginCall call) {
        try {
            unregisterConfigured(call);
        } catch (IllegalStateException error) {
            rejectMissingDefaultApp(call, error);
        }
    }

    private void rejectMissingDefaultApp(PluginCall call, IllegalStateException error) {
        // Only an exception whose message starts with Firebase's missing-default-app text is
        // converted into a rejection with code FIREBASE_NOT_CONFIGURED. Any other
        // IllegalStateException is rethrown unchanged.
        if (error.getMessage() == null || !error.getMessage().startsWith("Default FirebaseApp is not initialized")) {
            throw error;
        }

        call.reject(FIREBASE_UNAVAILABLE_MESSAGE, "FIREBASE_NOT_CONFIGURED");
    }

    protected void registerConfigured(PluginCall call) {
        super.register(call);
    }

    protected void unregisterConfigured(PluginCall call) {
        super.unregister(call);
    }
}
