/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (AcquireRightsTask, dcfpack.MetadataExtractor).
 */
package jp.co.ixnerex.drm.android.pub.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * A random per-install id kept in the default shared preferences under a key, made on first
 * request.
 */
public final class ClientIdStore {

    private static final String APP_ID_KEY = "wsdrm_application_id";

    private final SharedPreferences preferences;

    private final String key;

    private ClientIdStore(final SharedPreferences preferences, final String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public static ClientIdStore fromDefault(final Context context, final String key) {
        return new ClientIdStore(
            PreferenceManager.getDefaultSharedPreferences(context), key);
    }

    /**
     * The id of this application install.
     */
    public static ClientIdStore fromDefaultApp(final Context context) {
        return fromDefault(context, APP_ID_KEY);
    }

    public String getId() {
        synchronized (ClientIdStore.class) {
            String id = this.preferences.getString(this.key, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                this.preferences.edit().putString(this.key, id).apply();
            }
            return id;
        }
    }

}
