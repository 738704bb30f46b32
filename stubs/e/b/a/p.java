/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.a;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The session. It holds no account until a test's own call to signIn; without one, opening the
 * session fails and the requests end in their failure callbacks.
 */
public class p {

    private static final p session = new p();

    private final List<c> callbacks = new ArrayList<>();
    private e.b.d.j.a_2 account;

    public static p w() {
        return session;
    }

    public void signIn(e.b.d.j.a_2 profile) {
        account = profile;
    }

    public void signOut() {
        account = null;
    }

    public e.b.d.j.a_2 account() {
        return account;
    }

    /** Drops the session callbacks. */
    public void t() {
        callbacks.clear();
    }

    /** Adds a session callback. */
    public void r(c callback) {
        callbacks.add(callback);
    }

    /** Opens the session, as the login button does; the session callbacks hear the outcome. */
    public void open() {
        for (c callback : new ArrayList<>(callbacks)) {
            if (account == null) {
                callback.b(new e.b.e.e.a_2("no Kakao account is signed in"));
            } else {
                callback.a();
            }
        }
    }

    /** Asks the user's consent for the scopes: the signed-in account grants them. */
    public void T(Activity activity, List<String> scopes, a_2 callback) {
        if (account == null) {
            callback.b(new e.b.c.c_2("no Kakao account is signed in"));
            return;
        }
        account.m().grant(scopes);
        callback.a(new e.b.a.s.b.a_2());
    }

    /** Handles an activity result of Kakao's screens; the stand-in starts none. */
    public boolean y(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
