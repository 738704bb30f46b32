/* Stand-in for the Kakao SDK (a sign-in service, not served here): just the names the app calls. */
package e.b.d.j;

import e.b.d.j.c.e_2;

/** A user's profile: l() id, m() account, n() nickname. */
public class a_2 {

    private final long id;
    private final String nickname;
    private final e_2 account;

    public a_2(long id, String nickname, e_2 account) {
        this.id = id;
        this.nickname = nickname;
        this.account = account;
    }

    public Long l() {
        return id;
    }

    public e_2 m() {
        return account;
    }

    public String n() {
        return nickname;
    }
}
