/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.h;

/** Unlink callback: g(user id), e(failure), i(not signed up), j(session closed). */
public interface c_2 {
    void e(e.b.c.c_2 errorResult);

    void i();

    void j(e.b.c.c_2 errorResult);

    void g(Long userId);
}
