package talbetia.remote;

/**
 * The interface for remote connection authentication information.
 *
 */
public interface Authentication {

    /**
     * Returns the name of the entity authenticated by the authentication.
     *
     * @return the name of the entity authenticated by the authentication
     */
    public String getDisplayName();
}
