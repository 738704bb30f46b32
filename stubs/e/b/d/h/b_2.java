/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.h;

import e.b.c.c_2;

/** Profile callback: g(profile), e(failure), j(session closed). */
public interface b_2 {
    void g(e.b.d.j.a_2 profile);

    void e(c_2 errorResult);

    void j(c_2 errorResult);
}
