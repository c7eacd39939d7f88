/*
 * Holds the settings for one run, read from system properties, together with the target process
 * info and optional JMX support. The constructor captures the distro and safety-check flags. dump
 * gathers "label: value" lines and pads each label so that every value starts in the same column.
 * dumpScript wraps that same text in a shell here-document. getJavaHome and isLocal ask the JMX
 * support first when it is present. Otherwise they fall back to the process info or to the RMT
 * connection properties.
 */
package talbetia.utils;

import talbetia.commands.CommandsGroup;
import talbetia.mbeans.MBeansSupport;
import talbetia.process.ProcessInfo;
import talbetia.remote.RemoteConnectionInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public final class Globals {

    private final ProcessInfo processInfo;
    /**
     * May be null; every method that reads it checks for null first, and the null case means no
     * JMX connection.
     */
    private final MBeansSupport mbs;

    public final String distro;
    public final boolean runSafetyCheck;

    public Globals(ProcessInfo processInfo, MBeansSupport mbs) {
        distro = System.getProperty("Distro");
        // The check runs after distro is assigned, so a null argument still reads that property
        // before the NullPointerException is thrown.
        if (processInfo == null) {
            throw new NullPointerException("ProcessInfo cannot be null");
        }
        this.processInfo = processInfo;
        this.mbs = mbs;

        // An absent property counts as true; any value other than "true" in any letter case turns
        // the check off.
        this.runSafetyCheck = Boolean.parseBoolean(System.getProperty("SafetyCheck", "true"));
    }

    public void dump(PrintWriter out) {
        List<String> data = new ArrayList<>();

        data.add("SafetyCheck: " + runSafetyCheck);

        data.add("\nJMX Connection");
        data.add("--------------");
        if (mbs != null) {
            data.add("JMX Host: " + mbs.getHost());
            data.add("JMX Port: " + mbs.getPort());
        } else {
            data.add("[none]");
        }

        data.add("\nCommand Groups");
        data.add("--------------");
        // Boolean.getBoolean is true only when the named property equals "true", ignoring case; an
        // unset property prints false.
        data.add("Docker: " + Boolean.getBoolean("Docker"));
        data.add("JCMD: " + Boolean.getBoolean("JCMD"));
        data.add("RJCMD: " + Boolean.getBoolean("RJCMD"));
        // Only host and user are shown for each group; the password properties are not printed.
        data.add("ESXProbe: " + Boolean.getBoolean("ESXProbe") + "; ESXHost: " + System.getProperty("ESXHost") + "; ESXUser: " + System.getProperty("ESXUser"));
        data.add("KVMProbe: " + Boolean.getBoolean("KVMProbe") + "; KVMHost: " + System.getProperty("KVMHost") + "; KVMUser: " + System.getProperty("KVMUser"));
        data.add("XENProbe: " + Boolean.getBoolean("XENProbe") + "; XENHost: " + System.getProperty("XENHost") + "; XENUser: " + System.getProperty("XENUser"));
        data.add("RMTProbe: " + Boolean.getBoolean("RMTProbe") + "; RMTHost: " + System.getProperty("RMTHost") + "; RMTUser: " + System.getProperty("RMTUser"));

        data.add("\nCommand Groups Categories");
        data.add("-------------------------");
        for (CommandsGroup.CommandCategory categories : EnumSet.allOf(CommandsGroup.CommandCategory.class)) {
            data.add(categories.toString());
        }

        data.add("\nMonitors");
        data.add("--------");
        data.add("Watch: " + Boolean.getBoolean("Watch"));
        data.add("TrendLocal: " + Boolean.getBoolean("TrendLocal"));
        data.add("Latency: " + Boolean.getBoolean("Latency") + "; LatencyTime: " + System.getProperty("LatencyTime", "2000"));
        data.add("Trend: " + Boolean.getBoolean("Trend") + "; TrendSleep: " + System.getProperty("TrendSleep", "250"));

        // find longest line till ':' and inc it
        int maxLength = 0;
        // Holds the index of the first colon in each line, or -1 when there is none, such as the
        // headings and dash rules.
        List<Integer> offsets = new ArrayList<>(data.size());
        for (String line : data) {
            int idx = line.indexOf(":");
            maxLength = Math.max(maxLength, idx);
            offsets.add(idx);
        }
        // Example: "SafetyCheck: true" has its colon at index 11, and if that is the widest label,
        // maxLength becomes 13.
        maxLength += 2; //+2 for ': '
        // Builds a colon followed by maxLength spaces; each aligned line takes the first
        // maxLength-idx characters of it.
        CharSequence delim = String.format(":%" + maxLength + "s", " ");

        // now align using delim
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> it = offsets.iterator();
        for (String line : data) {
            Integer idx = it.next();
            if (idx > 0) {
                // With maxLength 13, "JMX Host: h" (idx 8) gets a colon plus 4 spaces, and
                // "SafetyCheck: true" (idx 11) gets a colon plus 1 space. The original space after
                // each colon is kept, so both values start at column 14.
                sb.append(line.substring(0, idx)).append(delim.subSequence(0, maxLength - idx)).append(line.substring(1 + idx));
                out.println(sb.toString());
                sb.setLength(0);
            } else {
                out.println(line);
            }
        }
    }

    public void dumpScript(PrintWriter out) {
        // Everything dump prints becomes the body of the here-document, and the EOF printed below
        // ends it on a line of its own.
        out.println("cat << EOF");
        dump(out);
        out.println("\nEOF\n");
    }

    public MBeansSupport getMBeansSupport() {
        return mbs;
    }

    public String getJVMPID() {
        return processInfo.getPID();
    }

    public String getJavaHome() {
        if (mbs != null) {
            return mbs.getRuntimeBean().getSystemProperties().get("java.home");
        }
        // Fallback example: the executable "/opt/jdk/bin/java" becomes "/opt/jdk". replace removes
        // every occurrence of "/bin/java", not only a trailing one.
        return processInfo.getExe().replace("/bin/java", "");
    }

    public boolean printMBeans() {
        return getMBeansSupport() != null;
    }

    public boolean isLocal() {
        if (mbs != null) {
            return mbs.isLocal();
        }
        // Without JMX, the run is local when RemoteConnectionInfo.get() returns null, that is,
        // when any of RMTHost, RMTUser or RMTPass is unset.
        return RemoteConnectionInfo.get() == null;
    }
}
