/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.h;

/** Logout callback. */
public interface a_2 {
    void k();
}
