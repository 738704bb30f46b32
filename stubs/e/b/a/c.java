/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.a;

/** Session callback: a() when the session opens, b(exception) when it can't. */
public interface c {
    void a();

    void b(e.b.e.e.a_2 exception);
}
