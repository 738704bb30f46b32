/*
 * Robolectric tests of rules held in MainActivity and its helpers. They cover version comparison,
 * location parameters on urls, the prompt to open the location settings, page keys and tab titles,
 * WaldWebView's url routing and error view, PrefStore defaults, and the local AppServer's answers.
 * Most tests start MainActivity through MainActivityTest.start and call its package-visible
 * methods directly. Lifecycle methods read PrefStore, so after a setting changes, onPause and
 * onResume are run again to apply it.
 */
package co.kr.tordeno.yogerpresso;

import static co.kr.tordeno.yogerpresso.MainActivityTest.PAGES;
import static co.kr.tordeno.yogerpresso.MainActivityTest.grantLocation;
import static co.kr.tordeno.yogerpresso.TestSupport.app;
import static co.kr.tordeno.yogerpresso.TestSupport.idle;
import static co.kr.tordeno.yogerpresso.TestSupport.loaded;
import static co.kr.tordeno.yogerpresso.TestSupport.nextStarted;
import static co.kr.tordeno.yogerpresso.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebViewClient;

import com.waldget.stamp.util.ServerUtil;

import app.core.common.base.AppConfig;
import app.core.common.base.api.ApiClient;
import app.core.common.base.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void compareVersionsAndTheUpdateCheck() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // Parts are compared as numbers, so 10 beats 8 where string order would not. "1.0" ranks
        // below "1.0.0", so a shorter version with equal leading parts counts as lower, and a
        // non-numeric part throws NumberFormatException.
        assertEquals(1, activity.compareVersions("1.0.10", "1.0.8"));
        assertEquals(-1, activity.compareVersions("1.0", "1.0.0"));
        assertEquals(0, activity.compareVersions("1.0.8", "1.0.8"));
        assertThrows(NumberFormatException.class, () -> activity.compareVersions("1.x", "1.0"));

        // The stored latest version equals the app's own "1.0.8", so checkVersionUpdate shows no
        // dialog.
        PrefStore.putString(app(), PrefStore.KEY_LATEST_VERSION, "1.0.8");
        activity.checkVersionUpdate();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationParamsAreStrippedAndAttachedOnlyWhileLocationIsOn() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // stripLocationParams drops lon, lat and the trailing "#" but keeps pid. attachLocation
        // leaves a url unchanged while location is off.
        assertEquals(PAGES + "a.php?pid=1", activity.stripLocationParams(PAGES + "a.php?pid=1&lon=127.0&lat=37.5#"));
        assertEquals(PAGES + "a.php?pid=1", activity.attachLocation(PAGES + "a.php?pid=1"));

        // Location counts as on only after KEY_LOCATION_ENABLED is "1" and a pause and resume have
        // applied it. Then lon and lat are added after "?" when there is no query, and a url that
        // already has lon is left alone.
        grantLocation(127.5, 37.25);
        PrefStore.putString(app(), PrefStore.KEY_LOCATION_ENABLED, "1");
        activity.onPause();
        activity.onResume();
        assertEquals(PAGES + "a.php?lon=127.5&lat=37.25", activity.attachLocation(PAGES + "a.php"));
        assertEquals(PAGES + "a.php?lon=1", activity.attachLocation(PAGES + "a.php?lon=1"));

        // After setting "0" and resuming, tab 1 reloads its stamp card with pid, uid and ver but
        // no lon or lat.
        PrefStore.putString(app(), PrefStore.KEY_LOCATION_ENABLED, "0");
        activity.onPause();
        activity.onResume();
        assertEquals(PAGES + "stamp_card.php?pid=A001&uid=paperlot&ver=1.0.8", loaded(activity.webViews.get(1)));
    }

    @Test
    public void locationTurnedOffAsksToOpenTheLocationSettings() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // With the permission granted but the GPS and network providers both disabled,
        // updateGpsLocation shows a dialog whose positive button opens the system location
        // settings.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        activity.updateGpsLocation();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void pageKeysAndTabTitles() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // extractPageKey keeps only the file name, without ".php" or the query. getTabTitle gives
        // null for a key that has no tab.
        assertEquals("notice", activity.extractPageKey(PAGES + "notice.php?pid=1"));
        assertEquals("스탬프", activity.getTabTitle("STAMP_CARD"));
        assertNull(activity.getTabTitle("notice_view"));
    }

    @Test
    public void waldWebViewRoutesUrlsAndShowsTheErrorView() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // webViews index 0 is the main tab.
        WaldWebView main = (WaldWebView) activity.webViews.get(0);
        WebViewClient client = shadowOf(main).getWebViewClient();

        // A main.php url loads in the same view and leaves the list held in currentView's tag
        // empty. A SUB_WEB_URL page adds one entry to that list.
        client.shouldOverrideUrlLoading(main, PAGES + "main.php?pid=A001&tab=2");
        assertEquals(PAGES + "main.php?pid=A001&tab=2", loaded(main));
        assertTrue(((java.util.List<?>) activity.currentView.getTag()).isEmpty());
        client.shouldOverrideUrlLoading(main, AppConfig.SUB_WEB_URL + "/app/order_list.php");
        assertEquals(1, ((java.util.List<?>) activity.currentView.getTag()).size());

        // Phone, mail and outside links start intents and are not loaded.
        client.shouldOverrideUrlLoading(main, "tel:0101");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        client.shouldOverrideUrlLoading(main, "mailto:a@b.kr");
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        client.shouldOverrideUrlLoading(main, "https://example.com/");
        assertEquals("https://example.com/", nextStarted().getDataString());

        // An error during a load shows notOnlineImageView once the page finishes. A following load
        // from onPageStarted to onPageFinished with no error hides it again.
        client.onPageStarted(main, PAGES + "main.php", null);
        client.onReceivedError(main, -2, "offline", PAGES + "main.php");
        client.onPageFinished(main, PAGES + "main.php");
        assertEquals(View.VISIBLE, activity.notOnlineImageView.getVisibility());
        client.onPageStarted(main, PAGES + "main.php", null);
        client.onPageFinished(main, PAGES + "main.php");
        assertEquals(View.GONE, activity.notOnlineImageView.getVisibility());
    }

    @Test
    public void prefStoreGivesShippedDefaultsUnderStoredValues() {
        // getValue falls back to the shipped defaults when nothing is stored, and a stored value
        // takes precedence. clear removes stored values and the uid, so the defaults come back.
        assertEquals("#5D4037", PrefStore.getValue(app(), PrefStore.KEY_TITLE_BAR_COLOR));
        assertTrue(PrefStore.getValue(app(), PrefStore.KEY_TABS).startsWith("[{\"num\":1,\"url\":\"main.php\""));
        PrefStore.putString(app(), PrefStore.KEY_TITLE_BAR_COLOR, "#000000");
        PrefStore.setUid(app(), "user1");
        assertEquals("#000000", PrefStore.getValue(app(), PrefStore.KEY_TITLE_BAR_COLOR));

        PrefStore.clear(app());
        assertEquals("#5D4037", PrefStore.getValue(app(), PrefStore.KEY_TITLE_BAR_COLOR));
        assertNull(PrefStore.getUid(app()));
    }

    @Test
    public void serverAnswersKnownAndUnknownUids() throws Exception {
        // The server is stopped in finally, so a failing assertion does not leave it running for
        // later tests.
        AppServer server = AppServer.start();
        try {
            String[] answer = new String[1];
            // getLocationPermission delivers its answer before it returns, so the check can follow
            // at once. A known uid gets location "1" and an unknown uid gets result 404.
            ServerUtil.getLocationPermission(result -> answer[0] = result, AppConfig.SITE_CODE, "user1");
            assertEquals("{\"result\":\"200\",\"location\":\"1\"}", answer[0]);
            ServerUtil.getLocationPermission(result -> answer[0] = result, AppConfig.SITE_CODE, "newbie");
            assertEquals("{\"result\":\"404\"}", answer[0]);

            // registerUid answers on another thread, so answer is reset and until() waits for it.
            // Once registered, the uid's location is "0".
            answer[0] = null;
            ApiClient.registerUid(app(), result -> answer[0] = result, "newbie");
            until(() -> answer[0] != null);
            assertEquals("{\"result\":\"200\"}", answer[0]);
            ServerUtil.getLocationPermission(result -> answer[0] = result, AppConfig.SITE_CODE, "newbie");
            assertEquals("{\"result\":\"200\",\"location\":\"0\"}", answer[0]);
        } finally {
            server.stop();
        }
    }
}
