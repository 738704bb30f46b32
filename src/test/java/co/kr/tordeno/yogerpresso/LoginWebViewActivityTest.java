/*
 * Robolectric tests of LoginWebViewActivity. start builds the activity from an intent that may
 * carry a login url. client gets the WebViewClient of its web view, so a test can feed urls as if
 * a page navigated. The TestSupport helpers drain or poll the main looper (idle, until) and read
 * the last loaded url or the next started activity. Two tests run with an HTTP server on the
 * configured web address.
 */
package co.kr.tordeno.yogerpresso;

import static co.kr.tordeno.yogerpresso.MainActivityTest.PAGES;
import static co.kr.tordeno.yogerpresso.TestSupport.app;
import static co.kr.tordeno.yogerpresso.TestSupport.fromPage;
import static co.kr.tordeno.yogerpresso.TestSupport.idle;
import static co.kr.tordeno.yogerpresso.TestSupport.loaded;
import static co.kr.tordeno.yogerpresso.TestSupport.nextStarted;
import static co.kr.tordeno.yogerpresso.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.waldget.stamp.WaldNDK;

import app.core.common.base.AppConfig;
import app.core.common.base.util.PrefStore;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LoginWebViewActivityTest {

    /**
     * Computed once from the site code; the activity loads this page when no url is given.
     */
    static final String LOGIN_URL = new WaldNDK().getUserLoginUrl(AppConfig.SITE_CODE);

    static LoginWebViewActivity start(String loginUrl) {
        Intent intent = new Intent(app(), LoginWebViewActivity.class);
        if (loginUrl != null) {
            LoginWebViewActivity.putLoginUrl(intent, loginUrl);
        }
        return Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
    }

    static WebViewClient client(LoginWebViewActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void opensTheLoginPageOrTheGivenAppPage() {
        // A null url gives the login page, an app page under PAGES is kept, and a url outside the
        // app's web is replaced by the login page.
        assertEquals(LOGIN_URL, loaded(start(null).webView));
        assertEquals(PAGES + "user_agree.php?pid=A001", loaded(start(PAGES + "user_agree.php?pid=A001").webView));
        assertEquals(LOGIN_URL, loaded(start("https://example.com/app/user_agree.php").webView));
    }

    @Test
    public void uidPageLogsInAndOpensMainInAClearedTask() throws Exception {
        AppServer server = AppServer.start();
        try {
            LoginWebViewActivity activity = start(null);
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "uid:user1"));
            // Main opens only after a server round trip off the main thread, so the test polls
            // instead of asserting at once.
            until(() -> shadowOf(app()).peekNextStartedActivity() != null);

            Intent main = nextStarted();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // Equality, not a bit test: the intent carries exactly these two flags.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
            assertEquals("user1", PrefStore.getUid(app()));
            // After the round trip the stored location setting reads "1".
            assertEquals("1", PrefStore.getValue(app(), PrefStore.KEY_LOCATION_ENABLED));
        } finally {
            server.stop();
        }
    }

    @Test
    public void uidPageOpensMainWhenTheServerAnswersNoJson() throws Exception {
        URI web = URI.create(AppConfig.WEB_URL);
        // Binds to the host and port of WEB_URL so the app's request lands here; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(web.getHost(), web.getPort()), 0);
        server.createContext("/", exchange -> {
            // A 200 reply that is not JSON must not keep main from opening.
            byte[] page = "<b>Warning</b>: database error".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            LoginWebViewActivity activity = start(null);
            client(activity).shouldOverrideUrlLoading(activity.webView, "uid:user1");
            until(() -> shadowOf(app()).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void routesUserInitAndAppPagesAndShowsKakaoOnlyOnLoginPages() {
        LoginWebViewActivity activity = start(null);
        client(activity).shouldOverrideUrlLoading(activity.webView, PAGES + "user_join.php");
        assertEquals(PAGES + "user_join.php", loaded(activity.webView));
        // The social login button hides on a page that is not a login page. It shows again for the
        // login url with an extra parameter.
        assertEquals(View.GONE, activity.kakaoLoginButton.getVisibility());

        client(activity).shouldOverrideUrlLoading(activity.webView, LOGIN_URL + "&retry=1");
        assertEquals(LOGIN_URL + "&retry=1", loaded(activity.webView));
        assertEquals(View.VISIBLE, activity.kakaoLoginButton.getVisibility());

        client(activity).shouldOverrideUrlLoading(activity.webView, "https://example.com/x");
        // A url outside the app's web leaves the loaded page as it was.
        assertEquals(LOGIN_URL + "&retry=1", loaded(activity.webView));

        client(activity).shouldOverrideUrlLoading(activity.webView, PAGES + "user_init.php");
        // The finish is posted, so the main looper is drained before the check.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kakaoLoginAsksConsentReadsTheProfileAndOpensTheAgreePage() throws Exception {
        // Age range "20~29" and FEMALE show up in the agree url below as age_range=2 and gender=2;
        // birthday 0101 passes through unchanged.
        e.b.d.j.c.e_2 account = new e.b.d.j.c.e_2(new e.b.d.j.c.a("20~29"), "0101", e.b.d.j.c.b.FEMALE);
        e.b.a.p.w().signIn(new e.b.d.j.a_2(42, "홍 길동", account));
        LoginWebViewActivity activity = start(null);

        // fromPage calls the bridge as a page would. Nothing has started until idle drains the
        // posted work.
        fromPage(() -> ((LoginWebViewActivity.LoginJsBridge) shadowOf(activity.webView).getJavascriptInterface("PaperlotBridge")).loginSocialKakao(""));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        idle();

        // All four account flags checked here must stay false.
        assertFalse(account.d() || account.e() || account.f() || account.g());
        Intent agree = nextStarted();
        assertEquals(LoginWebViewActivity.class.getName(), agree.getComponent().getClassName());
        // The expected url is WaldNDK's agree page plus social_type, the profile id 42, the
        // form-encoded nickname (space as '+'), age_range, birthday and gender.
        assertEquals(new WaldNDK().getUserAgreeUrl(AppConfig.SITE_CODE) + "&social_type=kakao&social_id=42"
                + "&nickname=%ED%99%8D+%EA%B8%B8%EB%8F%99&age_range=2&birthday=0101&gender=2", agree.getStringExtra("login_web_url"));

        e.b.a.p.w().signOut();
        activity.kakaoLoginButton.callOnClick();
        // After sign-out, a click on the button starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void backKeyWalksHistoryBackPastEntriesOfTheSamePage() {
        LoginWebViewActivity activity = start(null);
        shadowOf(activity.webView).pushEntryToHistory(PAGES + "user_agree.php");
        shadowOf(activity.webView).pushEntryToHistory(PAGES + "user_join.php?step=1");
        shadowOf(activity.webView).pushEntryToHistory(PAGES + "user_join.php?step=2");

        // One back press skips user_join.php?step=1, which is the same page as the current entry,
        // and lands on user_agree.php.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGES + "user_agree.php", activity.webView.getUrl());
    }
}
