/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.a;

/** Answer to a consent request: a(token) when granted, b(error) otherwise. */
public interface a_2 {
    void a(e.b.a.s.b.a_2 token);

    void b(e.b.c.c_2 error);
}
