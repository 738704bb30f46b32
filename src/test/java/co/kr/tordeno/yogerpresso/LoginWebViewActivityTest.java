package co.kr.tordeno.yogerpresso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.waldget.stamp.WaldNDK;

import app.core.common.base.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginWebViewActivityTest {

    @Test
    public void opensTheLoginPage() {
        LoginWebViewActivity activity = Robolectric.buildActivity(LoginWebViewActivity.class).setup().get();
        assertEquals(new WaldNDK().getUserLoginUrl(AppConfig.SITE_CODE), shadowOf(activity.webView).getLastLoadedUrl());
    }
}
