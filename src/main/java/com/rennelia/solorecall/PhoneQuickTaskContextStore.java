/*
 * Keeps the server URL, auth token, user id and quick-task options in app-private
 * SharedPreferences so the widget activity can read them later. save writes all fields together,
 * clear wipes them, and load rebuilds an immutable PhoneQuickTaskContext. The isComplete check on
 * that context gates the widget's network calls.
 */
package com.rennelia.solorecall;

import android.content.Context;
import android.content.SharedPreferences;

public final class PhoneQuickTaskContextStore {
    private static final String PREFS = "solo_recall_phone_quick_task";
    private static final String KEY_API_URL = "apiUrl";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_SKIP_PREVIEW = "quickTaskSkipPreview";
    private static final String KEY_DATABASE_ID = "quickTaskDatabaseId";
    private static final String KEY_UPDATED_AT = "updatedAt";

    private PhoneQuickTaskContextStore() {}

    public static void save(
            Context context,
            String apiUrl,
            String authToken,
            String userId,
            boolean quickTaskSkipPreview,
            String quickTaskDatabaseId
    ) {
        // Nulls are stored as empty strings. apply writes to disk in the background, and later
        // reads in this process already see the new values.
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_API_URL, apiUrl == null ? "" : apiUrl)
                .putString(KEY_AUTH_TOKEN, authToken == null ? "" : authToken)
                .putString(KEY_USER_ID, userId == null ? "" : userId)
                .putBoolean(KEY_SKIP_PREVIEW, quickTaskSkipPreview)
                .putString(KEY_DATABASE_ID, quickTaskDatabaseId == null ? "" : quickTaskDatabaseId)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Removes every key, including the timestamp, so a following load returns empty fields and
     * isComplete is false.
     */
    public static void clear(Context context) {
        context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Missing keys default to empty strings and false, which matches what clear leaves behind.
     */
    public static PhoneQuickTaskContext load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new PhoneQuickTaskContext(
                prefs.getString(KEY_API_URL, ""),
                prefs.getString(KEY_AUTH_TOKEN, ""),
                prefs.getString(KEY_USER_ID, ""),
                prefs.getBoolean(KEY_SKIP_PREVIEW, false),
                prefs.getString(KEY_DATABASE_ID, "")
        );
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static final class PhoneQuickTaskContext {
        public final String apiUrl;
        public final String authToken;
        public final String userId;
        public final boolean quickTaskSkipPreview;
        public final String quickTaskDatabaseId;

        PhoneQuickTaskContext(
                String apiUrl,
                String authToken,
                String userId,
                boolean quickTaskSkipPreview,
                String quickTaskDatabaseId
        ) {
            // Nulls are normalized again here, so every field is non-null whoever builds the
            // object.
            this.apiUrl = apiUrl == null ? "" : apiUrl;
            this.authToken = authToken == null ? "" : authToken;
            this.userId = userId == null ? "" : userId;
            this.quickTaskSkipPreview = quickTaskSkipPreview;
            this.quickTaskDatabaseId = quickTaskDatabaseId == null ? "" : quickTaskDatabaseId;
        }

        /**
         * Whitespace-only values count as missing. Only the URL, token and user id are required;
         * the database id and skip-preview stay optional.
         */
        public boolean isComplete() {
            return !isBlank(apiUrl) && !isBlank(authToken) && !isBlank(userId);
        }
    }
}
