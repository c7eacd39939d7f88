package talbetia.remote;

import talbetia.commands.CommandsGroup;

import java.util.Objects;

/**
 * Remote connection information for a SSH connection. Holds essential
 * information to be able to connect to a host via SSH:
 * <ul>
 * <li>host address
 * <li>authentication information
 * <li>optional data (read from the properties passed to AI)
 * </ul>
 *
 */
public final class RemoteConnectionInfo {

    /**
     * These are read once, when the class loads. Changing the system properties afterwards does
     * not change what get() returns.
     */
    private static final String esxhost = System.getProperty("ESXHost");
    private static final String esxuser = System.getProperty("ESXUser");
    private static final String esxpass = System.getProperty("ESXPass");
    private static final String kvmhost = System.getProperty("KVMHost");
    private static final String kvmuser = System.getProperty("KVMUser");
    private static final String kvmpass = System.getProperty("KVMPass");
    private static final String xenhost = System.getProperty("XENHost");
    private static final String xenuser = System.getProperty("XENUser");
    private static final String xenpass = System.getProperty("XENPass");
    private static final String rmthost = System.getProperty("RMTHost");
    private static final String rmtuser = System.getProperty("RMTUser");
    private static final String rmtpass = System.getProperty("RMTPass");

    private final String host;
    private final Authentication auth;

    /**
     * Creates a new remote connection info.
     *
     * @param host the address of the host (cannot be {@code null})
     * @param auth the authentication info (cannot be {@code null})
     */
    public RemoteConnectionInfo(String host, Authentication auth) {
        this.host = host;
        this.auth = auth;
    }

    /**
     * Returns the address of the host.
     *
     * @return the address of the host
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the authentication type and info.
     *
     * @return the authentication type and info
     */
    public Authentication getAuthentication() {
        return auth;
    }

    /**
     * Returns the display name for this remote connection info.
     *
     * @return the display name for this remote connection info
     */
    public String getDisplayName() {
        // Joins the authentication's display name and the host with '@'. For example, "x" and host
        // "h1" give "x@h1".
        return auth.getDisplayName() + "@" + host;
    }

    /**
     * Returns the {@link RemoteConnectionInfo} for the specified group of
     * commands or {@code null} if there is no remote connection info for that
     * specific group of command.
     *
     * @param group the command group
     *
     * @return the {@link RemoteConnectionInfo} for the specified group of
     * commands or {@code null} if there is no remote connection info for that
     * specific group of command
     */
    public static RemoteConnectionInfo get(CommandsGroup group) {

        String host;
        String user;
        String pass;

        // A null group, and any group other than ESX, KVM or XEN, falls back to the RMT
        // properties.
        if (group == null) {
            host = rmthost;
            user = rmtuser;
            pass = rmtpass;
        } else {
            switch (group) {
                case ESX:
                    host = esxhost;
                    user = esxuser;
                    pass = esxpass;
                    break;
                case KVM:
                    host = kvmhost;
                    user = kvmuser;
                    pass = kvmpass;
                    break;
                case XEN:
                    host = xenhost;
                    user = xenuser;
                    pass = xenpass;
                    break;
                default:
                    host = rmthost;
                    user = rmtuser;
                    pass = rmtpass;
                    break;
            }
        }
        // Host, user and password must all be set. A partial set counts as no remote connection,
        // and the callers in Utilities then run commands locally.
        if (host == null || user == null || pass == null) {
            return null;
        }
        // Builds a new instance on every call; equal instances share one cached connection.
        return new RemoteConnectionInfo(host, new PasswordBasedAuth(user, pass));
    }

    /**
     * Equal host and authentication make equal infos, so ConnectionManager reuses one connection
     * for the instances that get() builds on every call.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RemoteConnectionInfo)) {
            return false;
        }
        RemoteConnectionInfo other = (RemoteConnectionInfo) obj;
        return host.equals(other.host) && auth.equals(other.auth);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, auth);
    }

    /**
     * Returns the {@link RemoteConnectionInfo} for the RMT commands.
     *
     * @return the {@link RemoteConnectionInfo} for the RMT commands.
     */
    public static RemoteConnectionInfo get() {
        // The RMT settings. Callers treat a null result as working on the local machine.
        return get(null);
    }
}
