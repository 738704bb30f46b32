/*
 * Shows the address-setting web page and gives it the device location. The first URL carries lon
 * and lat when the location permission is granted and a location is available. The page can later
 * call getLonLat through "PaperlotBridge", which either asks for the permission, shows the
 * location settings alert, or sends coordinates back by calling setLonLat in the page. One lazily
 * built gpsInfo is shared by the bridge, buildAddressUrl and onResume. Every link goes through
 * handleUrl, which closes on "closeplc", loads app hosts in place and hands other URLs to outside
 * apps.
 */
package co.kr.tordeno.yogerpresso;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.kr.tordeno.yogerpresso.util.GpsInfo;

import app.core.common.base.AppConfig;
import app.core.common.base.util.PrefStore;

public class SetAddressActivity extends Activity {

    public WebView webView;
    /**
     * Created on first use by whichever of buildAddressUrl, onResume or getLonLat runs first while
     * the permission is held, and left null while it is missing.
     */
    public GpsInfo gpsInfo = null;


    /*****************************************************************
     ****                       CLICK EVENT                         ***
     *****************************************************************/
    public void clickBack(final View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    public class AddressJsBridge {

        @JavascriptInterface
        public void getLonLat() {
            // From M on, the permission is checked at run time, and a missing one shows the dialog
            // and stops. Below M that check is skipped because permissions are granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Bridge calls arrive off the UI thread, so dialogs are posted with
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes a title and message, and the dialog's OK button opens this
                            // app's settings page.
                            showPermissionDialog("\uc704\uce58\uc815\ubcf4 \uad8c\ud55c", "\uc704\uce58\uc815\ubcf4 \uad8c\ud55c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4. \ubaa8\ubc14\uc77c \uc8fc\ubb38\uc744 \ud558\uc2dc\ub824\uba74 \uc704\uce58\uc815\ubcf4 \uad8c\ud55c\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \uc124\uc815\uc73c\ub85c \uc774\ub3d9 \ud6c4 \uc704\uce58\uc815\ubcf4 \uad8c\ud55c\uc5d0 \uccb4\ud06c \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c");
                        }
                    });
                    return;
                }

                if (gpsInfo == null) {
                    gpsInfo = new GpsInfo(SetAddressActivity.this);
                }

                if (!gpsInfo.isLocationAvailable()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gpsInfo.showSettingsAlert();
                        }
                    });
                    return;
                } else {
                    gpsInfo.getLocation();
                }

                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());

                // The WebView must be driven from its own thread, hence post. Values are put into
                // the script as text: lon 127.0 and lat 37.5 give javascript:setLonLat('127.0',
                // '37.5').
                webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            } else {
                if (gpsInfo == null) {
                    gpsInfo = new GpsInfo(SetAddressActivity.this);
                }

                if (!gpsInfo.isLocationAvailable()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gpsInfo.showSettingsAlert();
                        }
                    });
                    return;
                } else {
                    gpsInfo.getLocation();
                }

                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());

                webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:setLonLat('" + gpsInfo.getLongitude() + "', '" + gpsInfo.getLatitude() + "')");
                    }
                });
            }

        }
    }

    /**
     * Always returns true, so the WebView never follows a link by itself. "closeplc" anywhere in
     * the URL wins, even on an app host.
     */
    public boolean handleUrl(String url) {
        if (url.contains("closeplc")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        } else if (isAppWebUrl(url)) {
            this.webView.loadUrl(url);

        } else {
            try {
                // Non-app URLs such as tel: or market links go to whatever app handles
                // ACTION_VIEW. When none exists, the link is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d("test", "no activity for " + url);
            }
        }
        return true;
    }

    /**
     * Compares only scheme and host, ignoring case. A URL without a host, such as "tel:123",
     * returns false and goes to the outside-app branch.
     */
    private static boolean isAppWebUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (host == null || scheme == null) {
            return false;
        }
        for (String base : new String[]{AppConfig.WEB_URL, AppConfig.SUB_WEB_URL}) {
            Uri baseUri = Uri.parse(base);
            if (host.equalsIgnoreCase(baseUri.getHost()) && scheme.equalsIgnoreCase(baseUri.getScheme())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the bare addr_set.php URL when the permission is missing or no location is
     * available. Otherwise it appends the fix, for example ".../addr_set.php?lon=127.0&lat=37.5".
     */
    public String buildAddressUrl() {
        String url = AppConfig.WEB_URL + "/" + AppConfig.FOLDER_NAME + "/addr_set.php";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return url;
            }

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(SetAddressActivity.this);
            }
            if (!gpsInfo.isLocationAvailable()) {
                return url;

            } else {
                gpsInfo.getLocation();
                url = url + "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            }

        } else {
            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(SetAddressActivity.this);
            }
            if (!gpsInfo.isLocationAvailable()) {
                return url;
            } else {
                gpsInfo.getLocation();
                url = url + "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            }
        }

        return url;

    }

    /**
     * Must run after setContentView, since it looks up views. Each stored value has to be a color
     * string Color.parseColor accepts, such as "#RRGGBB".
     */
    public void applyThemeColors() {
        RelativeLayout topViewLayout = findViewById(R.id.topView);
        topViewLayout.setBackgroundColor(Color.parseColor(PrefStore.getValue(SetAddressActivity.this,PrefStore.KEY_TITLE_BAR_COLOR)));

        ImageButton backBtn = findViewById(R.id.closeButton);
        backBtn.setColorFilter(Color.parseColor(PrefStore.getValue(SetAddressActivity.this,PrefStore.KEY_TITLE_TEXT_COLOR)));

        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setTextColor(Color.parseColor(PrefStore.getValue(SetAddressActivity.this,PrefStore.KEY_TITLE_TEXT_COLOR)));
    }

    @Override
    public void finish() {
        super.finish();
        // Every close, whether by clickBack, "closeplc" or Back, uses the slide-down exit
        // animation.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }
    /*****************************************************************
     ****                       OVERIDE FUNC                         ***
     *****************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_address);
        applyThemeColors();

        // init web view & setting

        this.webView = findViewById(R.id.externalWebView);
        // Replaced by setupWebViewClient a few lines below, and the later client is the one that
        // takes effect.
        this.webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = this.webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        setupWebViewClient();


        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Added before loadUrl so the first page load can already call getLonLat.
        webView.addJavascriptInterface(new AddressJsBridge(), "PaperlotBridge");

        // The URL is built at creation time, so a permission granted later does not change it. The
        // page must then ask through getLonLat.
        this.webView.loadUrl(buildAddressUrl());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(SetAddressActivity.this);
            }

            gpsInfo.getLocation();

        } else {
            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(SetAddressActivity.this);
            }
            gpsInfo.getLocation();
        }
    }

    public final void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cookies set by the page are written to storage after each load, with
                // CookieSyncManager before Lollipop and CookieManager.flush from Lollipop on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("test", "page Error+ " + errorCode + " : " + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("test", "page Error + " + error.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return SetAddressActivity.this.handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return SetAddressActivity.this.handleUrl(url);
            }

        });
    }

    public void showPermissionDialog(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens this app's details screen in system settings, found by the "package:"
                // URI, where the user can grant the location permission. Cancel only closes the
                // dialog.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
