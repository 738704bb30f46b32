/*
 * Robolectric tests of MainActivity's tabs, overlays, side menu, back key, location and account
 * flows. start and startMain build the activity. bridge calls a web view's JsBridge, whose work is
 * posted to the main looper, so tests wait with idle or until before asserting. loaded reads the
 * url last loaded into a web view. Tests that need coordinates call grantLocation first.
 */
package co.kr.tordeno.yogerpresso;

import static co.kr.tordeno.yogerpresso.TestSupport.app;
import static co.kr.tordeno.yogerpresso.TestSupport.bridge;
import static co.kr.tordeno.yogerpresso.TestSupport.idle;
import static co.kr.tordeno.yogerpresso.TestSupport.loaded;
import static co.kr.tordeno.yogerpresso.TestSupport.nextStarted;
import static co.kr.tordeno.yogerpresso.TestSupport.startMain;
import static co.kr.tordeno.yogerpresso.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.waldget.stamp.WaldNDK;

import app.core.common.base.AppConfig;
import app.core.common.base.util.PrefStore;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of every app page url: WEB_URL, then the folder name between slashes.
     */
    static final String PAGES = AppConfig.WEB_URL + "/" + AppConfig.FOLDER_NAME + "/";

    /**
     * Builds the first-tab url expected for a uid. VERSION is set on WaldNDK first.
     */
    static String mainUrl(String uid) {
        WaldNDK ndk = new WaldNDK();
        ndk.setVersion(AppConfig.VERSION);
        return ndk.getMainURL(AppConfig.SITE_CODE, uid, AppConfig.MAIN_PARAM);
    }

    static MainActivity start() throws InterruptedException {
        return startMain(new Intent(app(), MainActivity.class));
    }

    /**
     * Grants fine location, enables GPS and simulates its fix, so GpsInfo reads lon and lat as
     * given.
     */
    static void grantLocation(double lon, double lat) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void buildsTabsFromTheStoredConfigInTheStoredColours() throws Exception {
        MainActivity activity = start();

        Menu menu = activity.bottomNavigationView.getMenu();
        // The shipped tab config gives four tabs, whose item ids equal their positions 0 to 3.
        assertEquals(4, menu.size());
        String[] titles = {"홈", "스탬프", "쿠폰북", "내 정보"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle());
            assertEquals(i, menu.getItem(i).getItemId());
            assertNotNull(menu.getItem(i).getIcon());
        }
        // Page keys are the tab urls without ".php".
        assertEquals("[main, stamp_card, coupon_book, my_info]", activity.pageKeys.toString());
        assertEquals(mainUrl("paperlot"), loaded(activity.webViews.get(0)));
        // The other tabs and the side menu get pid from SITE_CODE, the uid, and ver from VERSION.
        assertEquals(PAGES + "stamp_card.php?pid=A001&uid=paperlot&ver=1.0.8", loaded(activity.webViews.get(1)));
        assertEquals(PAGES + "side_menu.php?pid=A001&uid=paperlot&ver=1.0.8", loaded(activity.sideMenuWebView));

        // The first tab has no title bar. The stamp tab shows one in the stored colour, with its
        // title.
        assertEquals(View.GONE, activity.pageViews.get(0).findViewById(R.id.topView).getVisibility());
        View stampTop = activity.pageViews.get(1).findViewById(R.id.topView);
        assertEquals(View.VISIBLE, stampTop.getVisibility());
        assertEquals(Color.parseColor("#5D4037"), ((ColorDrawable) stampTop.getBackground()).getColor());
        assertEquals("스탬프", ((TextView) stampTop.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(Color.parseColor("#5D4037"), activity.bottomNavigationView.getItemIconTintList()
                .getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(Color.parseColor("#9E9E9E"), activity.bottomNavigationView.getItemTextColor().getDefaultColor());
    }

    @Test
    public void sortsTabsByNumAndSkipsNumZero() throws Exception {
        // Stored tabs with num 3, 0 and 1 are sorted ascending and num 0 is dropped, which leaves
        // main then coupon_book.
        PrefStore.putString(app(), PrefStore.KEY_TABS, "[{\"num\":3,\"url\":\"coupon_book.php\",\"title\":\"C\",\"titlebar\":0},"
                + "{\"num\":0,\"url\":\"notice.php\",\"title\":\"N\",\"titlebar\":0},"
                + "{\"num\":1,\"url\":\"main.php\",\"title\":\"M\",\"titlebar\":0}]");
        MainActivity activity = start();

        assertEquals("[main, coupon_book]", activity.pageKeys.toString());
        Menu menu = activity.bottomNavigationView.getMenu();
        // The first menu item keeps its default title while tabTitles holds the stored ones.
        // findItem looks up id 1; getItem looks up a position.
        assertEquals("홈", menu.getItem(0).getTitle());
        assertEquals("C", menu.findItem(1).getTitle());
        assertEquals("[M, C]", activity.tabTitles.toString());
    }

    @Test
    public void tabSelectionSwitchesPagesAndReloadsCouponAndStamp() throws Exception {
        MainActivity activity = start();

        activity.bottomNavigationView.setSelectedItemId(2);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(activity.webViews.get(2), activity.currentWebView);
        // Choosing the coupon tab reloads it once; the tab at 3 below is not reloaded.
        assertEquals(1, shadowOf(activity.webViews.get(2)).getReloadInvocations());

        // The pager refuses a touch at (10, 10), as CustomViewPager does with paging off, so pages
        // change only through the bar.
        assertFalse(activity.pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        activity.bottomNavigationView.setSelectedItemId(3);
        assertEquals(activity.webViews.get(3), activity.currentWebView);
        assertEquals(0, shadowOf(activity.webViews.get(3)).getReloadInvocations());
    }

    @Test
    public void notificationExtrasOpenNoticeCouponOrBrowser() throws Exception {
        grantLocation(127.5, 37.25);
        // A NOTICE link opens ExternalWebViewActivity with the notice url and title. COUPON
        // selects tab 2, and any other link opens with ACTION_VIEW.
        Intent notice = new Intent(app(), MainActivity.class).putExtra("NotificationTitle", "t").putExtra("NotificationLink", "NOTICE");
        startMain(notice);
        Intent started = nextStarted();
        assertEquals(ExternalWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PAGES + "notice.php?pid=A001&uid=paperlot&ver=1.0.8", started.getStringExtra("external_url"));
        assertEquals("공지사항", started.getStringExtra("external_title"));

        // new Intent(notice) copies the extras, so only the link changes.
        MainActivity coupon = startMain(new Intent(notice).putExtra("NotificationLink", "COUPON"));
        assertEquals(2, coupon.pager.getCurrentItem());

        startMain(new Intent(notice).putExtra("NotificationLink", "https://example.com/event"));
        started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/event", started.getDataString());
    }

    @Test
    public void backKeyClosesTheTopOverlayThenWalksHistoryPastTheSamePage() throws Exception {
        MainActivity activity = start();
        // The overlay goes on a list kept as the tag of the current page view, and back pops it
        // before any history step.
        activity.openExternalPage(PAGES + "order_list.php?pid=A001");
        ArrayList<?> stack = (ArrayList<?>) activity.currentView.getTag();
        assertEquals(1, stack.size());

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, stack.size());

        shadowOf(activity.currentWebView).pushEntryToHistory(PAGES + "notice.php");
        shadowOf(activity.currentWebView).pushEntryToHistory(PAGES + "main.php?x=1");
        shadowOf(activity.currentWebView).pushEntryToHistory(PAGES + "main.php?x=2");
        // From main.php?x=2, back skips main.php?x=1 as the same page and lands on notice.php.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGES + "notice.php", activity.currentWebView.getUrl());

        shadowOf(activity.currentWebView).pushEntryToHistory(PAGES + "notice.php?p=2");
        shadowOf(activity.currentWebView).pushEntryToHistory(PAGES + "event.php");
        // From event.php the previous entry is a different page, so a single step back is enough.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGES + "notice.php?p=2", activity.currentWebView.getUrl());
        // event.php now lies ahead: the walk stops at the oldest entry and falls through.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void refreshReloadsTheCurrentPageOnlyWhenOnline() throws Exception {
        MainActivity activity = start();
        // clickRefrsh reloads only while a network is active; with none, the count stays at 1.
        activity.clickRefrsh(null);
        assertEquals(1, shadowOf(activity.currentWebView).getReloadInvocations());

        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.clickRefrsh(null);
        assertEquals(1, shadowOf(activity.currentWebView).getReloadInvocations());
    }

    @Test
    public void sideMenuOpensClosesAndItsLinksSwitchTabOrOpenAScreen() throws Exception {
        MainActivity activity = start();
        // Links starting with "./" resolve against PAGES. coupon_book.php is a tab, so the menu
        // closes and tab 2 shows. policy.php is not a tab, so it opens in a screen with its full
        // url.
        bridge(activity.sideMenuWebView).openSideMenu();
        until(() -> activity.sideMenuLayout.getVisibility() == View.VISIBLE);

        bridge(activity.sideMenuWebView).openWebLink("./coupon_book.php");
        until(() -> activity.sideMenuLayout.getVisibility() == View.GONE);
        until(() -> activity.pager.getCurrentItem() == 2);

        bridge(activity.sideMenuWebView).openSideMenu();
        until(() -> activity.sideMenuLayout.getVisibility() == View.VISIBLE);
        bridge(activity.sideMenuWebView).openWebLink("./policy.php");
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(PAGES + "policy.php", nextStarted().getStringExtra("external_url"));

        bridge(activity.sideMenuWebView).openSideMenu();
        until(() -> activity.sideMenuLayout.getVisibility() == View.VISIBLE);
        activity.clickCloseSideMenu(null);
        until(() -> activity.sideMenuLayout.getVisibility() == View.GONE);
    }

    @Test
    public void pagesOfTheAppSwitchTabOrOpenAnOverlayWithItsTitle() throws Exception {
        MainActivity activity = start();
        WaldWebView main = (WaldWebView) activity.webViews.get(0);

        // A link to a tab's page switches to that tab instead of opening an overlay.
        shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, PAGES + "stamp_card.php?pid=A001");
        assertEquals(1, activity.pager.getCurrentItem());

        activity.bottomNavigationView.setSelectedItemId(0);
        shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, PAGES + "notice_view.php?id=7");
        ArrayList<?> stack = (ArrayList<?>) activity.currentView.getTag();
        WaldWebView overlay = (WaldWebView) stack.get(0);
        View overlayRoot = (View) overlay.getParent();
        // The overlay's root view is added to the current page view and carries the notice title
        // for notice_view.php.
        assertEquals(activity.currentView, overlayRoot.getParent());
        assertEquals(PAGES + "notice_view.php?id=7", loaded(overlay));
        assertEquals("공지사항", ((TextView) overlayRoot.findViewById(R.id.titleTextView)).getText().toString());

        // closeView pops the overlay once the posted call runs.
        bridge(overlay).closeView("");
        idle();
        assertEquals(0, stack.size());

        activity.openExternalPage(PAGES + "my_info_edit.php");
        View closeButton = ((View) ((WaldWebView) stack.get(0)).getParent()).findViewById(R.id.closeButton);
        // The close button becomes enabled only later, so the test waits before clicking.
        // Afterwards the page view is back to its two children.
        until(closeButton::isEnabled);
        closeButton.performClick();
        until(() -> stack.isEmpty());
        until(() -> ((android.view.ViewGroup) activity.currentView).getChildCount() == 2);
    }

    @Test
    public void storeSelectionReturnsTheBranchUrlToTheMainTab() throws Exception {
        MainActivity activity = start();
        // store_select.php starts ExternalWebViewActivity for a result. A branch url returned with
        // RESULT_OK loads into the first tab and selects it.
        activity.openExternalActivity(PAGES + "store_select.php?pid=A001");

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.STORE_SELECT_REQUEST_CODE, started.requestCode);
        assertEquals(ExternalWebViewActivity.class.getName(), started.intent.getComponent().getClassName());

        String branch = PAGES + "main.php?pid=A001&branch=3";
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.SELECT_BRANCH_URL_EXTRA, branch));
        assertEquals(branch, loaded(activity.webViews.get(0)));
        assertEquals(0, activity.pager.getCurrentItem());
    }

    @Test
    public void locationPermissionCoordinatesAndSettingChanges() throws Exception {
        MainActivity activity = start();
        bridge(activity.currentWebView).onLocationPermissionNeeded();
        idle();
        // The permission request uses request code 200.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reloads the first tab with lon and lat of 0.0, the values GpsInfo holds before
        // any fix.
        assertEquals(mainUrl("paperlot") + "&lon=0.0&lat=0.0", loaded(activity.webViews.get(0)));

        grantLocation(127.5, 37.25);
        activity.onPause();
        PrefStore.putString(app(), PrefStore.KEY_LOCATION_ENABLED, "1");
        // Pausing, then resuming with the setting now "1", reloads the coupon tab (index 2) with
        // lon=127.5&lat=37.25 appended after ver.
        activity.onResume();
        assertEquals(PAGES + "coupon_book.php?pid=A001&uid=paperlot&ver=1.0.8&lon=127.5&lat=37.25", loaded(activity.webViews.get(2)));

        bridge(activity.currentWebView).getLonLat();
        // getLonLat answers by loading setLonLat into the current page, with lon first and then
        // lat, both as quoted strings.
        until(() -> "javascript:setLonLat('127.5', '37.25')".equals(loaded(activity.currentWebView)));
    }

    @Test
    public void newerStoredVersionShowsTheUpdateDialogThatOpensTheStore() throws Exception {
        // The stored latest version 1.0.9 is newer than VERSION 1.0.8, so a dialog offers the
        // store page of the app's package.
        PrefStore.putString(app(), PrefStore.KEY_LATEST_VERSION, "1.0.9");
        MainActivity activity = start();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=co.kr.tordeno.yogerpresso", store.getDataString());
    }

    @Test
    public void withdrawalUnlinksKakaoRunsWithdrawAndReturnsToLogin() throws Exception {
        e.b.a.p.w().signIn(new e.b.d.j.a_2(42, "n", null));
        PrefStore.setUid(app(), "user1");
        MainActivity activity = start();

        // With a session signed in, memberUnlink("kakao") ends the session and calls withdraw() in
        // the page. memberUnlinkFinish then shows a dialog whose OK removes the uid and starts the
        // login screen.
        bridge(activity.currentWebView).memberUnlink("kakao");
        idle();
        assertNull(e.b.a.p.w().account());
        assertEquals("javascript:withdraw()", loaded(activity.currentWebView));

        bridge(activity.currentWebView).memberUnlinkFinish("");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(PrefStore.getUid(app()));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginWebViewActivity.class.getName(), login.getComponent().getClassName());
        // A bit test, so other flags may be set as well.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void withdrawalWithAClosedKakaoSessionAsksToLogInFirst() throws Exception {
        MainActivity activity = start();
        // With no session, the unlink only shows a dialog and never calls withdraw().
        bridge(activity.currentWebView).memberUnlink("kakao");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse("javascript:withdraw()".equals(loaded(activity.currentWebView)));
    }

    @Test
    public void reloginLogsOutOfKakaoAndReturnsToLogin() throws Exception {
        e.b.a.p.w().signIn(new e.b.d.j.a_2(42, "n", null));
        MainActivity activity = start();
        // logOut ends the session and starts the login screen.
        bridge(activity.currentWebView).logOut("");
        idle();
        assertNull(e.b.a.p.w().account());
        assertEquals(LoginWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void certLoginResultStoresSendsAndReloadsTheFirstTab() throws Exception {
        AppServer server = AppServer.start();
        try {
            MainActivity activity = start();
            // user_login.php starts CertWebViewActivity for a result. The uid it returns is
            // stored, and the first tab reloads for that uid.
            activity.openExternalActivity(PAGES + "user_login.php?pid=A001");
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MainActivity.LOGIN_REQUEST_CODE, started.requestCode);
            assertEquals(CertWebViewActivity.class.getName(), started.intent.getComponent().getClassName());

            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(MainActivity.GET_UID_EXTRA, "user9"));
            assertEquals("user9", PrefStore.getUid(app()));
            assertEquals(mainUrl("user9"), loaded(activity.webViews.get(0)));
            // A one-element array lets the lambdas below write the answer, since a captured local
            // must be effectively final.
            String[] answer = new String[1];
            until(() -> {
                try {
                    com.waldget.stamp.util.ServerUtil.getLocationPermission(r -> answer[0] = r, AppConfig.SITE_CODE, "user9");
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                // Polls the server until its location-permission answer for user9 contains "200".
                return answer[0].contains("\"200\"");
            });
        } finally {
            server.stop();
        }
    }
}
