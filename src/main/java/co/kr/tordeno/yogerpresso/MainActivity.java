/*
 * Runs the app's main screen: a bottom navigation bar drives a pager of web view tabs, and a
 * side-menu web view slides in over them. The tabs are built from a tab list stored in
 * preferences. Pages call back into the activity through the WebCallback methods to switch tabs,
 * stack overlay pages, start other activities, pass GPS coordinates and run account flows. The
 * lists pageKeys, pageViews and webViews share one index, which is also the pager position and the
 * bottom menu item id. Each page view's tag holds a stack of overlay web views that Back and the
 * close actions pop. Tab setup is posted to the UI thread during onCreate, and onResume later
 * syncs the location setting and checks for a newer app version.
 */
package co.kr.tordeno.yogerpresso;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.yogerpresso.CustomView.CustomViewPager;
import co.kr.tordeno.yogerpresso.util.GpsInfo;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.kakao.usermgmt.LoginButton;
import com.waldget.stamp.WaldNDK;
import com.waldget.stamp.util.ServerUtil;

import app.core.common.base.AppConfig;
import app.core.common.base.api.ApiClient;
import app.core.common.base.util.PrefStore;

import e.b.d.f;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WaldWebView.WebCallback
{
    /**
     * LOGIN_REQUEST_CODE and STORE_SELECT_REQUEST_CODE are passed to startActivityForResult in
     * openExternalActivity and matched again in onActivityResult. The two extra keys name the
     * result values read there: the uid and the selected branch URL.
     */
    public static int LOGIN_REQUEST_CODE = 101;
    public static int STORE_SELECT_REQUEST_CODE = 104;
    public static String GET_UID_EXTRA = "get_uid";
    public static String SELECT_BRANCH_URL_EXTRA = "key_select_branch_url";

    /**
     * Configured in onCreate with the web URL, folder name and version. Every tab, side menu and
     * notice URL below is built through its getMainURL or getUrlFromUrl.
     */
    public WaldNDK ndk = new WaldNDK();
    /**
     * Tab web view and page view at the selected pager position. onPageSelected sets them, and the
     * end of initTabs first sets them to index 0. currentView's tag is that tab's overlay stack.
     */
    public WebView currentWebView;
    public View currentView;
    public String uid;
    /**
     * initTabs appends to pageViews, webViews and pageKeys in the same step. Entry i of each list
     * therefore refers to the same tab, which is also pager position i and bottom menu item id i.
     */
    public ArrayList<View> pageViews = new ArrayList<View>();
    public ArrayList<WebView> webViews = new ArrayList<WebView>();
    public Handler mainHandler;
    public LayoutInflater inflater;
    public GpsInfo gpsInfo = null;
    public boolean locationEnabled;
    public ArrayList<String> pageKeys = new ArrayList<String>();
    /**
     * initTabs appends one tabTitles and titleBarFlags entry for each tab whose num is not zero,
     * before it checks the uid. These lists can therefore hold entries that have no page view.
     */
    public ArrayList<String> tabTitles = new ArrayList<String>();
    public ArrayList<Boolean> titleBarFlags = new ArrayList<Boolean>();
    /**
     * Non-null while the update dialog is built or showing. checkVersionUpdate returns early while
     * it is set, and only the dialog's OK button sets it back to null.
     */
    public AlertDialog.Builder dialogBuilder = null;
    /**
     * The sorted tab array, including num-0 entries, that getTabTitle searches. It stays null
     * until initTabs parses it.
     */
    public JSONArray tabConfig;

    @BindView(R.id.bottomNavigationView)
    public BottomNavigationView bottomNavigationView;
    @BindView(R.id.viewPager)
    public CustomViewPager pager;
    @BindView(R.id.blowView)
    public View blowView;
    @BindView(R.id.notOnlineLayout)
    public RelativeLayout notOnlineImageView;
    @BindView(R.id.activity_stamp)
    public RelativeLayout waldGetStampRelativeLayout;
    @BindView(R.id.sideMenuWebView)
    public WaldWebView sideMenuWebView;
    @BindView(R.id.sideMenuLayout)
    public RelativeLayout sideMenuLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding has to follow setContentView, because the annotated views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        // The ndk has to be configured before the side menu URL below, or any tab URL, is built
        // from it.
        ndk.setTitleUrl(AppConfig.WEB_URL);
        ndk.setFolderName(AppConfig.FOLDER_NAME);
        ndk.setVersion(AppConfig.VERSION);

        uid = PrefStore.getUid(this);

        // A missing or empty stored uid is replaced by a fixed default, so every URL built later
        // has a uid value.
        if(uid == null || uid.length() == 0){
            uid = "paperlot";
        }

        // Only queues work: the colors, tabs and notification routing run on the UI thread after
        // onCreate returns, so the pager and the tab lists are still empty at this point.
        applyThemeColors();

        inflater = LayoutInflater.from(this);
        mainHandler = new Handler(getMainLooper());

        ApiClient.initialize(this);

        // The side menu URL uses the same site code and uid as the tabs. Coordinates are appended
        // only if a GpsInfo already exists.
        String sideUrl = ndk.getUrlFromUrl("side_menu.php?pid=", AppConfig.SITE_CODE, uid);
        if(gpsInfo != null){
            sideUrl += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
        }

        // The URL is also set as the side menu's root URL, and the activity registers as its
        // callback, so the side menu can call the WebCallback methods below.
        sideMenuWebView.loadUrl(sideUrl);
        sideMenuWebView.setRootUrl(sideUrl);
        sideMenuWebView.setCallback(this);

        String enabled = PrefStore.getValue(getApplicationContext(), PrefStore.KEY_LOCATION_ENABLED);
        // Only a stored value of "1", in any letter case, turns location on; a missing value means
        // off. onResume compares the stored value against this field to decide whether to reload
        // the tabs.
        locationEnabled = enabled == null ? false : enabled.equalsIgnoreCase("1");
    }

    /**
     * Acts only when the launch intent carries a NotificationTitle extra. A NotificationLink of
     * "NOTICE" or "COUPON", in any letter case, is routed inside the app; any other non-null link
     * is opened as a URI in another app. It runs after initTabs, because both in-app routes search
     * pageKeys.
     */
    public final void handleNotificationIntent()
    {
        Bundle bundle = getIntent().getExtras();

        if(bundle != null && bundle.containsKey("NotificationTitle")) {
            String link = bundle.getString("NotificationLink");

            if(link != null) {
                if (link.equalsIgnoreCase("NOTICE")) {
                    openNotice();
                } else if (link.equalsIgnoreCase("COUPON")) {
                    showCouponBook();
                } else {
                    openInBrowser(link);
                }
            }
        }
    }

    /**
     * Reads the tab JSON from preferences and sorts it by num. Each entry with a non-zero num gets
     * its title and title-bar flag recorded. Unless uid is "-1", it also gets a page view with a
     * WaldWebView, a loaded URL and a bottom menu item. A JSONException stops the loop at that
     * entry and skips the pager setup below.
     */
    public final void initTabs(){
        try {
            Menu bottomMenus = bottomNavigationView.getMenu();
            JSONArray jsonArray = sortTabsByNum(new JSONArray(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_TABS)));
            tabConfig = jsonArray;

            // skippedCount counts the num-0 entries, which get no tab.
            int skippedCount=0;
            for(int i= 0; i<jsonArray.length(); i++)
            {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                // Menu item ids are i minus the num-0 entries seen so far. Example: sorted nums
                // "0", "1", "2". Index 0 is skipped, index 1 gets id 0 and index 2 gets id 1,
                // which matches the pager positions of their page views.
                if(obj.getInt("num") == 0){
                    skippedCount++;
                } else {
                    // The key drops ".php", so "coupon_book.php" becomes "coupon_book". That key
                    // is the web view tag, the pageKeys entry and the suffix of the "tab_"
                    // drawable name.
                    String url = obj.getString("url").replace(".php", "");
                    String title = obj.getString("title");
                    String iconName = "tab_" + url;

                    tabTitles.add(title);

                    boolean flag = false;
                    if(obj.getInt("titlebar") > 0){
                        flag = true;
                    }

                    titleBarFlags.add(flag);

                    // When uid is "-1", no page view, web view or menu item is created for the
                    // tab, but its title and flag have already been added.
                    if (uid == null || uid.equalsIgnoreCase("-1")) continue;
                    View newView = inflater.inflate(R.layout.fragment_webview, null);
                    // The tag starts as an empty overlay stack. openExternalPage pushes onto it;
                    // Back, the overlay close button and closeExternalPage pop from it.
                    newView.setTag(new ArrayList<WaldWebView>());
                    pageViews.add(newView);

                    WaldWebView webView = newView.findViewById(R.id.fragmentWebView);
                    webView.setTag(url);
                    webViews.add(webView);
                    webView.setCallback(this);
                    webView.setErrorImageView(notOnlineImageView);
                    pageKeys.add(url);

                    RelativeLayout topView = newView.findViewById(R.id.topView);
                    TextView titleTextView = newView.findViewById(R.id.titleTextView);

                    if(flag){
                        topView.setVisibility(View.VISIBLE);
                        titleTextView.setText(title);
                        // Color.parseColor fails on a null or malformed string. The title bar and
                        // title text color preferences must therefore hold valid colors whenever a
                        // tab asks for a title bar.
                        topView.setBackgroundColor(Color.parseColor(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_TITLE_BAR_COLOR)));
                        titleTextView.setTextColor(Color.parseColor(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_TITLE_TEXT_COLOR)));
                    }else{
                        topView.setVisibility(View.GONE);
                    }

                    Log.d("test", "icon _title : " + iconName);

                    // getIdentifier returns 0 when no drawable named tab_<key> exists in this
                    // package.
                    int resID = getResources().getIdentifier(iconName, "drawable", getPackageName());

                    // Any tab whose url contains "main.php" is loaded through getMainURL with
                    // MAIN_PARAM instead of the generic pid URL. Its menu label is a fixed string
                    // rather than the configured title.
                    if(obj.getString("url").contains("main.php"))
                    {
                        String url_main = this.ndk.getMainURL(AppConfig.SITE_CODE, this.uid, AppConfig.MAIN_PARAM);
                        // Coordinates are appended only when the location setting is on and a
                        // GpsInfo exists; onResume later adds or strips them when the setting
                        // changes.
                        if(locationEnabled && gpsInfo != null){
                            url_main += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
                        }
                        Log.e("test", "attachLonLat : " + url_main);
                        webView.loadUrl(url_main);
                        webView.setRootUrl(url_main);

                        bottomMenus.add(Menu.NONE, i-skippedCount, Menu.NONE, "홈").setIcon(resID);

                    }else {
                        // Every other tab passes its original url plus "?pid=" to getUrlFromUrl
                        // with the site code and uid.
                        String urlNew = this.ndk.getUrlFromUrl(obj.getString("url") + "?pid=", AppConfig.SITE_CODE, this.uid);
                        if(locationEnabled && gpsInfo != null){
                            urlNew += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
                        }
                        Log.e("test", "attachLonLat : " + urlNew);
                        webView.loadUrl(urlNew);
                        webView.setRootUrl(urlNew);

                        bottomMenus.add(Menu.NONE, i-skippedCount, Menu.NONE, title).setIcon(resID);


                    }
                }
            }

            // The page count is fixed here from pageViews.size(). Page views appended later would
            // not be counted by this adapter.
            TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(pageViews.size());
            pager.setAdapter(tabPagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }

                @Override
                public void onPageSelected(int position) {
                    // position indexes webViews and pageViews directly, which relies on the shared
                    // index kept by initTabs.
                    currentWebView = webViews.get(position);
                    currentView = pageViews.get(position);

                    ArrayList stack = (ArrayList)currentView.getTag();

                    // If the tab has an overlay open, the topmost overlay web view is re-laid out
                    // along with the tab's own web view and page view.
                    if(stack != null && stack.size() > 0){
                        View wView = (View) stack.get(stack.size()-1);
                        wView.requestLayout();
                    }

                    currentWebView.requestLayout();

                    currentView.requestLayout();

                    String urlCheck = currentWebView.getUrl();
                    // A tab whose current URL contains coupon_book or stamp_card is reloaded every
                    // time it is selected.
                    if(urlCheck.contains("coupon_book") || urlCheck.contains("stamp_card")){
                        currentWebView.reload();
                    }
                }
            });

            pager.setPagingEnabled(false);
            bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // The item id is used as the pager position. This works because initTabs
                    // assigns ids i - skippedCount in the same order it appends page views.
                    int position = item.getItemId();
                    pager.setCurrentItem(position, false);
                    return true;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Makes the first tab current before any page-change event fires, so getActiveWebView and
        // Back handling have a target from the start.
        currentWebView = webViews.get(0);
        currentView = pageViews.get(0);
    }

    /**
     * Starts a thread whose only job is to post back to the UI thread. As a result, the navigation
     * colors, initTabs and notification routing run after onCreate has returned, not inline. All
     * three navigation color preferences must hold parseable colors.
     */
    public final void applyThemeColors(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ColorDrawable navColor = new ColorDrawable(Color.parseColor(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_NAV_BACKGROUND_COLOR)));
                        bottomNavigationView.setItemBackground(navColor);

                        // Color states are matched in order: unchecked first, then checked. The
                        // empty wildcard entry applies only when neither of the first two matches.
                        int[][] states = new int[][] {
                                new int[] { -android.R.attr.state_checked }, // unchecked
                                new int[] {  android.R.attr.state_checked }, // checked
                                new int[] { }    // default
                        };

                        int[] colors = new int[] {
                                Color.parseColor(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_NAV_COLOR)),
                                Color.parseColor(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_NAV_SELECTED_COLOR)),
                                Color.parseColor(PrefStore.getValue(getApplicationContext(), PrefStore.KEY_NAV_COLOR))
                        };

                        ColorStateList sl = new ColorStateList(states, colors);
                        bottomNavigationView.setItemIconTintList(sl);
                        bottomNavigationView.setItemTextColor(sl);

                        // Has to come before handleNotificationIntent, because the notice and
                        // coupon routes look up pageKeys, which initTabs fills.
                        initTabs();

                        handleNotificationIntent();
                    }
                });
            }
        }).start();
    }
    /**
     * Called from every onResume; shows the update dialog when the stored latest version is newer
     * than this build.
     */
    public final void checkVersionUpdate()
    {
        // Keeps a second dialog from being built on each resume while one is already showing.
        if(dialogBuilder != null) return;

        String latestVersion = PrefStore.getValue(this, PrefStore.KEY_LATEST_VERSION);

        // The dialog is shown only when the stored latest version is newer than AppConfig.VERSION.
        if(latestVersion != null && compareVersions(latestVersion, AppConfig.VERSION) > 0)
        {
            showUpdateDialog();
        }
    }

    /**
     * Makes the side menu layout visible first. Then, over 500 ms, it fades blowView in and slides
     * the menu web view in from the right.
     */
    public final void showSideMenu(SideMenuCallback cb){
        sideMenuLayout.setVisibility(View.VISIBLE);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation slideLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
        slideLeftIn.setDuration(500);

        blowView.startAnimation(fadeIn);
        sideMenuWebView.startAnimation(slideLeftIn);
    }

    /**
     * The layout is set to GONE only when the slide-out ends. During the 500 ms animation, the
     * visibility checks in openSideMenu, closeSideMenu and openWebLink still treat the menu as
     * open. The callback, if any, runs after the layout is hidden.
     */
    public final void hideSideMenu(SideMenuCallback cb){
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);

        Animation slideLeftOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
        slideLeftOut.setDuration(500);

        slideLeftOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sideMenuLayout.setVisibility(View.GONE);

                if(cb != null){
                    cb.onFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideMenuWebView.startAnimation(slideLeftOut);
        blowView.startAnimation(fadeOut);
    }

    public void clickCloseSideMenu(View v){
        hideSideMenu(null);
    }

    /**
     * Reloads the tab's own web view, not an overlay above it, and does nothing while offline.
     */
    public void clickRefrsh(View v){
        if(ServerUtil.isOnline(getApplicationContext()))
        {
            currentWebView.reload();
        }
    }

    /**
     * Does anything only on API 23 and above, and only when fine location is not yet granted. If
     * the system asks for a rationale, a dialog explains first and the request is made on OK;
     * otherwise the request is made at once. Both paths use request code 200.
     */
    public final void requestLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("위치 정보 권한");
                    alert.setMessage("매장정보 확인 시 위치정보가 필요합니다. 위치정보 권한을 허용하시겠습니까?");
                    alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
                else
                {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                }
            }
        }
    }

    /**
     * Handles only request code 200, and only when the first result is not a grant. Then it
     * creates a GpsInfo if needed, asks it for a location and reloads the first web view with the
     * main URL plus the coordinates GpsInfo reports. A grant causes no action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == 200)
        {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Log.d("test", "LOCATION Permission always deny");
                if(gpsInfo == null){
                    gpsInfo = new GpsInfo(this);
                }

                gpsInfo.getLocation();

                // 위치정보 거부상태로 처리
                String urlMain = this.ndk.getMainURL(AppConfig.SITE_CODE, this.uid, AppConfig.MAIN_PARAM);

                if(gpsInfo != null){
                    urlMain += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
                }

                Log.d("test", "main: " + urlMain);

                webViews.get(0).loadUrl(urlMain);
            }
        }
    }

    @Override
    public void onLocationPermissionNeeded() {
        requestLocationPermission();
    }

    @Override
    public void updateGpsLocation(){
        // Captured before the checks: the topmost overlay if the tab has one, otherwise the tab's
        // own web view.
        final WebView webView = getActiveWebView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Without fine location on API 23 and above, it returns quietly and does not request
            // the permission.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            else
            {
                if(this.gpsInfo == null)
                {
                    this.gpsInfo = new GpsInfo(getApplicationContext());
                }

                // When location is unavailable, GpsInfo's settings alert is shown and nothing is
                // sent to the page.
                if (!gpsInfo.isLocationAvailable()) {
                    gpsInfo.showSettingsAlert();
                } else {
                    gpsInfo.getLocation();

                    Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                    // The page receives the coordinates through its setLonLat JavaScript function,
                    // longitude first. Posting through the view queues the load on the UI thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:setLonLat('"+gpsInfo.getLongitude()+"', '"+gpsInfo.getLatitude()+"')");
                        }
                    });
                }
            }
        }
        else
        {
            // Below API 23, permissions are granted at install time, so no runtime check is made
            // on this branch.
            if(this.gpsInfo == null)
            {
                this.gpsInfo = new GpsInfo(getApplicationContext());
            }

            if (!gpsInfo.isLocationAvailable()) {
                gpsInfo.showSettingsAlert();
            } else {
                gpsInfo.getLocation();

                Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setLonLat('"+gpsInfo.getLongitude()+"', '"+gpsInfo.getLatitude()+"')");
                    }
                });
            }
        }
    }

    /**
     * Restarts location updates when permitted, or always below API 23. Then it brings
     * locationEnabled in line with the stored setting and checks for an app update.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                if (gpsInfo == null)
                {
                    gpsInfo = new GpsInfo(this);
                }
                gpsInfo.getLocation();
            }
        }
        else
        {
            if (gpsInfo == null)
            {
                gpsInfo = new GpsInfo(this);
            }
            gpsInfo.getLocation();
        }

        String enabled = PrefStore.getValue(getApplicationContext(), PrefStore.KEY_LOCATION_ENABLED);
        boolean isUpdated = false;

        if(enabled == null){
            locationEnabled = false;
        } else {
            // Example: locationEnabled was false and the stored value is now "1". isUpdated is
            // true, the two differ, and reloadAllWebViews(true) reloads every tab with the current
            // coordinates. The reverse change reloads them without coordinates. A missing setting
            // turns location off without any reload.
            isUpdated = enabled.equalsIgnoreCase("1");

            if(locationEnabled != isUpdated){
                reloadAllWebViews(isUpdated);
            }
        }

        locationEnabled = isUpdated;
        checkVersionUpdate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops location updates while the activity is paused; onResume starts them again.
        if(gpsInfo != null) {
            gpsInfo.stopLocationUpdates();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back is handled on key release, in this order: pop the tab's top overlay; otherwise step
        // back through the tab web view's history, skipping same-page entries; otherwise use the
        // default handling.
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ArrayList stack = (ArrayList)currentView.getTag();

            if(stack != null && stack.size() > 0){
                // The stack holds the overlay's WaldWebView. Its parent container is the view that
                // is animated and then removed from its own parent.
                View externalView = (View) stack.get(stack.size()-1);
                ViewGroup outView = (ViewGroup)externalView.getParent();

                // The entry is popped before the animation starts, so when the animation ends,
                // getActiveWebView already returns the next layer down, and that layer is
                // reloaded.
                stack.remove(externalView);

                Animation slideLeftOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                slideLeftOut.setDuration(500);
                slideLeftOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewGroup parent = (ViewGroup)outView.getParent();
                        parent.removeView(outView);
                        reloadCurrentWebView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                outView.startAnimation(slideLeftOut);

                return true;

            } else {
                if(currentWebView.canGoBack()){
                    WebBackForwardList backForwardList = this.currentWebView.copyBackForwardList();
                    // Only the text before the first "php" is compared, so query strings are
                    // ignored: ".../main.php?x=2" and ".../main.php?x=1" both reduce to
                    // ".../main.".
                    String urlForBack = currentWebView.getUrl().split("php")[0];
                    int stepBack = 1;

                    // skip back over history entries of the same page
                    for(; stepBack<=backForwardList.getCurrentIndex(); stepBack++)
                    {
                        String urlBack = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - stepBack).getUrl().split("php")[0];

                        // An earlier entry whose reduced URL starts with "uid:" always ends the
                        // skip, even when it matches.
                        if(urlForBack.equalsIgnoreCase(urlBack) && !urlBack.startsWith("uid:")){
                            urlForBack = urlBack;
                        } else {
                            break;
                        }
                    }

                    // stepBack is the number of steps back to the first different page. For
                    // example, main.php?x=2, then main.php?x=1, then stamp.php gives stepBack = 2,
                    // and the view goes back two entries. If every entry matched, the key falls
                    // through to the default handling.
                    if(stepBack <= backForwardList.getCurrentIndex()){
                        if(stepBack != 1)
                        {
                            // A negative count moves back that many history entries in one call.
                            this.currentWebView.goBackOrForward(stepBack * -1);
                        }
                        else
                        {
                            this.currentWebView.goBack();
                        }

                        return true;
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes every "#" and then the exact "&lon=<value>" and "&lat=<value>" texts read back from
     * the parsed query. Example: ".../main.php?pid=7&lon=127.1&lat=37.5#" becomes
     * ".../main.php?pid=7".
     */
    public final String stripLocationParams(String cUrl){
        String url_main = cUrl.replace("#", "");
        Uri urlUri = Uri.parse(url_main);

        String lon = urlUri.getQueryParameter("lon");
        String lat = urlUri.getQueryParameter("lat");

        if(lon != null){
            url_main = url_main.replace("&lon="+lon, "");
        }

        if(lat != null){
            url_main = url_main.replace("&lat="+lat, "");
        }

        return url_main;
    }

    /**
     * Reloads each tab web view, but not the overlays, at its current URL with lon and lat
     * removed. When willAttach is true and a GpsInfo exists, the current coordinates are appended.
     * Example: ".../stamp.php?pid=7&lon=1&lat=2" with willAttach false reloads as
     * ".../stamp.php?pid=7".
     */
    public final void reloadAllWebViews(boolean willAttach){
        for(int i=0; i<webViews.size(); i++)
        {
            // This local variable shadows the currentWebView field; the field itself is not
            // changed.
            WebView currentWebView = webViews.get(i);

            String strippedUrl = stripLocationParams(currentWebView.getUrl());

            if(willAttach && gpsInfo != null){
                strippedUrl += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
            }

            Log.d("test", "reloadAllWebView : " + strippedUrl);
            currentWebView.loadUrl(strippedUrl);
        }
    }

    @Override
    public String attachLocation(String path){

        // Coordinates are added only when the setting is on and GpsInfo exists and reports
        // location as available. A path that already contains "lon=" is returned as it is.
        if(locationEnabled && gpsInfo != null && gpsInfo.isLocationAvailable()){
            String cPath = path;

            if(!cPath.contains("lon=")){
                // The separator depends on the query: "notice.php?pid=1" becomes
                // "notice.php?pid=1&lon=..&lat=..", while "notice.php" becomes
                // "notice.php?lon=..&lat=..".
                if(cPath.contains(".php?")){
                    cPath += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
                } else {
                    cPath += "?lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
                }
            }

            path = cPath;
        }

        Log.e("test", "attachLonLat : " + path);
        return path;
    }

    /**
     * If the path's page key names a tab, the app switches to that tab. Any other path is shown as
     * an overlay inflated from activity_external, stacked on the current tab's page view and slid
     * in over 300 ms.
     */
    @Override
    public void openExternalPage(String path) {

        String pageName = extractPageKey(path);
        Log.d("test", "paht : " + pageName);
        int selectIndex = pageKeys.indexOf(pageName);

        // The pageKeys index doubles as the menu item id and the pager position.
        if(selectIndex != -1)
        {
            bottomNavigationView.setSelectedItemId(selectIndex);
            pager.setCurrentItem(selectIndex, false);
        }
        else
        {
            String tabTitle = getTabTitle(pageName);

            View externalView = inflater.inflate(R.layout.activity_external, null);
            final WaldWebView fragmentWebView = externalView.findViewById(R.id.externalWebView);
            fragmentWebView.setCallback(this);

            RelativeLayout topView = externalView.findViewById(R.id.topView);
            topView.setBackgroundColor(Color.parseColor(PrefStore.getValue(this, PrefStore.KEY_TITLE_BAR_COLOR)));

            final ImageButton closeButton = externalView.findViewById(R.id.closeButton);
            // The close button stays disabled until the 300 ms slide-in ends, so a tap cannot
            // start the slide-out while the slide-in is still running.
            closeButton.setEnabled(false);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button's third ancestor is taken as the overlay root, which depends on
                    // the view nesting in activity_external.
                    final ViewGroup externalView = (ViewGroup)v.getParent().getParent().getParent();

                    Animation slideLeftOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
                    slideLeftOut.setDuration(500);
                    slideLeftOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The cast and the tag lookup on the following lines need outView's
                            // tag to be the overlay stack list, as it is on a tab's page view. The
                            // overlay's web view is removed from that stack after the view is
                            // detached, and the next layer is then reloaded.
                            ViewGroup outView = (ViewGroup)externalView.getParent();

                            WaldWebView targetWeb = externalView.findViewById(R.id.externalWebView);

                            outView.removeView(externalView);

                            ((ArrayList)outView.getTag()).remove(targetWeb);

                            reloadCurrentWebView();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    externalView.startAnimation(slideLeftOut);
                }
            });

            closeButton.setColorFilter(Color.parseColor(PrefStore.getValue(this, PrefStore.KEY_TITLE_TEXT_COLOR)));

            TextView titleTextView = externalView.findViewById(R.id.titleTextView);

            titleTextView.setTextColor(Color.parseColor(PrefStore.getValue(this, PrefStore.KEY_TITLE_TEXT_COLOR)));

            // The first matching path substring picks the title. A non-empty configured tab title
            // for this page key then overrides it.
            if(path.contains("notice_view")){
                titleTextView.setText(PrefStore.getValue(this, PrefStore.KEY_NOTICE_TITLE));
            } else if(path.contains("coupon_history")) {
                titleTextView.setText(PrefStore.getValue(this, PrefStore.KEY_COUPON_HISTORY_TITLE));
            } else if(path.contains("my_info")) {
                titleTextView.setText(PrefStore.getValue(this, PrefStore.KEY_MY_INFO_TITLE));
            } else if(path.contains("policy")) {
                titleTextView.setText(PrefStore.getValue(this, PrefStore.KEY_POLICY_TITLE));
            } else if(path.contains("order_list")) {
                titleTextView.setText("주문내역");
            } else if(path.contains("order_detail")) {
                titleTextView.setText("주문상세");
            }

            if(tabTitle != null && tabTitle.length() > 0){
                titleTextView.setText(tabTitle);
            }

            // The title bar is colored and titled above but then hidden.
            topView.setVisibility(View.GONE);

            // Tab page views are cast to RelativeLayout here. Their tag is the overlay stack
            // created in initTabs.
            RelativeLayout pageView = (RelativeLayout)currentView;
            ArrayList stack = (ArrayList)pageView.getTag();
            // The web view is pushed before the overlay is attached, so getActiveWebView returns
            // the new overlay at once.
            stack.add(fragmentWebView);

            // Added as the last child at full size, so it draws above the tab's own web view and
            // any earlier overlays.
            pageView.addView(externalView, pageView.getChildCount(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // Coordinates are added only under attachLocation's conditions. The resulting URL also
            // becomes the overlay's root URL.
            path = attachLocation(path);

            fragmentWebView.loadUrl(path);
            fragmentWebView.setRootUrl(path);

            Animation slideLeftIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
            slideLeftIn.setDuration(300);
            slideLeftIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    closeButton.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            externalView.startAnimation(slideLeftIn);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // A successful login result must carry extras with the uid. The uid is stored before
            // it is registered and used.
            this.uid = data.getExtras().getString(GET_UID_EXTRA);
            PrefStore.setUid(this, this.uid);
            try {
                // The IOException is only printed. The main page below reloads for the new uid
                // either way, and the server's reply is only logged.
                ApiClient.registerUid(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String _result) {
                        Log.d("test", "result : "+_result);
                    }
                }, this.uid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reloads the first web view with the main URL for the new uid.
            this.webViews.get(0).loadUrl(this.ndk.getMainURL(AppConfig.SITE_CODE, this.uid, AppConfig.MAIN_PARAM));
        } else if(requestCode == STORE_SELECT_REQUEST_CODE && resultCode == RESULT_OK){
            // The chosen branch URL is loaded into the "main" tab by goToMainPage.
            goToMainPage(data.getExtras().getString(SELECT_BRANCH_URL_EXTRA));
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void openInBrowser(String path){
        // Any path is sent as an ACTION_VIEW intent. startActivity throws
        // ActivityNotFoundException when no app can handle the URI.
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        startActivity(in);
    }

    /**
     * Serves the prebuilt pageViews rather than creating views. instantiateItem attaches the
     * stored view and returns that view as the page key; destroyItem detaches it. Because the key
     * is the view itself, isViewFromObject is an identity check.
     */
    public class TabPagerAdapter extends PagerAdapter {

        public int pageCount;

        public TabPagerAdapter(int count){
            pageCount = count;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * Compares url, ignoring case, against each configured url without ".php" and returns the
     * first matching title. Num-0 entries with no tab are included. Returns null when nothing
     * matches or parsing fails. tabConfig must already have been set by initTabs.
     */
    public String getTabTitle(String url){
        try {
            for (int i = 0; i < tabConfig.length(); i++) {
                JSONObject obj = (JSONObject) tabConfig.get(i);
                String uri = obj.getString("url").replace(".php", "");
                String title = obj.getString("title");

                if (uri.equalsIgnoreCase(url)) {
                    return title;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Example: a URL whose path is "/<FOLDER_NAME>/notice.php" yields "notice". A relative
     * "coupon_book.php" is its own path and yields "coupon_book".
     */
    public String extractPageKey(String inputUrl)
    {
        Uri urlUri = Uri.parse(inputUrl);
        String path = urlUri.getPath();
        return path.replace("/" + AppConfig.FOLDER_NAME + "/", "").replace(".php", "");
    }

    /**
     * Compares num as strings with String.compareTo; getString turns numeric values into text. A
     * JSONException inside the comparator is printed and the pair is treated as equal.
     * Collections.sort is stable, so equal keys keep their input order.
     */
    public static JSONArray sortTabsByNum(JSONArray jsonArr) throws JSONException {
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonList.add(jsonArr.getJSONObject(i));
        }

        Collections.sort(jsonList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0;

                try {
                    valA = a.getString("num").compareTo(b.getString("num"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return valA;
            }
        });

        return new JSONArray(jsonList);
    }

    @Override
    public void openExternalActivity(String path){
        // ExternalWebViewActivity is the default target. Paths containing "user_login" or
        // "addr_set" switch the class, and the URL and title extras are the same for every target.
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        if(path.contains("user_login")){
            intent.setClass(getApplicationContext(), CertWebViewActivity.class);
        } else if(path.contains("addr_set")){
            intent.setClass(getApplicationContext(), SetAddressActivity.class);
        }

        String tabTitle = getTabTitle(extractPageKey(path));
        ExternalWebViewActivity.putUrlAndTitle(intent, path, tabTitle);

        // Store selection and login are started for a result: the chosen branch url and the uid
        // come back through onActivityResult.
        if(path.contains("store_select")){
            startActivityForResult(intent, STORE_SELECT_REQUEST_CODE);
        } else if(path.contains("user_login")){
            startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } else{
            startActivity(intent);
        }

        // The slide-in transition is applied to every launch, whether or not a result is expected.
        overridePendingTransition( R.anim.slide_in_right_to_left, R.anim.hold );
    }

    /**
     * Ignored unless the side menu is showing. The menu closes first, and navigation happens in
     * the hide callback once the slide-out has finished.
     */
    @Override
    public void openWebLink(final String urlStr) {
        if(sideMenuLayout.getVisibility() != View.VISIBLE){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSideMenu(new SideMenuCallback() {
                            @Override
                            public void onFinished() {
                                // Example: "./coupon_book.php?pid=1" becomes
                                // "coupon_book.php?pid=1", with key "coupon_book". If that is not
                                // a tab, the link is made absolute under WEB_URL and FOLDER_NAME
                                // and opened as an activity.
                                String url = urlStr.replace("./", "");
                                String pageName = extractPageKey(url);
                                Log.d("test", "paht : " + pageName);
                                int selectIndex = pageKeys.indexOf(pageName);

                                if(selectIndex != -1)
                                {
                                    bottomNavigationView.setSelectedItemId(selectIndex);
                                    pager.setCurrentItem(selectIndex, false);
                                }
                                else
                                {
                                    openExternalActivity(AppConfig.WEB_URL + "/" + AppConfig.FOLDER_NAME + "/" + url);
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    public void openSideMenu() {
        // Returns without restarting the animation when the menu is already visible. Otherwise the
        // show is posted to the UI thread from a short-lived thread.
        if(sideMenuLayout.getVisibility() == View.VISIBLE){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSideMenu(null);
                    }
                });
            }
        }).start();
    }

    @Override
    public void closeSideMenu() {
        // Hides only a visible menu, posting the hide to the UI thread in the same way as
        // openSideMenu.
        if(sideMenuLayout.getVisibility() == View.VISIBLE)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSideMenu(null);
                        }
                    });
                }
            }).start();
        }
    }

    public void openNotice(){
        // Builds the notice URL, with coordinates when location is on. It then switches to a
        // notice tab if one exists, otherwise opens the page as an activity.
        String url = ndk.getUrlFromUrl("notice.php?pid=", AppConfig.SITE_CODE, uid);

        if(locationEnabled && gpsInfo != null){
            url += "&lon="+gpsInfo.getLongitude()+"&lat="+gpsInfo.getLatitude();
        }

        String pageName = extractPageKey(url);
        int selectIndex = pageKeys.indexOf(pageName);
        Log.d("test", "paht : " + pageName);

        if(selectIndex != -1)
        {
            bottomNavigationView.setSelectedItemId(selectIndex);
            pager.setCurrentItem(selectIndex, false);
        }
        else
        {
            openExternalActivity(url);
        }
    }

    public void showCouponBook(){
        // Requires a tab keyed "coupon_book": indexOf returns -1 otherwise, and that -1 is passed
        // on as the item id and page. After switching, the active web view is reloaded.
        int selectIndex = pageKeys.indexOf("coupon_book");

        bottomNavigationView.setSelectedItemId(selectIndex);
        pager.setCurrentItem(selectIndex, false);
        getActiveWebView().reload();
    }

    @Override
    public void onMemberUnlink(String link) {
        Log.e("test", "memberUnlink : " + link);

        // For links that pass this substring check, the anonymous callback decides the outcome:
        // i() and g() run the withdraw script, j() shows the session-expired dialog, and e() only
        // logs the error. All other links run the withdraw script directly.
        if(link.contains("kakao")){
            f.c().f(new e.b.d.h.c_2() {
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
                    showKakaoSessionExpired();
                }

                @Override
                public void g(Long result) {
                    callWithdrawScript();
                }
            });
        } else {
            callWithdrawScript();
        }
    }

    @Override
    public void showMembershipWithdrawn() {
        // On OK, all stored preferences are cleared and the login screen starts in a new task that
        // clears this one, so Back cannot return here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
                        alert_confirm.setMessage("회원탈퇴가 완료되었습니다");
                        alert_confirm.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PrefStore.clear(MainActivity.this);
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(MainActivity.this, LoginWebViewActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                });
                        alert_confirm.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a notice. On OK, a LoginButton from the imported user-management library is added
     * invisibly to the first child of the content root, clicked in code to start its login, and
     * removed straight away.
     */
    public void showKakaoSessionExpired() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
                        alert_confirm.setMessage("카카오 계정이 로그아웃 상태입니다. 로그인 후 서비스 연결해제를 계속 진행해 주세요");
                        alert_confirm.setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        FrameLayout button = new LoginButton(MainActivity.this);
                                                        ViewGroup parent = findViewById(android.R.id.content);
                                                        ViewGroup vg = (ViewGroup) parent.getChildAt(0);
                                                        vg.addView(button);
                                                        button.setVisibility(View.INVISIBLE);
                                                        // trigger the Kakao login flow through a hidden login button
                                                        button.callOnClick();
                                                        vg.removeView(button);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                });
                        alert_confirm.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void relogin() {
        f.c().e(new e.b.d.h.a_2() {
            @Override
            public void k() {
            }
        });

        // Starts the login screen in a fresh task, posted through mainHandler, after the call on
        // the line above, whose callback is empty.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, LoginWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Requires a tab keyed "main". It selects that tab and loads urlMain into its web view,
     * replacing whatever the tab was showing.
     */
    public final void goToMainPage(final String urlMain)
    {
        String mainName = "main";
        int selectIndex = pageKeys.indexOf(mainName);

        bottomNavigationView.setSelectedItemId(selectIndex);
        pager.setCurrentItem(selectIndex, false);

        Log.d("test", "goToMain : "+urlMain);
        webViews.get(selectIndex).loadUrl(urlMain);
    }

    @Override
    public void closeExternalPage() {
        // Pops the top overlay the same way the Back handler does, with the same slide-out and the
        // same reload of the layer beneath. Does nothing when the tab has no overlay.
        ArrayList stack = (ArrayList)currentView.getTag();

        if(stack != null && stack.size() > 0){
            View externalView = (View) stack.get(stack.size()-1);
            ViewGroup outView = (ViewGroup)externalView.getParent();

            stack.remove(externalView);
            Animation slideLeftOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
            slideLeftOut.setDuration(500);
            slideLeftOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ViewGroup parent = (ViewGroup)outView.getParent();
                    parent.removeView(outView);
                    reloadCurrentWebView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            outView.startAnimation(slideLeftOut);
        }
    }

    /**
     * Returns the top of the current tab's overlay stack, or the tab's own web view when the stack
     * is empty. The location, withdraw and reload helpers all act through it.
     */
    public WebView getActiveWebView(){
        ArrayList stack = (ArrayList)currentView.getTag();

        if(stack != null && stack.size() > 0){
            return (WebView) stack.get(stack.size()-1);
        } else {
            return currentWebView;
        }
    }

    /**
     * Built on the UI thread and not cancelable, so only OK dismisses it. OK clears dialogBuilder,
     * opens the store listing through a market URI, and falls back to the store's web page when no
     * app handles that URI.
     */
    public void showUpdateDialog()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        dialogBuilder.setTitle("업데이트");
                        dialogBuilder.setMessage("새로운 버전이 출시 되었습니다 앱을 업데이트 해 주세요");
                        dialogBuilder.setPositiveButton("확인",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogBuilder = null;
                                        dialogInterface.dismiss();
                                        final String appPackageName = getPackageName();
                                        try
                                        {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        }
                                        catch (ActivityNotFoundException anfe)
                                        {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.show();
                    }
                });
            }
        }).start();
    }

    public void callWithdrawScript(){
        // Calls the page's withdraw() JavaScript function in the topmost web view of the current
        // tab.
        getActiveWebView().loadUrl("javascript:withdraw()");
    }

    public void reloadCurrentWebView(){
        // Reloads the topmost layer of the current tab, which is the overlay if one is open.
        getActiveWebView().reload();
    }

    /**
     * Returns -1, 0 or 1. Segments are compared as integers from the first one that differs as
     * text; when the shorter list is a prefix, the longer version wins. Examples: "1.2.10" vs
     * "1.2.9" gives 1, and "1.2" vs "1.2.0" gives -1. A non-numeric differing segment throws
     * NumberFormatException.
     */
    public int compareVersions(String aVersion, String bVersion)
    {
        String[] aSplit = aVersion.split("\\.");
        String[] bSplit = bVersion.split("\\.");

        int length = aSplit.length < bSplit.length ? aSplit.length : bSplit.length;

        int i = 0;
        while((i < length) && (aSplit[i].equals(bSplit[i])))
        {
            i++;
        }

        return Integer.signum(i < length ? Integer.valueOf(aSplit[i]).compareTo(Integer.valueOf(bSplit[i])) : aSplit.length - bSplit.length);
    }

    /**
     * Passed to hideSideMenu and called once the slide-out has ended and the layout is hidden.
     */
    public interface SideMenuCallback
    {
        void onFinished();
    }
}
