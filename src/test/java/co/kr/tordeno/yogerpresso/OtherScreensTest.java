/*
 * Robolectric tests for the secondary web screens: the external web view, the certification screen
 * and the address screen. Each test builds an activity with an Intent that carries the url and
 * title, and then drives the screen's own WebViewClient or JavaScript bridge directly. It checks
 * the intents that were started, the last url loaded, or whether the activity finished and with
 * what result. The started intents come off a queue one at a time, so every route that launches
 * something is followed by one nextStarted read; otherwise a later assertion would receive the
 * earlier intent. The location cases need grantLocation to run before onResume, so that the screen
 * picks up the position.
 */
package co.kr.tordeno.yogerpresso;

import static co.kr.tordeno.yogerpresso.MainActivityTest.PAGES;
import static co.kr.tordeno.yogerpresso.MainActivityTest.grantLocation;
import static co.kr.tordeno.yogerpresso.TestSupport.app;
import static co.kr.tordeno.yogerpresso.TestSupport.fromPage;
import static co.kr.tordeno.yogerpresso.TestSupport.idle;
import static co.kr.tordeno.yogerpresso.TestSupport.loaded;
import static co.kr.tordeno.yogerpresso.TestSupport.nextStarted;
import static co.kr.tordeno.yogerpresso.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.core.common.base.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The url and title go in through ExternalWebViewActivity.putUrlAndTitle even when type is
     * CertWebViewActivity, so those screens read the same extras. setup() runs create, start and
     * resume, so the first page load has already happened when this returns.
     */
    static <T extends Activity> T start(Class<T> type, String url, String title) {
        Intent intent = new Intent(app(), type);
        ExternalWebViewActivity.putUrlAndTitle(intent, url, title);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Calls the screen's client the way WebView does for a navigation. The result is true when the
     * client handled the url itself instead of letting the WebView load it.
     */
    static boolean route(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Takes one intent off the shadow application's queue. If the route launched nothing,
     * nextStarted gives null and getAction throws a NullPointerException.
     */
    static void assertStarted(String action, String data) {
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void externalScreenRoutesUrls() {
        ExternalWebViewActivity activity = start(ExternalWebViewActivity.class, PAGES + "event.php?pid=A001", "이벤트");
        // tel: and callto: both become ACTION_DIAL, and callto is rewritten to the tel scheme, so
        // "callto:0102" arrives as "tel:0102".
        route(activity.webView, "tel:0101");
        assertStarted(Intent.ACTION_DIAL, "tel:0101");
        route(activity.webView, "callto:0102");
        assertStarted(Intent.ACTION_DIAL, "tel:0102");
        // mailto goes to ACTION_SENDTO unchanged, and a link to an outside host opens through
        // ACTION_VIEW.
        route(activity.webView, "mailto:a@b.kr");
        assertStarted(Intent.ACTION_SENDTO, "mailto:a@b.kr");
        route(activity.webView, "https://www.instagram.com/x");
        assertStarted(Intent.ACTION_VIEW, "https://www.instagram.com/x");

        // A store_info page under PAGES is not loaded in place: it opens another
        // ExternalWebViewActivity and passes the url in the "external_url" extra.
        route(activity.webView, PAGES + "store_info.php?id=1");
        Intent other = nextStarted();
        assertEquals(ExternalWebViewActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(PAGES + "store_info.php?id=1", other.getStringExtra("external_url"));

        // Once the position is granted and onResume runs again, the client handles an event page
        // itself (it returns true) and reloads it with the position appended. "event.php?page=2"
        // becomes "event.php?page=2&lon=127.5&lat=37.25", joined with & because a query already
        // exists.
        grantLocation(127.5, 37.25);
        activity.onResume();
        assertTrue(route(activity.webView, PAGES + "event.php?page=2"));
        assertEquals(PAGES + "event.php?page=2&lon=127.5&lat=37.25", loaded(activity.webView));

        // A main.php url ends this screen with RESULT_OK and hands the whole url back under
        // SELECT_BRANCH_URL_EXTRA.
        route(activity.webView, PAGES + "main.php?pid=A001&branch=3");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(PAGES + "main.php?pid=A001&branch=3", shadowOf(activity).getResultIntent().getStringExtra(MainActivity.SELECT_BRANCH_URL_EXTRA));

        // A null title is accepted. closeplc.php finishes the screen only after the main looper
        // runs, which is why idle() comes before the check.
        ExternalWebViewActivity closing = start(ExternalWebViewActivity.class, PAGES + "event.php", null);
        route(closing.webView, PAGES + "closeplc.php");
        idle();
        assertTrue(closing.isFinishing());
    }

    @Test
    public void externalScreenBridgeTitleAndColours() throws Exception {
        // The title bar colour is read from PrefStore when the screen is created, so it has to be
        // stored before start.
        PrefStore.putString(app(), PrefStore.KEY_TITLE_BAR_COLOR, "#123456");
        ExternalWebViewActivity activity = start(ExternalWebViewActivity.class, PAGES + "store_select.php", "매장");
        // For store_select.php the passed title "매장" is shown as "매장 선택", while for event.php the
        // passed title "이벤트" is shown unchanged.
        assertEquals("매장 선택", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) activity.findViewById(R.id.topView).getBackground()).getColor());
        assertEquals("이벤트", ((TextView) start(ExternalWebViewActivity.class, PAGES + "event.php", "이벤트")
                .findViewById(R.id.titleTextView)).getText().toString());

        // The bridge is registered under "PaperlotBridge", and the test calls its methods
        // directly, as the page's script would.
        ExternalWebViewActivity.JsBridge bridge = (ExternalWebViewActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("PaperlotBridge");
        // setLocation stores its argument as KEY_LOCATION_ENABLED.
        bridge.setLocation("1");
        assertEquals("1", PrefStore.getValue(app(), PrefStore.KEY_LOCATION_ENABLED));
        // memberUnlink posts its work to the main looper. Until idle() runs, the last loaded url
        // is still the original page; after it, the page's withdraw() script has been loaded.
        fromPage(() -> bridge.memberUnlink("apple"));
        assertEquals(PAGES + "store_select.php", loaded(activity.webView));
        idle();
        assertEquals("javascript:withdraw()", loaded(activity.webView));

        // The confirm dialog appears from posted work, so until() keeps the looper running until
        // it exists. Its positive button clears KEY_LOCATION_ENABLED and opens the login screen.
        bridge.memberUnlinkFinish("");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(PrefStore.getValue(app(), PrefStore.KEY_LOCATION_ENABLED));
        assertEquals(LoginWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());

        // logOut clears the stored uid and starts LoginWebViewActivity.
        PrefStore.setUid(app(), "user1");
        bridge.logOut("");
        assertNull(PrefStore.getUid(app()));
        assertEquals(LoginWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());

        // closeView finishes the screen with RESULT_CANCELED, unlike the branch url above.
        bridge.closeView("");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void certScreenReturnsTheUidOrFinishesWhenItsWindowCloses() {
        // The certification screen loads the url it was given, unchanged.
        CertWebViewActivity activity = start(CertWebViewActivity.class, PAGES + "user_login.php?pid=A001", null);
        assertEquals(PAGES + "user_login.php?pid=A001", loaded(activity.webView));
        // A "uid:" url is not loaded. The text after the prefix is returned under GET_UID_EXTRA
        // with RESULT_OK once the looper runs, so "uid:user7" gives "user7".
        route(activity.webView, "uid:user7");
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("user7", shadowOf(activity).getResultIntent().getStringExtra(MainActivity.GET_UID_EXTRA));

        CertWebViewActivity closed = start(CertWebViewActivity.class, PAGES + "user_login.php", null);
        // onCloseWindow on the chrome client finishes the screen immediately, without any idle().
        shadowOf(closed.webView).getWebChromeClient().onCloseWindow(closed.webView);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void addressScreenSendsCoordinatesOrAsksForThePermission() throws Exception {
        // openExternalActivity with addr_set.php starts SetAddressActivity, and that started
        // intent is used to build the screen.
        MainActivityTest.start().openExternalActivity(PAGES + "addr_set.php");
        SetAddressActivity denied = Robolectric.buildActivity(SetAddressActivity.class, nextStarted()).setup().get();
        assertEquals(PAGES + "addr_set.php", loaded(denied.webView));
        // Without the location permission, getLonLat called from a page thread leads to a
        // permission dialog, which shows after idle().
        fromPage(((SetAddressActivity.AddressJsBridge) shadowOf(denied.webView).getJavascriptInterface("PaperlotBridge"))::getLonLat);
        idle();
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(permission.isShowing());

        // With the permission granted but both providers off, getLonLat shows a different dialog,
        // which assertNotSame checks against the permission dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SetAddressActivity off = Robolectric.buildActivity(SetAddressActivity.class).setup().get();
        fromPage(((SetAddressActivity.AddressJsBridge) shadowOf(off.webView).getJavascriptInterface("PaperlotBridge"))::getLonLat);
        idle();
        assertNotSame(permission, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Once a position is available, the first load already carries lon and lat. getLonLat then
        // answers later with the setLonLat script, with the values quoted as strings, so until()
        // waits for it.
        grantLocation(127.5, 37.25);
        SetAddressActivity activity = Robolectric.buildActivity(SetAddressActivity.class).setup().get();
        assertEquals(PAGES + "addr_set.php?lon=127.5&lat=37.25", loaded(activity.webView));
        ((SetAddressActivity.AddressJsBridge) shadowOf(activity.webView).getJavascriptInterface("PaperlotBridge")).getLonLat();
        until(() -> "javascript:setLonLat('127.5', '37.25')".equals(loaded(activity.webView)));
    }

    @Test
    public void addressScreenRoutesUrls() {
        SetAddressActivity activity = Robolectric.buildActivity(SetAddressActivity.class).setup().get();
        // addr_search under PAGES loads in place, an outside host opens through ACTION_VIEW, and
        // closeplc.php finishes the screen after the looper runs.
        route(activity.webView, PAGES + "addr_search.php?q=1");
        assertEquals(PAGES + "addr_search.php?q=1", loaded(activity.webView));
        route(activity.webView, "https://map.example.com/x");
        assertStarted(Intent.ACTION_VIEW, "https://map.example.com/x");
        route(activity.webView, PAGES + "closeplc.php");
        idle();
        assertTrue(activity.isFinishing());
    }
}
