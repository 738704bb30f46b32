/*
 * Shows a web page in a WebView and ends with a result for the caller. The page comes from the
 * "external_url" extra. When the page navigates to a "uid:" URL, the activity finishes with
 * RESULT_OK and the text after the prefix under MainActivity.GET_UID_EXTRA. When the page's script
 * closes its window, or the console reports that the window could not be closed, it finishes with
 * RESULT_CANCELED. Both shouldOverrideUrlLoading overloads run the same check and post the result
 * through the main-thread handler created in onCreate.
 */
package co.kr.tordeno.yogerpresso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CertWebViewActivity extends Activity {

    /**
     * Bound to the main looper in onCreate, before any WebView callback can post to it.
     */
    public Handler handler;

    public WebView webView;

    public void clickBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, including the result paths, gets the slide-down exit animation.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external);

        handler = new Handler(getMainLooper());

        webView = findViewById(R.id.externalWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // Example: "uid:12345" split on "uid:" gives ["", "12345"], so index 1 carries
                // "12345" as the extra.
                if (url.startsWith("uid:")) {
                    // Posting defers setResult and finish to the main looper until after this
                    // callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra(MainActivity.GET_UID_EXTRA, url.split("uid:")[1]);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                // The URL check only adds a side effect, so the WebView's default decision about
                // the load is kept.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (url.startsWith("uid:")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra(MainActivity.GET_UID_EXTRA, url.split("uid:")[1]);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        WebSettings webSettings = webView.getSettings();

        // Scripts may open windows, and onCloseWindow below turns a script-driven close into a
        // cancel.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // The match ignores case, and this exact console text is treated the same as a
                // window close.
                if (cm.message().equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                return super.onConsoleMessage(cm);
            }
        });

        Intent intent = getIntent();
        // The key matches ExternalWebViewActivity.putUrlAndTitle, and a null URL leaves the view
        // empty.
        String url = intent.getStringExtra("external_url");

        if (url != null) {
            Log.d("test", "url : " + url);
            webView.loadUrl(url);
        }
    }
}
