/*
 * Reads and writes strings in one private SharedPreferences file. getValue falls back to a JSON
 * resource that is loaded once and shared, so a stored value always wins and the defaults only
 * fill gaps.
 */
package app.core.common.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import co.kr.tordeno.yogerpresso.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored values. A key that nothing stored gives the value shipped in
 * res/raw/pref_defaults.json (the tab config, the colours and the titles), also after clear().
 */
public class PrefStore {

    public static final String KEY_UID = "uid";
    public static final String KEY_LOCATION_ENABLED = "location_enabled";
    public static final String KEY_TITLE_BAR_COLOR = "title_bar_color";
    public static final String KEY_TITLE_TEXT_COLOR = "title_text_color";
    public static final String KEY_TABS = "tabs";
    public static final String KEY_NAV_BACKGROUND_COLOR = "nav_background_color";
    public static final String KEY_NAV_COLOR = "nav_color";
    public static final String KEY_NAV_SELECTED_COLOR = "nav_selected_color";
    public static final String KEY_LATEST_VERSION = "latest_version";
    public static final String KEY_NOTICE_TITLE = "notice_title";
    public static final String KEY_COUPON_HISTORY_TITLE = "coupon_history_title";
    public static final String KEY_MY_INFO_TITLE = "my_info_title";
    public static final String KEY_POLICY_TITLE = "policy_title";

    private static final String PREF_NAME = "app_pref";
    /**
     * Loaded once per process under the class lock and never reset; clear() leaves it as it is.
     */
    private static JSONObject defaults;

    public static String getValue(Context context, String key) {
        // The default is looked up before getString runs, so even a stored key triggers the first
        // resource load. An unreadable resource therefore makes every getValue throw.
        return prefs(context).getString(key, getDefault(context, key));
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes the file in the background. A null value
        // removes the key, so the default shows again.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getUid(Context context) {
        return getValue(context, KEY_UID);
    }

    public static void setUid(Context context, String uid) {
        putString(context, KEY_UID, uid);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized String getDefault(Context context, String key) {
        if (defaults == null) {
            try (InputStream in = context.getResources().openRawResource(R.raw.pref_defaults)) {
                defaults = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("pref_defaults.json can't be read", e);
            }
        }
        // opt gives null for an absent key, so getValue returns null for it. Other values become
        // their JSON text: a number 1 gives "1", an array gives its JSON, and a JSON null gives
        // "null".
        Object value = defaults.opt(key);
        return value == null ? null : value.toString();
    }
}
