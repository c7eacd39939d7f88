package talbetia.remote;

/**
 * User name and password authentication for a SSH connection.
 *
 */
public final class PasswordBasedAuth implements Authentication {

    private final String username;
    private final String password;

    public PasswordBasedAuth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String getDisplayName() {
        return username;
    }
}
