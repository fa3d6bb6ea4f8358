/*
 * A serializable account holding an id, a nickname, an icon and a yid that can be set but not read
 * back. Equality and hash depend only on accountId, and two null ids count as equal.
 */
package im.yixin.gamesdk.meta;

import java.io.Serializable;

/**
 * A messenger user as the game API returns it. Two accounts with the same id are equal.
 */
public class Account implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String nick;
    private String icon;
    private String yid;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setYid(String yid) {
        this.yid = yid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Account)) {
            return false;
        }
        String other = ((Account) o).accountId;
        // Null-safe comparison: two accounts without an id are equal, which is why hashCode
        // returns 0 for a null id to stay consistent.
        return accountId == null ? other == null : accountId.equals(other);
    }

    @Override
    public int hashCode() {
        return accountId == null ? 0 : accountId.hashCode();
    }
}
