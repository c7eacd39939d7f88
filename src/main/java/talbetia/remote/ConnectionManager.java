package talbetia.remote;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection manager to avoid creating multiple connections for same host.
 *
 */
public final class ConnectionManager {

    /**
     * One cached connection per connection info. Entries are removed when the connection is lost
     * and closed when the JVM exits.
     */
    private static final ConcurrentHashMap<RemoteConnectionInfo, Connection> connections = new ConcurrentHashMap<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownTask()));
    }

    private ConnectionManager() { /* cannot instantiate */ }

    /**
     * Connect to the specified host.
     *
     * @param connectionInfo the remote host connection information (cannot be
     * {@code null})
     *
     * @return an established connection with host
     *
     * @throws IOException when errors occurs
     */
    public static Connection connectTo(RemoteConnectionInfo connectionInfo) throws IOException {

        // check for existing connection
        Connection connection = connections.get(connectionInfo);
        // A cached connection is reused only once it has finished authenticating. Otherwise a
        // fresh one is opened and replaces it in the map.
        if (connection != null && connection.isAuthenticationComplete()) {
            return connection;
        }

        // create a new connection
        connection = new Connection(connectionInfo.getHost());
        // Registered before connecting, so any later loss of this connection removes its entry
        // from the cache.
        connection.addConnectionMonitor(new ConnectionListener(connectionInfo));
        connection.connect(); // make a TCP connection.

        Authentication auth = connectionInfo.getAuthentication();
        if (auth instanceof PasswordBasedAuth) {
            PasswordBasedAuth pauth = (PasswordBasedAuth) auth;
            // authentication dance
            boolean success = connection.authenticateWithPassword(pauth.getUsername(), pauth.getPassword());
            if (!success) {
                connection.close();
                throw new IOException("Failed to connect to " + connectionInfo.getHost());
            }

            // Only an authenticated connection is cached. A rejected password closes the
            // connection and throws first, leaving the map unchanged.
            connections.put(connectionInfo, connection);
            return connection;
        }

        // Password authentication is the only kind handled. Any other Authentication
        // implementation is reported as an error, not an IOException.
        throw new InternalError("Unsupported auth type " + auth.getClass().getName());
    }

    /**
     * Listen to connection events.
     *
     */
    private static class ConnectionListener implements ConnectionMonitor {

        private final RemoteConnectionInfo connectionInfo;

        public ConnectionListener(RemoteConnectionInfo connectionInfo) {
            this.connectionInfo = connectionInfo;
        }

        @Override
        public void connectionLost(Throwable reason) {
            connections.remove(connectionInfo);
        }
    }

    /**
     * Shutdown task.
     *
     */
    private static class ShutdownTask implements Runnable {

        @Override
        public void run() {

            for (Connection connection : connections.values()) {
                connection.close();
            }
        }
    }
}
