/*
 * Runs the login web page in a WebView and joins it to a native social sign-in flow. The page
 * calls loginSocialKakao through the "PaperlotBridge" interface, which clicks kakaoLoginButton; a
 * session opened on authHelper leads through requestConsent to fetchUserInfo. fetchUserInfo builds
 * an agreement URL from the profile and starts a new instance of this activity with it, and
 * onCreate loads that URL only if it points at an app host. Every link the page follows goes
 * through handleUrl: a "uid:" link stores and registers the user id and then opens MainActivity. A
 * user_init page closes this screen, and app pages load in place.
 */
package co.kr.tordeno.yogerpresso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.usermgmt.LoginButton;
import com.waldget.stamp.WaldNDK;
import com.waldget.stamp.util.ServerUtil;

import app.core.common.base.AppConfig;
import app.core.common.base.auth.SocialAuthHelper;
import app.core.common.base.api.ApiClient;
import app.core.common.base.util.PrefStore;
import app.core.common.base.util.UrlEncoder;

import e.b.a.p;
import e.b.c.c_2;
import e.b.d.f;
import e.b.d.j.a_2;
import e.b.d.j.c.e_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebViewActivity extends Activity implements SocialAuthHelper.AuthCallback {

    /**
     * Its own history is walked by dispatchKeyEvent, and handleUrl and onCreateWindow load pages
     * into it.
     */
    public WebView webView;    // 로그인 WebView
    public WaldNDK waldNdk = new WaldNDK();    // NDK Class
    /**
     * Built on the main looper in onCreate and null before that; handleUrl posts the user_init
     * finish and the MainActivity start through it.
     */
    public Handler handler;
    public SocialAuthHelper authHelper;
    /**
     * Clicked from LoginJsBridge and shown only while a user_login page is loaded.
     */
    public LoginButton kakaoLoginButton;

    @Override
    public void onSessionOpened(a_2 profile) {
        e_2 account = profile.m();
        // The account object is passed on, and requestConsent decides from its four checks which
        // scopes to ask for.
        requestConsent(account);
    }

    @Override
    public void onSessionError(e.b.e.e.a_2 sessionError) {
        // - kakao login error
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && this.webView.canGoBack()) {

            // Back is consumed here only when the WebView has history; otherwise the framework
            // handles it and the activity can close.
            WebBackForwardList history = this.webView.copyBackForwardList();
            int stepBack;
            String curUrl = this.webView.getUrl().split("php")[0];
            // 같은 페이지(php 이전 경로)가 연속된 히스토리는 한 번에 건너뛴다
            for (stepBack = 1; stepBack < history.getSize(); stepBack++) {
                WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - stepBack);
                if (item != null) {
                    String url = item.getUrl().split("php")[0];
                    if (curUrl.equalsIgnoreCase(url) && !url.startsWith("uid:")) {
                        curUrl = url;
                        continue;
                    }
                    break;
                }
            }

            // When every earlier entry matched, stepBack reaches the history size, nothing is done
            // here, and the key goes to super.
            if (stepBack < history.getSize()) {
                if (stepBack != 1) {
                    this.webView.goBackOrForward(-1 * stepBack);
                } else {
                    this.webView.goBack();
                }
                return true;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    public class LoginJsBridge {

        /**
         * The bridge thread is not the UI thread, so the button click is posted with
         * runOnUiThread. The string argument is not used.
         */
        @JavascriptInterface
        public void loginSocialKakao(String str){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kakaoLoginButton.callOnClick();
                }
            });
        }
    }

    /**
     * Collects a scope name for each check that is true on the account. An empty list is still
     * passed to p.w().T.
     */
    public final void requestConsent(e_2 account) {
        // 카카오 PermissionRequester 정의
        List<String> permissions = new ArrayList<>();

        if (account.d()) {
            permissions.add("account_email");
        }
        if (account.g()) {
            permissions.add("gender");
        }
        if (account.e()) {
            permissions.add("age_range");
        }
        if (account.f()) {
            permissions.add("birthday");
        }

        // 카카오 로그인창 띄우기
        p.w().T(this, permissions, new e.b.a.a_2() {
            @Override
            public void a(e.b.a.s.b.a_2 result) {
                // Only the a(...) path continues to fetchUserInfo. The b(...) path is empty, so
                // nothing on screen follows it.
                Log.e("test", "token received");
                fetchUserInfo();
            }

            @Override
            public void b(c_2 result) {

            }
        });

    }

    public void fetchUserInfo(){
        // 카카오 프로필 정보 호출
        f.c().d(new e.b.d.h.b_2() {
            @Override
            public void g(a_2 kakaoProfile) {

                Log.e("test", "kakao : " + kakaoProfile.toString());
                e_2 kakaoAccount = kakaoProfile.m();

                // The defaults "0", "0" and "" are sent when the profile has no gender or age
                // range. birthday is overwritten below whatever the value.
                String age_range = "0";
                String gender = "0";
                String birthday = "";

                Log.e("test", "::: " + kakaoProfile.l() + " : " + kakaoAccount.a() + " : " + kakaoAccount.c());
                if (kakaoAccount.c() != null){
                    // Gender is coded as MALE "1", FEMALE "2" and OTHER "3". OTHER falls into
                    // default, which only breaks, so the result is the same.
                    switch (kakaoAccount.c()){
                        case MALE:
                            gender = "1";
                            break;
                        case FEMALE:
                            gender = "2";
                            break;
                        case OTHER:
                            gender = "3";
                        default:
                            break;
                    }
                }
                if (kakaoAccount.a() != null){
                    String age = kakaoAccount.a().b();
                    // Only the first character is kept, so an age range string starting with "3"
                    // gives age_range "3".
                    age_range = "" + age.charAt(0);
                }
                birthday = kakaoAccount.b();

                // Appends social_type, social_id, nickname, age_range, birthday and gender to the
                // agreement URL from waldNdk. The nickname and birthday are URL-encoded and the id
                // and codes are not.
                String loginUrl = waldNdk.getUserAgreeUrl(AppConfig.SITE_CODE);
                loginUrl += "&social_type=kakao&social_id=" + kakaoProfile.l() + "&nickname=" + UrlEncoder.encode(kakaoProfile.n());
                loginUrl += "&age_range=" + age_range + "&birthday=" + UrlEncoder.encode(birthday) + "&gender=" + gender;

                // Opens a fresh LoginWebViewActivity instead of loading the URL here. The URL goes
                // in the "login_web_url" extra, which onCreate reads and loads after isAppWebUrl
                // accepts it.
                Intent intent = new Intent(getApplicationContext(), LoginWebViewActivity.class);
                LoginWebViewActivity.putLoginUrl(intent, loginUrl);
                startActivity(intent);
            }

            @Override
            public void e(c_2 errorResult) {
                Log.e("test", "failed to get user info. msg=" + errorResult);
            }

            @Override
            public void j(c_2 exception) {
                Log.e("test", "onSessionClosed : " + exception.toString());
            }
        });
    }

    /**
     * Always returns true, so the WebView never loads a link by itself. A URL that matches none of
     * the branches is dropped. The "uid:" check comes first, so such a link never reaches the host
     * checks.
     */
    public final boolean handleUrl(String url) {

        if (url.startsWith("uid:")) {
            // "uid:abc123" gives "abc123". The id is saved in PrefStore before
            // ApiClient.registerUid is called, so it is stored even if registration throws
            // IOException.
            String uid = url.split("uid:")[1];
            PrefStore.setUid(this,uid);
            try {
                ApiClient.registerUid(LoginWebViewActivity.this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String result) {
                        // 결과값을 처리하는 함수입니다.
                        Log.d("test", "result : " + result);
                    }
                }, uid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // getLocationPermission is called off the UI thread. Its callback saves "location"
            // only when "result" is "200", ignoring case. A JSON error is printed and the move to
            // the main screen still happens.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerUtil.getLocationPermission(new ServerUtil.ResultInterface() {
                            @Override
                            public void callbackResult(String _result) {

                                String result = _result.trim();
                                Log.e("test", "result app info : " + result);
                                try {
                                    JSONObject resultJson = new JSONObject(result);
                                    if (resultJson.getString("result").equalsIgnoreCase("200")) {
                                        String location = resultJson.getString("location");
                                        PrefStore.putString(getApplicationContext(),PrefStore.KEY_LOCATION_ENABLED,location);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // 메인화면으로 이동
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginWebViewActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Posted so the start always runs on the main
                                                // looper. NEW_TASK with CLEAR_TASK removes this
                                                // login screen from the task, so Back from
                                                // MainActivity does not come back here.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(LoginWebViewActivity.this, MainActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }, AppConfig.SITE_CODE, uid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } else if (url.contains(AppConfig.FOLDER_NAME + "/user_init")) {
            // A user_init page closes the screen before it loads.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else if (url.startsWith(AppConfig.WEB_URL) || url.startsWith(AppConfig.SUB_WEB_URL)) {
            // Any app page loads in this same WebView, and the native button is shown only on
            // pages whose URL contains user_login.
            if (url.contains("user_login")){
                kakaoLoginButton.setVisibility(View.VISIBLE);
            }else {
                kakaoLoginButton.setVisibility(View.GONE);
            }
            this.webView.loadUrl(url);
        }
        return true;


    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 카카오 로그인 REQUEST CODE 처리
        if (p.w().y(requestCode, resultCode, data)) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }


    }

    /*****************************************************************
    ****                       OVERRIDE FUNC                       ***
    *****************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        //Get Login WebView URL
        Intent intent = getIntent();
        String loginUrl = intent.getStringExtra("login_web_url");

        // Must exist before any page loads, because handleUrl posts to it.
        this.handler = new Handler(getMainLooper());

        this.kakaoLoginButton = findViewById(R.id.kakaoLoginButton);

        //Init Login WebView
        this.webView = findViewById(R.id.loginWebView);
        // Both shouldOverrideUrlLoading overloads go to handleUrl, so the request-based and the
        // string-based callbacks act the same.
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

        });

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                LoginWebViewActivity.this.setResult(RESULT_CANCELED);
                LoginWebViewActivity.this.finish();

            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.message();
                // The same cancel happens when the WebView logs this exact refusal to close a
                // window, so a close attempt on a window the script did not open still ends the
                // screen.
                if (msg.equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {
                    LoginWebViewActivity.this.setResult(RESULT_CANCELED);
                    LoginWebViewActivity.this.finish();
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A popup is opened in a throwaway child WebView. When its first page finishes,
                // that URL loads in the main webView and the child is destroyed, so popups never
                // stay on screen.
                WebView childWebView = new WebView(view.getContext());
                childWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {

                        webView.loadUrl(url);
                        view.destroy();
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // Added before the first loadUrl so the first page can already call loginSocialKakao.
        this.webView.addJavascriptInterface(new LoginJsBridge(), "PaperlotBridge");

        // 세션 콜백 등록
        this.authHelper = new SocialAuthHelper();
        // authHelper is initialised before it is handed to p.w().r, and its onSessionOpened and
        // onSessionError above receive the callbacks.
        this.authHelper.init(this);
        p.w().t();
        p.w().r(this.authHelper);

        // A missing extra or a URL off the app hosts falls back to the login URL from waldNdk.
        if (loginUrl == null || !isAppWebUrl(loginUrl)) {
            this.webView.loadUrl(this.waldNdk.getUserLoginUrl(AppConfig.SITE_CODE));
        } else {
            this.webView.loadUrl(loginUrl);
        }
    }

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
     * The key must stay the same as the one read by getStringExtra in onCreate.
     */
    public static void putLoginUrl(Intent intent, String loginUrl) {
        intent.putExtra("login_web_url", loginUrl);
    }



}
