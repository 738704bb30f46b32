/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.j.c;

/** A gender. */
public enum b {
    MALE, FEMALE, OTHER
}
