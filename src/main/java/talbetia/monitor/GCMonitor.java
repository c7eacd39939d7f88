/*
 * Samples a JVM on the same host every 5 seconds and prints one row per sample with uptime, the
 * process CPU percentage from ps, system load and heap used, through an MBeansTable built over the
 * GC collection attributes found at startup. init discovers those attributes over JMX, picks the
 * output writer, rejects a connection that is not local and builds the ps command. preRun prints
 * the banner, the discovered attributes and the table header. Each scheduled TrendTask then runs
 * ps, whose output filter records the CPU reading, and emits the row. Output goes to
 * talbeTiaTrend.log and the console, or to the console alone if the file cannot be opened.
 */
package talbetia.monitor;

import talbetia.TalbeTia;
import talbetia.mbeans.MBeansList;
import talbetia.mbeans.MBeansSupport;
import talbetia.mbeans.MBeansTable;
import talbetia.output.LineFilter;
import talbetia.output.OutputBuffer;
import talbetia.process.LocalProcessBuilder;
import talbetia.process.ProcessBuilder;
import talbetia.process.ProcessUtils;
import talbetia.process.RemoteProcessBuilder;
import talbetia.remote.RemoteConnectionInfo;
import talbetia.utils.Globals;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class GCMonitor extends TalbeTiaMonitor<String> {

    private final PrintWriter out;
    private final MBeansSupport mbs;
    private final ProcessBuilder psProcessBuilder;
    private final MBeansTable table;

    /**
     * The period is fixed at 5 seconds. The first four column names, Time, CPU, Load and Memory,
     * follow the order of the values each TrendTask row supplies.
     */
    private GCMonitor(MBeansSupport mbs, MBeansList mbeans, ProcessBuilder psProcessBuilder, PrintWriter out) {
        super(5L, TimeUnit.SECONDS);
        this.mbs = mbs;
        this.table = new MBeansTable(new String[]{"Time", "CPU", "Load", "Memory"}, mbeans);
        this.psProcessBuilder = psProcessBuilder;
        this.out = out;
    }

    public static TalbeTiaMonitor init(Globals env, int frequency, TimeUnit timeUnit) {
        String logFile = "talbeTiaTrend.log";
        PrintWriter out = TalbeTia.out;
        try {
            // The file is opened relative to the working directory without append, so each start
            // truncates the previous log.
            out = new CopyWriter(new FileOutputStream(logFile), TalbeTia.out);
        } catch (FileNotFoundException ex) {
            TalbeTia.out.warning(ex.getMessage());
        }

        MBeansSupport mbs = env.getMBeansSupport();
        MBeanServerConnection jmxc = mbs.getJMXConnection();

        MBeansList mbeans = new MBeansList(mbs);
        //Add all GC MBeans

        try {
            // Names are copied into a TreeSet so the GC beans and their attributes are added in
            // ObjectName order; any JMX or I/O error caught below silently ends discovery and
            // keeps the attributes added before it.
            Set<ObjectName> names = new TreeSet<>(jmxc.queryNames(ObjectName.WILDCARD, null));
            for (ObjectName name : names) {
                String type = name.getKeyProperty("type");
                // A bean qualifies when its type key contains 'GarbageCollector', and within it
                // only attributes whose names contain 'Collection' are kept, such as
                // CollectionCount and CollectionTime on the platform GC beans.
                if (type != null && type.contains("GarbageCollector")) {
                    MBeanInfo info = jmxc.getMBeanInfo(name);
                    for (MBeanAttributeInfo attr : info.getAttributes()) {
                        if (attr.getName().contains("Collection")) {
                            mbeans.add(name, attr);
                        }
                    }
                }
            }
        } catch (InstanceNotFoundException ex) {
        } catch (IntrospectionException ex) {
        } catch (ReflectionException ex) {
        } catch (IOException ex) {
        }

        String jvmpid = env.getJVMPID();
        // The check runs after discovery; a connection that is not local makes init throw instead
        // of returning a monitor.
        if (!mbs.isLocal()) {
            throw new IllegalArgumentException("Must run on the same physical host as the target");
        }

        // 'ps -p PID -o pcpu=' prints only the CPU percentage of the target process, with the
        // trailing '=' suppressing the header; env.isLocal chooses whether it runs here or through
        // the remote connection.
        ProcessBuilder pb = env.isLocal()
                ? new LocalProcessBuilder("ps", "-p", jvmpid, "-o", "pcpu=")
                : new RemoteProcessBuilder(RemoteConnectionInfo.get(), "ps", "-p", jvmpid, "-o", "pcpu=");
        return new GCMonitor(mbs, mbeans, pb, out);
    }

    @Override
    protected String preRun() {
        out.println("Local Trend Monitor [CPU/Memory/GC]");
        out.println("  Using sleep time of 5 seconds.");
        out.println("  Log is written to talbeTiaTrend.log.");
        out.println("\nVM Attached: ");
        out.println("  " + mbs.getAddress());
        out.println("  " + mbs.getVMInfoAsString());
        out.println("\nDate: " + new Date());
        out.println("\nGC-specific beans found:");
        // Lists every discovered bean and attribute pair before the header.
        for (Map.Entry<ObjectName, Set<String>> entry : table.getMbeansList().entrySet()) {
            ObjectName name = entry.getKey();
            for (String value : entry.getValue()) {
                out.println("  " + name + ":" + value);
            }
        }
        out.println("\nUse Control + C to terminate.\n");
        table.outHeader(false);
        return null;
    }

    @Override
    protected void postRun(String args) {
        // No extra postRun
    }

    @Override
    protected Runnable getTask() {
        return new TrendTask();
    }

    @Override
    public String getDescription() {
        return "GC Monitor";
    }

    private class TrendTask implements Runnable {

        private final OutputBuffer ps_out;

        /**
         * Latest CPU reading; '-' means none has arrived since the last row.
         */
        private final AtomicReference<String> cpu = new AtomicReference<>("-");

        public TrendTask() {
            ps_out = new OutputBuffer().filter(new LineFilter() {
                @Override
                public String filter(String line) {
                    // Every ps output line overwrites the reading, so when several lines arrive
                    // the last one wins.
                    TrendTask.this.cpu.set(line.trim());
                    return null;
                }
            });
        }

        @Override
        public void run() {
            // ps runs before the row is built so its filter can update cpu. getAndSet then resets
            // cpu to '-', so a tick in which ps set nothing prints '-' rather than a stale value.
            // Load has two decimals, and Memory is heap used in bytes.
            ProcessUtils.execute(psProcessBuilder, ps_out, new OutputBuffer().redirect(TalbeTia.err));
            table.outData(new String[]{
                        Long.toString(mbs.getRuntimeBean().getUptime()),
                        cpu.getAndSet("-"),
                        String.format("%.2f", mbs.getOperatingSystemBean().getSystemLoadAverage()),
                        Long.toString(mbs.getMemoryBean().getHeapMemoryUsage().getUsed())
                    });
        }
    }
}
