/* Replacement for the stamp library's ServerUtil (not served here): asks the app's server at the
 * "app.web.url" setting, and reads the connection state. */
package com.waldget.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class ServerUtil {

    public interface ResultInterface {
        void callbackResult(String result);
    }

    /** Hands the server's JSON answer ({"result": …, "location": …}) to the callback. */
    public static void getLocationPermission(ResultInterface callback, String siteCode, String uid) throws IOException {
        URL url = new URL(System.getProperty("app.web.url", "http://localhost:8480") + "/api/location?site_code="
                + URLEncoder.encode(siteCode, "UTF-8") + "&uid=" + URLEncoder.encode(uid, "UTF-8"));
        try (InputStream in = url.openStream()) {
            callback.callbackResult(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
