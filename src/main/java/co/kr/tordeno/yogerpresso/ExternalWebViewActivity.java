/*
 * Hosts a site page in a WebView opened through putUrlAndTitle and sends every navigation through
 * handleUrl. Phone and mail schemes go to system apps and off-site or listed links go to an
 * external viewer. A main.php link returns to the caller, a different in-site page opens a new
 * instance of this activity, and anything else loads in place with location parameters. Page
 * script reaches the activity through JsBridge, registered as "PaperlotBridge". The bridge can
 * store a location flag, close the view, clear preferences and restart login, or run the
 * withdrawal chain: unlinkMember, then the page's withdraw() script, then showUnlinkDoneDialog.
 * onResume creates GpsInfo only when fine location permission is held, and onPause stops its
 * updates.
 */
package co.kr.tordeno.yogerpresso;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.kr.tordeno.yogerpresso.util.GpsInfo;

import com.kakao.usermgmt.LoginButton;

import app.core.common.base.AppConfig;
import app.core.common.base.util.PrefStore;

import e.b.d.h.c_2;

public class ExternalWebViewActivity extends Activity {

    /**
     * Stays null until onResume finds the location permission, which is why addLocationParams and
     * onPause check for null.
     */
    public GpsInfo gpsInfo = null;

    /**
     * startPath is the page path of the launch URL, and handleUrl compares it against each link to
     * tell the same page from a different one.
     */
    public String url, startPath;
    public WebView webView;
    public Handler handler;

    public static void putUrlAndTitle(Intent intent, String url, String title) {
        intent.putExtra("external_url", url);
        intent.putExtra("external_title", title);
    }

    /**
     * Adds coordinates only when a fix is available and the URL has no "lon=" yet. Example:
     * "list.php?id=3" becomes "list.php?id=3&lon=1.5&lat=2.5", while "home" becomes
     * "home?lon=1.5&lat=2.5".
     */
    public String addLocationParams(String url) {
        if (gpsInfo != null && gpsInfo.isLocationAvailable()) {

            if (!url.contains("lon=")) {
                if (url.contains(".php?")) {
                    return url + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                } else {
                    return url + "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                }
            }
        }
        return url;
    }

    public boolean handleUrl(String url) {
        // The path is computed up front because the final branch compares it with startPath.
        String path = extractPagePath(url);
        // The branch order matters: scheme URLs are tested before the domain check, because a
        // "tel:" URL lacks WEB_URL and would otherwise be sent to ACTION_VIEW.
        if (url.startsWith("callto:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("callto", "tel")));
            startActivity(intent);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.contains("closeplc")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return true;
        } else if (!url.contains(AppConfig.WEB_URL)
                || url.contains("yogerpresso.co.kr")
                || url.contains("instagram")
                || url.contains("facebook")) {

            // A URL that lacks WEB_URL, or that contains any of the listed names even when it has
            // WEB_URL, is handed to an outside app through ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
            return true;
        } else if ((url.startsWith(AppConfig.WEB_URL) || url.startsWith(AppConfig.SUB_WEB_URL))
                && url.contains("main.php")) {
            // A main.php URL under either base URL is returned to the caller with RESULT_OK,
            // carrying the full URL.
            Intent intent = new Intent();
            intent.putExtra(MainActivity.SELECT_BRANCH_URL_EXTRA, url);

            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else if ((url.startsWith(AppConfig.WEB_URL) || url.startsWith(AppConfig.SUB_WEB_URL))
                && !path.equalsIgnoreCase(startPath)) {
            // A different page opens stacked, with a null title, and its own startPath. Example:
            // with startPath "store_select", a link to ".../menu.php" has path "menu" and opens a
            // new screen, and links back to "menu" then load in place there.
            Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
            ExternalWebViewActivity.putUrlAndTitle(intent, url, null);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
            return true;
        }

        // What is left is the same page. It is loaded here with location parameters, and true is
        // returned because this call already issues the load.
        webView.loadUrl(addLocationParams(url));
        return true;
    }

    public void clickBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Example: "/<FOLDER_NAME>/store_select.php?x=1" has path "/<FOLDER_NAME>/store_select.php",
     * which reduces to "store_select". A URL with no path is returned whole.
     */
    public String extractPagePath(String url) {
        String page = Uri.parse(url).getPath();

        if (page == null) {
            return url;
        }

        page = page.replace("/" + AppConfig.FOLDER_NAME + "/", "");
        page = page.replace(".php", "");

        return page;
    }

    public class JsBridge {
        @JavascriptInterface
        public void setLocation(String arg) {
            // The raw argument string is stored as-is under KEY_LOCATION_ENABLED.
            PrefStore.putString(getApplicationContext(), PrefStore.KEY_LOCATION_ENABLED, arg);
        }
        @JavascriptInterface
        public void closeView(String arg) {
            setResult(RESULT_CANCELED);
            finish();
        }

        @JavascriptInterface
        public void memberUnlink(String arg) {
            unlinkMember(arg);
        }

        @JavascriptInterface
        public void memberUnlinkFinish(String arg) {
            showUnlinkDoneDialog();
        }

        @JavascriptInterface
        public void logOut(String arg) {
            // All preferences are cleared, and NEW_TASK with CLEAR_TASK removes this task's
            // activities before the login screen starts.
            PrefStore.clear(getApplicationContext());

            Intent intent = new Intent(ExternalWebViewActivity.this, LoginWebViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * An argument containing "kakao" goes through the callback registered below. Two of its
     * outcomes call withdraw(), one shows showKakaoLogoutDialog, and one only logs the error. Any
     * other argument calls withdraw() at once.
     */
    public void unlinkMember(String arg) {
        Log.e("test", "memberUnlink : " + arg);
        // kakao
        if (arg.contains("kakao")) {
            e.b.d.f.c().f(new c_2() {
                @Override
                public void e(e.b.c.c_2 errorResult) {
                    e.b.e.f.e.a_2.e(errorResult.toString());
                }

                @Override
                public void i() {
                    Log.d("test", "onNotSignedUp");
                    callWithdrawScript();
                }

                @Override
                public void j(e.b.c.c_2 errorResult) {
                    Log.d("test", "onSessionClosed");
                    showKakaoLogoutDialog();
                }

                @Override
                public void g(Long userId) {
                    callWithdrawScript();
                }
            });
        }
        else {
            callWithdrawScript();
        }
    }

    public void showUnlinkDoneDialog() {
        // The dialog is built on the UI thread. Pressing OK clears preferences and relaunches
        // LoginWebViewActivity in a fresh task.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ExternalWebViewActivity.this);

                        alert.setMessage("회원탈퇴가 완료되었습니다");

                        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PrefStore.clear(ExternalWebViewActivity.this);

                                // Posting defers the activity launch until the click callback has
                                // returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(ExternalWebViewActivity.this, LoginWebViewActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });

                        alert.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void finish() {
        super.finish();
        // This exit animation mirrors the slide_in_right_to_left entry that handleUrl uses when it
        // opens a new screen.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_left_to_right);
    }

    public final void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Cookies are persisted after every page load, through CookieSyncManager before
                // Lollipop and CookieManager.flush afterwards.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                }
                else {
                    CookieManager.getInstance().flush();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("test", "page Error + " + error.toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("test", "page Error+ " + errorCode + " : " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // Both overloads return handleUrl's result, which is always true, so the WebView
                // never loads a link on its own.
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                return handleUrl(url);
            }
        });
    }

    /**
     * The OK button triggers the Kakao login by clicking a LoginButton, which is added invisibly
     * and then removed.
     */
    public void showKakaoLogoutDialog() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ExternalWebViewActivity.this);

                        alert.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");

                        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Start the Kakao login flow through a hidden, temporary login button
                                                LoginButton loginButton = new LoginButton(ExternalWebViewActivity.this) ;
                                                // Child 0 of android.R.id.content is the root view
                                                // inflated from activity_external, so the button is
                                                // attached inside the activity's own layout.
                                                ViewGroup rootView = findViewById(android.R.id.content) ;
                                                ViewGroup contentView = (ViewGroup) rootView.getChildAt(0);

                                                contentView.addView(loginButton);
                                                loginButton.setVisibility(View.INVISIBLE);
                                                loginButton.callOnClick();

                                                // Remove it!
                                                contentView.removeView(loginButton);
                                            }
                                        });

                                    }
                                }).start();
                            }
                        });

                        alert.show();
                    }
                });
            }
        }).start();
    }

    public void callWithdrawScript() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because WebView calls must be made there, while callers
                // include bridge and callback threads. It invokes a global withdraw() function
                // expected on the loaded page.
                webView.loadUrl("javascript:withdraw()");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external);

        handler = new Handler(getMainLooper());

        webView = findViewById(R.id.externalWebView);

        Intent intent = getIntent();
        url = intent.getStringExtra("external_url");
        // Fixed once from the launch URL, so a same-page check in handleUrl always compares
        // against the first page.
        startPath = extractPagePath(url);

        String title = intent.getStringExtra("external_title");

        RelativeLayout topView = findViewById(R.id.topView);
        // Both colors are parsed from stored preference strings.
        topView.setBackgroundColor(Color.parseColor(PrefStore.getValue(this,PrefStore.KEY_TITLE_BAR_COLOR)));

        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setTextColor(Color.parseColor(PrefStore.getValue(this,PrefStore.KEY_TITLE_TEXT_COLOR)));
        if (title != null && title.length() > 0) {
            titleTextView.setText(title);
        }

        if (url.contains("store_select")) {
            titleTextView.setText("매장 선택");
        }
        // The top bar is hidden whatever title was set above, so the title text is not visible.
        topView.setVisibility(View.GONE);

        // This plain client is replaced by setupWebViewClient below, because the last client set
        // is the one used.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        setupWebViewClient();
        // Page script calls the bridge methods under this name, for example
        // PaperlotBridge.closeView(...).
        webView.addJavascriptInterface(new JsBridge(), "PaperlotBridge");
        webView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gpsInfo != null)
            gpsInfo.stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On Android M and above the permission is checked at runtime. Without it, onResume
        // returns with gpsInfo still null, so addLocationParams leaves URLs unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (gpsInfo == null) {
                gpsInfo = new GpsInfo(this);
            }
        }
        else if (gpsInfo == null) {
            gpsInfo = new GpsInfo(this);
        }
        // Location requests restart on every resume and are stopped again in onPause.
        gpsInfo.getLocation();
    }
}
