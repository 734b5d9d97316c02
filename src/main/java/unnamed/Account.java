package unnamed;

/**
 * A signed-in user and the role code that Menu's enabling rules test.
 */
public class Account {

    public byte role;

    public Account(byte role) {
        this.role = role;
    }
}
