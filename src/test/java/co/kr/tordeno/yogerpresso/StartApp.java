/*
 * Starts the login screen against the local AppServer and saves what it drew as a PNG. The native
 * graphics mode makes drawing produce real pixels.
 */
package co.kr.tordeno.yogerpresso;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.AppServer;

/**
 * The README's start command (not part of the test run): starts the server replacement, opens the
 * launcher screen under Robolectric, prints the url it loaded and writes target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        try {
            // visible() attaches the window so the decor view is laid out. Without it, its size
            // would be zero and createBitmap would throw.
            LoginWebViewActivity activity = Robolectric.buildActivity(LoginWebViewActivity.class).setup().visible().get();
            System.out.println("Login screen loaded: " + shadowOf(activity.webView).getLastLoadedUrl());

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream fails. PNG is lossless, so
            // the quality value 100 has no effect.
            try (OutputStream out = new FileOutputStream("target/login-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/login-screen.png");
        } finally {
            // The server stops even when drawing or writing fails.
            server.stop();
        }
    }
}
