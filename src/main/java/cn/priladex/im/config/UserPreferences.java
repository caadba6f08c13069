/*
 * Saves a StatusBarNotificationConfig as one JSON string of its sound and LED fields, and rebuilds
 * a config from that string. Only these four fields round-trip; every other field of a read-back
 * config keeps its default.
 */
package cn.priladex.im.config;

import android.content.SharedPreferences;

import com.netease.nimlib.sdk.StatusBarNotificationConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status bar notification config, kept as JSON beside the login in Preferences' file.
 */
public class UserPreferences {
    private static final String KEY_STATUS_BAR_NOTIFICATION_CONFIG = "statusBarNotificationConfig";

    /**
     * Returns null when no config was stored or the stored one can't be read.
     */
    public static StatusBarNotificationConfig getStatusConfig() {
        String json = Preferences.getSharedPreferences().getString(KEY_STATUS_BAR_NOTIFICATION_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            StatusBarNotificationConfig config = new StatusBarNotificationConfig();
            // JSONObject.put drops a key whose value is null, so a config saved without a sound
            // reads back with a null sound rather than failing.
            config.notificationSound = object.optString("notificationSound", null);
            // getInt throws when an LED key is missing or not a number, and the catch then makes
            // the whole read return null.
            config.ledARGB = object.getInt("ledARGB");
            config.ledOnMs = object.getInt("ledOnMs");
            config.ledOffMs = object.getInt("ledOffMs");
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setStatusConfig(StatusBarNotificationConfig config) {
        JSONObject object = new JSONObject();
        try {
            object.put("notificationSound", config.notificationSound);
            object.put("ledARGB", config.ledARGB);
            object.put("ledOnMs", config.ledOnMs);
            object.put("ledOffMs", config.ledOffMs);
        } catch (JSONException e) {
            return;
        }
        SharedPreferences.Editor editor = Preferences.getSharedPreferences().edit();
        editor.putString(KEY_STATUS_BAR_NOTIFICATION_CONFIG, object.toString());
        // commit writes synchronously, so a getStatusConfig right after sees the new value.
        editor.commit();
    }
}
