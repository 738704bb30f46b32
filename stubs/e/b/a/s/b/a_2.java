/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.a.s.b;

/** An access token; the app reads nothing of it. */
public class a_2 {
}
