/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.j.c;

import java.util.List;

/**
 * A user's account. d(), g(), e(), f(): whether email, gender, age range and birthday still need
 * the user's consent; a() age range, b() birthday, c() gender.
 */
public class e_2 {

    private boolean emailNeedsConsent = true;
    private boolean genderNeedsConsent = true;
    private boolean ageRangeNeedsConsent = true;
    private boolean birthdayNeedsConsent = true;
    private final a ageRange;
    private final String birthday;
    private final b gender;

    public e_2(a ageRange, String birthday, b gender) {
        this.ageRange = ageRange;
        this.birthday = birthday;
        this.gender = gender;
    }

    /** Records the consent given for the scopes. */
    public void grant(List<String> scopes) {
        emailNeedsConsent &= !scopes.contains("account_email");
        genderNeedsConsent &= !scopes.contains("gender");
        ageRangeNeedsConsent &= !scopes.contains("age_range");
        birthdayNeedsConsent &= !scopes.contains("birthday");
    }

    public boolean d() {
        return emailNeedsConsent;
    }

    public boolean g() {
        return genderNeedsConsent;
    }

    public boolean e() {
        return ageRangeNeedsConsent;
    }

    public boolean f() {
        return birthdayNeedsConsent;
    }

    public a a() {
        return ageRange;
    }

    public String b() {
        return birthday;
    }

    public b c() {
        return gender;
    }
}
