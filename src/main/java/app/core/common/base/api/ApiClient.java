/*
 * Sends the app's own requests over HttpURLConnection. initialize installs a process-wide cookie
 * store that these connections use, so it should run before registerUid if the server's cookies
 * are to reach later requests. registerUid builds its url and form body on the caller's thread,
 * then posts the body and reads the reply on a new thread.
 */
package app.core.common.base.api;

import android.content.Context;
import android.util.Log;

import com.waldget.stamp.util.ServerUtil;

import app.core.common.base.AppConfig;
import app.core.common.base.util.UrlEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The app's own requests to its server.
 */
public class ApiClient {

    /** Keeps the cookies the server sets from one request to the next. */
    public static void initialize(Context context) {
        // Any default handler already set stays in place, and a second call changes nothing.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /** Sends the uid with the site code to the server off the UI thread; the answer goes to the callback. */
    public static void registerUid(Context context, final ServerUtil.ResultInterface callback, String uid) throws IOException {
        // A malformed WEB_URL throws here, on the caller's thread, before any thread starts.
        final URL url = new URL(AppConfig.WEB_URL + "/api/register_uid");
        // For uid "user1" the body is site_code=A001&uid=user1; a null uid is sent as an empty
        // value.
        final byte[] body = ("site_code=" + UrlEncoder.encode(AppConfig.SITE_CODE) + "&uid=" + UrlEncoder.encode(uid)).getBytes("UTF-8");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        // The \A delimiter makes the whole reply one token. The callback runs on
                        // this worker thread, not the UI thread.
                        callback.callbackResult(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                } catch (IOException e) {
                    // A failed connection, or an error status (getInputStream throws for one), is
                    // only logged, so the callback never runs.
                    Log.e("test", "registerUid failed", e);
                }
            }
        }).start();
    }
}
