/*
 * Static helpers shared by the tests: they reach the application, run the main looper, call
 * bridges from a non-UI thread, and read the shadow state of WebViews and started activities.
 */
package co.kr.tordeno.yogerpresso;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until work done on other threads has come back to it. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all, running queued
        // main-looper tasks each round so that results posted back from other threads are
        // delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Calls the bridge as a page does, from a thread other than the UI thread, and waits for the call to return. */
    static void fromPage(Runnable call) throws InterruptedException {
        // join makes the call itself finish first, but anything it posts to the main looper still
        // waits for idle().
        Thread page = new Thread(call);
        page.start();
        page.join();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // currentView is set after setup() returns, so the start is not complete until it is
        // non-null.
        until(() -> activity.currentView != null);
        return activity;
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static Intent nextStarted() {
        // Each call removes the intent it returns and gives null when none is queued.
        return shadowOf(app()).getNextStartedActivity();
    }

    static WaldWebView.JsBridge bridge(WebView webView) {
        return (WaldWebView.JsBridge) shadowOf(webView).getJavascriptInterface("PaperlotBridge");
    }
}
