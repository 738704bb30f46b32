/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.e.f.e;

import android.util.Log;

/** Kakao's log. */
public class a_2 {

    public static void e(String message) {
        Log.e("kakao", message);
    }
}
