/*
 * A WebView that keeps its pages' navigation inside the app. Every url goes through handleUrl,
 * which reloads the root page with the location attached, hands other app pages to the
 * WebCallback, and passes other schemes to another app. Calls from page script arrive on JsBridge
 * and reach the main thread through toCallback. WaldWebViewClient tracks load failures to show or
 * hide an optional error view. The screen must set the callback and root url before links are
 * followed, because handleUrl uses both directly.
 */
package co.kr.tordeno.yogerpresso;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.common.base.AppConfig;
import app.core.common.base.util.PrefStore;

/**
 * The web view of the main screen's pages. Its pages reach the screen through the
 * "PaperlotBridge" JavaScript interface and through the urls they open.
 */
public class WaldWebView extends WebView {

    public interface WebCallback {
        void onLocationPermissionNeeded();

        void updateGpsLocation();

        String attachLocation(String path);

        void openExternalPage(String path);

        void openExternalActivity(String path);

        void openWebLink(String urlStr);

        void openSideMenu();

        void closeSideMenu();

        void onMemberUnlink(String link);

        void showMembershipWithdrawn();

        void relogin();

        void closeExternalPage();
    }

    /**
     * Every bridge lambda reads this at run time, so replacing it redirects calls that are already
     * queued.
     */
    public WebCallback callback;
    public String rootUrl;
    public View errorImageView;
    /**
     * Set by an error during the current load and cleared when the next page starts, so
     * onPageFinished keeps the error view up for a failed page.
     */
    public boolean loadFailed;
    public Handler handler = new Handler(Looper.getMainLooper());

    public WaldWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // JsBridge methods run on a WebView background thread, not the UI thread, which is why
        // each one goes through toCallback.
        addJavascriptInterface(new JsBridge(), "PaperlotBridge");
        setWebViewClient(new WaldWebViewClient());
    }

    public void setCallback(WebCallback callback) {
        this.callback = callback;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public void setErrorImageView(View errorImageView) {
        this.errorImageView = errorImageView;
    }

    /**
     * The root page (the part before "php" compared, as the back key does) loads in place with the
     * location attached; another page of the app's web opens as an external page; tel:, mailto:
     * and outside links open the matching app.
     */
    public boolean handleUrl(String url) {
        // Compares the text before the first "php". The root "X/app/main.php?pid=A001" and
        // "X/app/main.php?x=1" both give "X/app/main." and match, while "X/app/stamp_card.php"
        // does not. A url with no "php" is compared whole. This check comes first because the root
        // page also lies under WEB_URL.
        if (rootUrl != null && url.split("php")[0].equalsIgnoreCase(rootUrl.split("php")[0])) {
            loadUrl(callback.attachLocation(url));
        } else if (url.startsWith(AppConfig.WEB_URL) || url.startsWith(AppConfig.SUB_WEB_URL)) {
            callback.openExternalPage(url);
        } else if (url.startsWith("tel:")) {
            getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else if (url.startsWith("mailto:")) {
            getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        } else {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Always true, so the WebView never loads a url on its own; the root page loads only
        // through the loadUrl above.
        return true;
    }

    /** Runs a bridge call on the UI thread, once a screen has set the callback. */
    public void toCallback(final Runnable call) {
        // The post happens even when callback is null. The null check runs later on the main
        // thread, so a call made before setCallback is dropped rather than kept.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    call.run();
                }
            }
        });
    }

    public class WaldWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame failure shows the error view; a failing image or script leaves the
            // page up.
            if (request.isForMainFrame()) {
                showError();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older overload carries no request, so every error it reports shows the error
            // view.
            showError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageStarted clears loadFailed and errors set it, so the error view hides only
            // after a load with no error.
            if (!loadFailed && errorImageView != null) {
                errorImageView.setVisibility(View.GONE);
            }
        }

        private void showError() {
            loadFailed = true;
            if (errorImageView != null) {
                errorImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void onLocationPermissionNeeded() {
            toCallback(() -> callback.onLocationPermissionNeeded());
        }

        @JavascriptInterface
        public void getLonLat() {
            toCallback(() -> callback.updateGpsLocation());
        }

        @JavascriptInterface
        public void openExternalPage(final String path) {
            toCallback(() -> callback.openExternalPage(path));
        }

        @JavascriptInterface
        public void openExternalActivity(final String path) {
            toCallback(() -> callback.openExternalActivity(path));
        }

        @JavascriptInterface
        public void openWebLink(final String urlStr) {
            toCallback(() -> callback.openWebLink(urlStr));
        }

        @JavascriptInterface
        public void openSideMenu() {
            toCallback(() -> callback.openSideMenu());
        }

        @JavascriptInterface
        public void closeSideMenu() {
            toCallback(() -> callback.closeSideMenu());
        }

        /**
         * The argument is ignored here, as in memberUnlinkFinish and logOut.
         */
        @JavascriptInterface
        public void closeView(String arg) {
            toCallback(() -> callback.closeExternalPage());
        }

        @JavascriptInterface
        public void memberUnlink(final String arg) {
            toCallback(() -> callback.onMemberUnlink(arg));
        }

        @JavascriptInterface
        public void memberUnlinkFinish(String arg) {
            toCallback(() -> callback.showMembershipWithdrawn());
        }

        @JavascriptInterface
        public void logOut(String arg) {
            toCallback(() -> callback.relogin());
        }

        @JavascriptInterface
        public void setLocation(String arg) {
            // Runs directly on the bridge thread and needs no callback, because it only stores the
            // page's string in PrefStore.
            PrefStore.putString(getContext(), PrefStore.KEY_LOCATION_ENABLED, arg);
        }
    }
}
