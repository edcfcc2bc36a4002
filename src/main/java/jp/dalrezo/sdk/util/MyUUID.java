/*
 * Keeps one random UUID string in the default SharedPreferences under "uuid_key". getSavedUUID
 * returns the stored value, or generates, stores and returns a new one when none exists, so later
 * calls return the same id.
 */
package jp.dalrezo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class MyUUID {
    private Context context;
    private SharedPreferences data;
    private final String UUID_KEY = "uuid_key";

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public MyUUID(Context context) {
        this.context = context;
        this.data = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * UUIDの読み込み、無ければ生成したものを取得
     * @return UUID
     */
    public String getSavedUUID() {
        String id = data.getString(UUID_KEY, null);
        if (null == id) {
            id = generateUUID();
        }
        return id;
    }

    /**
     * UUIDの生成
     * @return new UUID
     */
    private String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = data.edit();
        editor.putString(UUID_KEY, uuid);
        // apply writes to disk in the background, but the in-memory preferences see the value at
        // once, so an immediate getSavedUUID returns the same id.
        editor.apply();
        return uuid;
    }
}
