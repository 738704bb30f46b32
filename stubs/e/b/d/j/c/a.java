/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.j.c;

/** An age range; b() gives its value, such as "20~29". */
public class a {

    private final String value;

    public a(String value) {
        this.value = value;
    }

    public String b() {
        return value;
    }
}
