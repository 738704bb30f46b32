/*
 * Relays every outcome to the AuthCallback given to init. a() registers a handler: its profile
 * result goes to onSessionOpened, and each of its two error results is wrapped by its toString
 * text into the type that b() passes straight to onSessionError.
 */
package app.core.common.base.auth;

import e.b.c.c_2;
import e.b.d.f;
import e.b.d.h.b_2;
import e.b.d.j.a_2;

/**
 * The Kakao session callback: when the session opens, the user's profile is asked for and handed
 * to the AuthCallback; a failure goes to its onSessionError.
 */
public class SocialAuthHelper implements e.b.a.c {

    public interface AuthCallback {
        void onSessionOpened(a_2 profile);

        void onSessionError(e.b.e.e.a_2 sessionError);
    }

    /**
     * Must be set through init before a() or b() runs, because each outcome calls it without a
     * null check. The handler reads this field when a result arrives, so a later init also
     * redirects pending results.
     */
    public AuthCallback callback;

    public void init(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a() {
        f.c().d(new b_2() {
            @Override
            public void g(a_2 profile) {
                callback.onSessionOpened(profile);
            }

            @Override
            public void e(c_2 errorResult) {
                callback.onSessionError(new e.b.e.e.a_2(errorResult.toString()));
            }

            @Override
            public void j(c_2 errorResult) {
                callback.onSessionError(new e.b.e.e.a_2(errorResult.toString()));
            }
        });
    }

    @Override
    public void b(e.b.e.e.a_2 exception) {
        callback.onSessionError(exception);
    }
}
