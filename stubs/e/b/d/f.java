/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d;

import e.b.a.p;
import e.b.c.c_2;
import e.b.d.j.a_2;

/** User management: profile, logout and unlink requests for the signed-in account. */
public class f {

    private static final f userManagement = new f();

    public static f c() {
        return userManagement;
    }

    /** Asks for the profile. */
    public void d(e.b.d.h.b_2 callback) {
        a_2 account = p.w().account();
        if (account == null) {
            callback.j(new c_2("session closed"));
        } else {
            callback.g(account);
        }
    }

    /** Logs out. */
    public void e(e.b.d.h.a_2 callback) {
        p.w().signOut();
        callback.k();
    }

    /** Unlinks the account from the app; it is gone afterwards. */
    public void f(e.b.d.h.c_2 callback) {
        a_2 account = p.w().account();
        if (account == null) {
            callback.j(new c_2("session closed"));
        } else {
            p.w().signOut();
            callback.g(account.l());
        }
    }
}
