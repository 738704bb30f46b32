/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.c;

/** An error result. */
public class c_2 {

    private final String message;

    public c_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorResult: " + message;
    }
}
