/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.e.e;

/** Kakao's exception. */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
