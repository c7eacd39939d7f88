/*
 * Holds a user name and password as an Authentication whose display name is only the user name.
 * Two instances are equal, and hash alike, when both strings match.
 */
package talbetia.remote;

import java.util.Objects;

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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PasswordBasedAuth)) {
            return false;
        }
        PasswordBasedAuth other = (PasswordBasedAuth) obj;
        // Both fields take part, so the same user with another password counts as a different
        // authentication.
        return username.equals(other.username) && password.equals(other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
