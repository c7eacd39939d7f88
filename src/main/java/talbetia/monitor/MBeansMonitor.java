/*
 * Watches the MBean attributes listed in talbeTia.watch, printing one table row every 5 seconds
 * that starts with a sample number and the target JVM's uptime. init loads the attribute list, and
 * preRun prints a banner and the table header. Each WatcherTask execution then appends a row
 * through the shared MBeansTable.
 */
package talbetia.monitor;

import talbetia.TalbeTia;
import talbetia.mbeans.MBeansList;
import talbetia.mbeans.MBeansSupport;
import talbetia.mbeans.MBeansTable;
import talbetia.utils.Globals;

import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class MBeansMonitor extends TalbeTiaMonitor<String> {

    private final MBeansSupport mbs;
    private final MBeansTable table;

    private MBeansMonitor(MBeansSupport mbs, MBeansList mbeans) {
        // The period is fixed at 5 seconds.
        super(5L, TimeUnit.SECONDS);
        this.mbs = mbs;
        table = new MBeansTable(new String[]{"Sample", "Time"}, mbeans);
    }

    public static TalbeTiaMonitor init(Globals env, int frequency, TimeUnit timeUnit) {
        String cfgFile = "talbeTia.watch";
        MBeansSupport mbs = env.getMBeansSupport();
        MBeansList mbeans = new MBeansList(mbs);
        // The watched attributes come from talbeTia.watch, resolved against the working
        // directory.
        mbeans.addFromConfigFile(cfgFile);
        return new MBeansMonitor(mbs, mbeans);
    }

    @Override
    protected String preRun() {
        TalbeTia.out.println("Date: " + new Date());
        TalbeTia.out.println("Starting Watch on " + mbs.getVMInfoAsString());
        TalbeTia.out.println("\nUse Control + C to terminate.\n");
        table.outHeader(true);
        return null;
    }

    @Override
    protected void postRun(String args) {
        // No extra postRun
    }

    @Override
    protected Runnable getTask() {
        return new WatcherTask();
    }

    @Override
    public String getDescription() {
        return "MBeans Monitor";
    }

    private class WatcherTask implements Runnable {

        private final RuntimeMXBean runtime;

        /**
         * Starts at 1 and rises by one per row; a plain int is enough because fixed-rate
         * executions of one task never overlap.
         */
        private int sample = 1;

        public WatcherTask() {
            // The runtime bean is fetched once when the task is built and reused for each row's
            // uptime, in milliseconds.
            runtime = mbs.getRuntimeBean();
        }

        @Override
        public void run() {
            table.outData(new String[]{
                        Integer.toString(sample++),
                        Long.toString(runtime.getUptime())
                    });
        }
    }
}
