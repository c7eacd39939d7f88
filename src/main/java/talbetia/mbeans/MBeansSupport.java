/*
 * Opens one MBean server connection and serves it to the other classes in this package. The
 * connection goes either to the in-process platform server or over JMX/RMI to a host and port.
 * init picks the mode by whether a port was given, and takes optional credentials from the JMXUser
 * and JMXPass system properties. The class also lazily builds and caches proxies for the standard
 * JVM management beans on that connection. It reports whether the target host is this machine, and
 * can pull a JMX port out of a process command line.
 */
package talbetia.mbeans;

import talbetia.TalbeTia;
import talbetia.process.ProcessInfo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public final class MBeansSupport {

    /**
     * Proxy cache keyed by the management interface class. The concurrent map together with
     * putIfAbsent lets racing callers end up sharing one proxy.
     */
    private final ConcurrentHashMap<Class, Object> vmBeans
            = new ConcurrentHashMap<Class, Object>();
    private final MBeanServerConnection jmxc;
    private final String host;
    private final String port;
    private final boolean isLocal;

    private MBeansSupport(boolean isLocal, String host, String port,
                          MBeanServerConnection connection) {
        this.isLocal = isLocal;
        this.host = host;
        this.port = port;
        this.jmxc = connection;
    }

    /**
     * No host and no port selects the in-process platform server.
     */
    public static MBeansSupport init() throws IOException {
        return init(null, null);
    }

    public static MBeansSupport init(String jmxHost, String jmxPort)
            throws IOException {
        // Credentials are sent only when both properties are non-empty. If only one is set, the
        // connection is attempted without credentials.
        String jmxuser = System.getProperty("JMXUser", "");
        String jmxpass = System.getProperty("JMXPass", "");

        HashMap<String, Object> env = new HashMap<String, Object>();
        if (!jmxuser.isEmpty() && !jmxpass.isEmpty()) {
            env.put("jmx.remote.credentials", new String[]{jmxuser, jmxpass});
        }

        MBeanServerConnection jmxc;

        boolean isLocal = true;

        // The default host matters only for a remote connection. When the port is null the host is
        // overwritten below.
        if (jmxHost == null) {
            jmxHost = "127.0.0.1";
        }

        // A null port means in-process mode. The placeholder host and port make getAddress return
        // "Local-Client-Mode:0", and isLocal stays true.
        if (jmxPort == null) {
            jmxc = ManagementFactory.getPlatformMBeanServer();
            jmxHost = "Local-Client-Mode";
            jmxPort = "0";
        } else {
            String uri = "service:jmx:rmi:///jndi/rmi://" + jmxHost +
                    ":" + jmxPort + "/jmxrmi";

            try {
                JMXServiceURL url = new JMXServiceURL(uri);
                JMXConnector connector = JMXConnectorFactory.connect(url, env);
                jmxc = connector.getMBeanServerConnection();
                // A host that fails to resolve throws an IOException here after the connect
                // succeeded. It is reported and rethrown the same way as a failed connect.
                isLocal = isLocal(jmxHost);
            } catch (IOException | SecurityException ex) {
                // A protected port refuses missing credentials with a SecurityException.
                TalbeTia.err.println("Failed to connect to: " + uri);
                String msg = ex.getMessage();
                // The hint is printed only when the failure message asks for credentials.
                if (msg != null && msg.contains("Credentials required")) {
                    System.err.println("***********************************************************");
                    System.err.println("Add the parameter -DJMXUser and -DJMXPass to the script.");
                    System.err.println("***********************************************************");
                }
                // Rethrown unchanged, so the caller sees the original IOException or
                // SecurityException.
                throw ex;
            }
        }

        return new MBeansSupport(isLocal, jmxHost, jmxPort, jmxc);
    }

    public MBeanServerConnection getJMXConnection() {
        return jmxc;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Gives "host:port", e.g. "Local-Client-Mode:0" in local mode.
     */
    public String getAddress() {
        return getHost() + ":" + getPort();
    }

    /**
     * Each getter on the runtime proxy reads from the connected JVM, which is a remote call when
     * the connection is remote.
     */
    public String getVMInfoAsString() {
        RuntimeMXBean runtime = getRuntimeBean();

        return runtime.getVmName() + " - " + runtime.getVmVersion() +
                " - " + runtime.getVmVendor();
    }

    public OperatingSystemMXBean getOperatingSystemBean() {
        return getVMBean("java.lang:type=OperatingSystem", OperatingSystemMXBean.class);
    }

    public MemoryMXBean getMemoryBean() {
        return getVMBean("java.lang:type=Memory", MemoryMXBean.class);
    }

    public RuntimeMXBean getRuntimeBean() {
        return getVMBean("java.lang:type=Runtime", RuntimeMXBean.class);
    }

    public ThreadMXBean getThreadBean() {
        return getVMBean("java.lang:type=Threading", ThreadMXBean.class);
    }

    /**
     * The first call for an interface builds a platform proxy for the given object name on this
     * connection and caches it. Later calls return the cached proxy. On IOException it logs and
     * returns null.
     */
    @SuppressWarnings("unchecked")
    private <T> T getVMBean(String factoryName, Class<T> mbeanClass) {
        T result = (T) vmBeans.get(mbeanClass);
        if (result != null)
            return result;

        try {
            result = ManagementFactory.newPlatformMXBeanProxy(jmxc,
                    factoryName, mbeanClass);
        } catch (IOException ex) {
            Logger.getLogger(MBeansSupport.class.getName()).log(Level.SEVERE, null, ex);
            // Nothing is cached, so a later call tries again.
            return null;
        }

        // If another thread stored a proxy first, that one is returned and the proxy built here is
        // discarded.
        T prev = (T) vmBeans.putIfAbsent(mbeanClass, result);
        return (prev == null) ? result : prev;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    /**
     * A host counts as local if it resolves to the wildcard or a loopback address, or to an
     * address bound to one of this machine's network interfaces. An unresolvable name throws
     * UnknownHostException, which is an IOException.
     */
    private static boolean isLocal(String jmxHost) throws IOException {
        InetAddress addr = InetAddress.getByName(jmxHost);
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;

        try {
            // getByInetAddress returns null when no local interface carries that address.
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Arguments are scanned in order and, for each argument, both patterns are tried. The first
     * argument that matches either pattern wins. For example,
     * "-Dcom.sun.management.jmxremote.port=7091" yields "7091".
     */
    public static String detectJMXPort(ProcessInfo processInfo) {
        Pattern[] patterns = new Pattern[] {
            Pattern.compile(".*com.sun.management.jmxremote.port=([0-9]*).*"),
            Pattern.compile(".*cassandra.jmx.local.port=([0-9]*).*")
        };

        for (String arg : processInfo.getCmd()) {
            for (Pattern p : patterns) {
                Matcher matcher = p.matcher(arg);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        }

        // null when no argument carries either port property.
        return null;
    }

}
