package unnamed;

/**
 * The state of the current sign-in: who is signed in, what they may do, who owns the place and
 * which forum is selected.
 */
public class Session {

    public static Session current = new Session();

    /** The signed-in account, or null when nobody is signed in. */
    public Account account;
    /** Permission bits granted to the signed-in account. */
    public int permissions;
    /** The owner account. */
    public Account owner;
    /** The selected forum, or null. */
    public Object forum;

    public Account currentAccount() {
        return this.account;
    }

    /** True when the current session holds every bit of mask. */
    public static boolean hasPermission(int mask) {
        return (current.permissions & mask) == mask;
    }

    /** True when the account (the signed-in one when null) is the owner. */
    public boolean isOwner(Account a) {
        if (a == null) {
            a = this.account;
        }
        return a != null && a == this.owner;
    }

    public Object selectedForum() {
        return this.forum;
    }
}
