/*
 * Prints a report about a JVM reached through an MBeanServerConnection. The report covers the
 * MBean domains and object names, then runtime details and system properties, then operating
 * system, class loading, thread and memory data read through platform MXBean proxies. run calls
 * the private dump methods in a fixed order. Most of them print a heading, raise TalbeTia.out's
 * offset and lower it again in a finally block, so indentation stays balanced from one section to
 * the next. The ShowDeadlocks and ForceGC system properties of the running JVM switch on a thread
 * dump and a pair of garbage collections.
 */
package talbetia.actions;

import talbetia.TalbeTia;
import talbetia.mbeans.MBeansSupport;
import talbetia.output.PrefixedWriter;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class PrintVMDetailsAction implements TalbeTiaAction {

    /**
     * Supplies the local or remote flag and address shown in run, and the RuntimeMXBean used by
     * the runtime and property sections.
     */
    private final MBeansSupport mbs;
    /**
     * Taken from mbs once, at construction; the domain, name and platform proxy sections all query
     * this connection.
     */
    private final MBeanServerConnection jmxc;

    private PrintVMDetailsAction(final MBeansSupport mbs) {
        this.mbs = mbs;
        this.jmxc = mbs.getJMXConnection();
    }

    /**
     * The constructor is private, so callers outside the class create the action through this
     * factory.
     */
    public static PrintVMDetailsAction init(final MBeansSupport mbs) {
        return new PrintVMDetailsAction(mbs);
    }

    @Override
    public String getDescription() {
        return "Dump VM Details";
    }

    @Override
    public void run() {
        // The address from mbs is printed only when the connection is remote.
        TalbeTia.out.println("Using " + (mbs.isLocal() ? "Local Host" : "Remote Host " + mbs.getAddress()));

        // Sections that catch IOException print the failure to TalbeTia.err and return, so the
        // next section still runs; any other exception leaves run and skips the rest.
        dumpMBeanDomains();
        dumpMBeanNames();
        dumpRuntimeDetails();
        dumpSystemProperties();

        dumpOperatingSystemMXBean();
        dumpClassLoadingMXBean();
        dumpThreadMXBean();
        dumpMemoryMXBean();
    }

    @Override
    public void dumpScript(final PrefixedWriter out) {
    }


    /**
     * incOffset is the first step in the try, so the finally's decOffset always has a matching
     * increment, even when getDomains fails.
     */
    private void dumpMBeanDomains() {
        TalbeTia.out.println("\nDomains:");
        try {
            TalbeTia.out.incOffset();
            final String[] domains = jmxc.getDomains();
            // Sorts in place by String order, so for example "java.lang", "JMImplementation" and
            // "com.sun.management" come out as "JMImplementation", "com.sun.management",
            // "java.lang", because uppercase sorts before lowercase.
            Arrays.sort(domains);
            for (String domain : domains) {
                TalbeTia.out.println("Domain = " + domain);
            }
            TalbeTia.out.println("\nMBeanServer default domain = " + jmxc.getDefaultDomain());
        } catch (IOException ex) {
            TalbeTia.err.println("Failed to query MBean domains: " + ex.getMessage());
            return;
        } finally {
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * Prints the MBean count before the indent is taken, then every registered ObjectName, sorted,
     * one level deeper.
     */
    private void dumpMBeanNames() {
        // Set once the indent is taken, so a failed count query leaves the offset alone.
        boolean indented = false;
        try {
            final int mbeansCount = jmxc.getMBeanCount();
            TalbeTia.out.println("MBean count = " + mbeansCount);
            TalbeTia.out.println("\nObjectNames:");
            TalbeTia.out.incOffset();
            indented = true;
            // ObjectName.WILDCARD with a null query matches every registered MBean.
            final Set<ObjectName> names = jmxc.queryNames(ObjectName.WILDCARD, null);
            TalbeTia.out.println("Query MBeanServer MBeans:");
            // ObjectName implements Comparable, so the TreeSet gives a sorted listing whatever
            // order queryNames returns.
            final SortedSet<ObjectName> sorted = new TreeSet<>(names);
            for (final ObjectName name : sorted) {
                TalbeTia.out.println("ObjectName = " + name);
            }
        } catch (IOException ex) {
            TalbeTia.err.println("Failed to query MBean names: " + ex.getMessage());
            return;
        } finally {
            if (indented) {
                TalbeTia.out.decOffset();
            }
            TalbeTia.out.println();
        }
    }

    /**
     * Has no catch, so an exception from the RuntimeMXBean propagates out of run after the finally
     * restores the offset.
     */
    private void dumpRuntimeDetails() {
        TalbeTia.out.println("Runtime Details:");
        try {
            final RuntimeMXBean runtime = mbs.getRuntimeBean();
            TalbeTia.out.incOffset();
            TalbeTia.out.println("JVM Args:        " + runtime.getInputArguments());
            // getBootClassPath throws UnsupportedOperationException when the VM has no boot class
            // path, so the support check guards the call.
            TalbeTia.out.println("BootClassPath:   " + (runtime.isBootClassPathSupported() ? runtime.getBootClassPath() : "<unsupported>"));
            TalbeTia.out.println("Classpath:       " + runtime.getClassPath());
            TalbeTia.out.println("LibraryPath:     " + runtime.getLibraryPath());
            TalbeTia.out.println("Name:            " + runtime.getName());
            TalbeTia.out.println("SpecName:        " + runtime.getSpecName());
            TalbeTia.out.println("SpecVersion:     " + runtime.getSpecVersion());
            TalbeTia.out.println("VM Name:         " + runtime.getVmName());
            TalbeTia.out.println("VM Version:      " + runtime.getVmVersion());
            TalbeTia.out.println("VM Vendor:       " + runtime.getVmVendor());
            // Uptime is the VM's running time in milliseconds.
            TalbeTia.out.println("UpTime:          " + runtime.getUptime());
        } finally {
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * Prints the VM's system properties sorted by key, with every value starting in the same
     * column.
     */
    private void dumpSystemProperties() {
        TalbeTia.out.println("System Properties:");
        try {
            TalbeTia.out.incOffset();
            final RuntimeMXBean runtime = mbs.getRuntimeBean();
            final Map<String, String> sysprop = runtime.getSystemProperties();
            final Map<String, String> sorted = new TreeMap<>(sysprop);
            int maxKeyLength = 0;
            for (String key : sorted.keySet()) {
                maxKeyLength = Math.max(maxKeyLength, key.length());
            }
            // padding is ": " followed by maxKeyLength spaces, the longest filler any key can
            // need; with an empty property map maxKeyLength stays 0 and no lines are printed.
            final char[] pad = new char[maxKeyLength];
            Arrays.fill(pad, ' ');
            final String padding = ": " + new String(pad);

            // align all values to the column after the longest key
            for (final Map.Entry<String, String> entry : sorted.entrySet()) {
                // Each key takes the first maxKeyLength - keyLength + 2 characters of padding;
                // with keys "a" and "java.home" (max 9), "a" gets ": " plus 8 spaces and
                // "java.home" gets ": ", so both values start 11 characters in.
                TalbeTia.out.println(entry.getKey() + padding.substring(0, maxKeyLength - entry.getKey().length() + 2) + entry.getValue());
            }
        } finally {
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * The proxy is built on jmxc, so the values describe the host of the connected VM rather than
     * this process when the connection is remote.
     */
    private void dumpOperatingSystemMXBean() {
        TalbeTia.out.println("Operating System Details:");
        try {
            TalbeTia.out.incOffset();
            // newPlatformMXBeanProxy declares IOException, which the catch below reports.
            final OperatingSystemMXBean remoteOperatingSystem = ManagementFactory.newPlatformMXBeanProxy(jmxc,
                    ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);
            TalbeTia.out.println("Arcitecture:         " + remoteOperatingSystem.getArch());
            TalbeTia.out.println("Name:                " + remoteOperatingSystem.getName());
            TalbeTia.out.println("Version:             " + remoteOperatingSystem.getVersion());
            TalbeTia.out.println("Processors:          " + remoteOperatingSystem.getAvailableProcessors());
            // getSystemLoadAverage returns a negative value when the platform cannot provide a
            // load average.
            TalbeTia.out.println("System Load Average: " + remoteOperatingSystem.getSystemLoadAverage());
        } catch (IOException ex) {
            TalbeTia.err.println("Failed to query OperatingSystemMXBean: " + ex.getMessage());
            return;
        } finally {
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * Prints the connected VM's currently loaded, total loaded since start, and unloaded class
     * counts.
     */
    private void dumpClassLoadingMXBean() {
        TalbeTia.out.println("Classloader Details:");
        try {
            TalbeTia.out.incOffset();
            final ClassLoadingMXBean classLoading = ManagementFactory.newPlatformMXBeanProxy(jmxc,
                    ManagementFactory.CLASS_LOADING_MXBEAN_NAME, ClassLoadingMXBean.class);
            TalbeTia.out.println("ClassLoader Count: " + classLoading.getLoadedClassCount());
            TalbeTia.out.println("Total:             " + classLoading.getTotalLoadedClassCount());
            TalbeTia.out.println("Unloaded:          " + classLoading.getUnloadedClassCount());
        } catch (IOException ex) {
            TalbeTia.err.println("Failed to query ClassLoadingMXBean: " + ex.getMessage());
            return;
        } finally {
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * Prints the connected VM's thread counts; the deadlock lists and full thread dump are added
     * only on request.
     */
    private void dumpThreadMXBean() {
        TalbeTia.out.println("Thread Details:");
        try {
            TalbeTia.out.incOffset();
            final ThreadMXBean thread = ManagementFactory.newPlatformMXBeanProxy(jmxc,
                    ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);
            TalbeTia.out.println("Thread Count:   " + thread.getThreadCount());
            TalbeTia.out.println("Peak Count:     " + thread.getPeakThreadCount());
            TalbeTia.out.println("Daemon Threads: " + thread.getDaemonThreadCount());
            // Boolean.getBoolean reads a system property of this JVM and is true only when its
            // value equals "true", ignoring case.
            if (Boolean.getBoolean("ShowDeadlocks")) {
                // Both find methods return null when no threads are deadlocked, which
                // Arrays.toString prints as "null".
                TalbeTia.out.println("DeadLocked:       " + Arrays.toString(thread.findDeadlockedThreads()));
                TalbeTia.out.println("Monitor Deadlock: " + Arrays.toString(thread.findMonitorDeadlockedThreads()));
                TalbeTia.out.println("ThreadDump: ");
                // The two true arguments ask for locked monitors and ownable synchronizers in each
                // ThreadInfo, though only ID, name, state and stack frames are printed.
                final ThreadInfo[] infos = thread.dumpAllThreads(true, true);
                // The value returned by setPrefix is restored in the inner finally, so the
                // "[ThreadDump] " tag does not stay on later output even when printing fails.
                final String oldPrefix = TalbeTia.out.setPrefix("[ThreadDump] ");
                try {
                    for (final ThreadInfo info : infos) {
                        TalbeTia.out.println("ID: " + info.getThreadId() + "; Name: " + info.getThreadName() + "; State: " + info.getThreadState());
                        final StackTraceElement[] elems = info.getStackTrace();
                        for (final StackTraceElement elem : elems) {
                            TalbeTia.out.println("   " + elem.toString());
                        }
                    }
                } finally {
                    TalbeTia.out.setPrefix(oldPrefix);
                }
            }
        } catch (IOException ex) {
            TalbeTia.err.println("Failed to query ThreadMXBean: " + ex.getMessage());
            return;
        } finally {
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * Prints the connected VM's heap and non-heap MemoryUsage; the ForceGC property, read like
     * ShowDeadlocks, adds two collections and a second reading.
     */
    private void dumpMemoryMXBean() {
        TalbeTia.out.println("Memory Details:");
        try {
            TalbeTia.out.incOffset();
            final MemoryMXBean memory = ManagementFactory.newPlatformMXBeanProxy(jmxc,
                    ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
            TalbeTia.out.println("Heap Usage:    " + memory.getHeapMemoryUsage());
            TalbeTia.out.println("NonHeap Usage: " + memory.getNonHeapMemoryUsage());
            if (Boolean.getBoolean("ForceGC")) {
                // Both usages are read again after the collections.
                TalbeTia.out.warning("Remote GC invoked - You might need to specify -XX:-DisableExplicitGC");
                // memory.gc() runs on the connected VM, while System.gc() runs in the
                // inspector's own JVM.
                memory.gc();
                System.gc();
                TalbeTia.out.println("Heap Usage:    " + memory.getHeapMemoryUsage());
                TalbeTia.out.println("NonHeap Usage: " + memory.getNonHeapMemoryUsage());
            }
        } catch (IOException ex) {
            TalbeTia.err.println("Failed to query MemoryMXBean: " + ex.getMessage());
            return;
        } finally {
            TalbeTia.out.decOffset();
        }
    }
}
