/*
 * Repeatedly runs 'cat /proc/sched_debug' on the remote host given by RemoteConnectionInfo,
 * copying its output to TalbeTia.out and its errors to TalbeTia.err. init prints an error and
 * returns null when no remote connection exists, so callers must handle a null monitor. preRun
 * switches the output prefix to '[LAT] ' and returns the old prefix, which the base class run
 * passes to postRun to restore it once sampling ends.
 */
package talbetia.monitor;

import talbetia.TalbeTia;
import talbetia.output.OutputBuffer;
import talbetia.process.ProcessUtils;
import talbetia.process.RemoteProcessBuilder;
import talbetia.remote.RemoteConnectionInfo;
import talbetia.utils.Globals;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class LatencyMonitor extends TalbeTiaMonitor<String> {

    private final RemoteConnectionInfo cinfo;

    private LatencyMonitor(RemoteConnectionInfo cinfo, int frequency, TimeUnit timeUnit) {
        super(frequency, timeUnit);
        this.cinfo = cinfo;
    }

    public static LatencyMonitor init(Globals env, int frequency, TimeUnit timeUnit) {
        RemoteConnectionInfo cinfo = RemoteConnectionInfo.get();
        if (cinfo == null) {
            TalbeTia.err.error("Latency monitor requires remote connection!");
            return null;
        }
        return new LatencyMonitor(cinfo, frequency, timeUnit);
    }

    @Override
    protected String preRun() {
        String oldPrefix = TalbeTia.out.setPrefix("[LAT] ");
        TalbeTia.out.println("Latency collection:");
        TalbeTia.out.println("Date: " + new Date());
        // getFrequency is in milliseconds, so a one-second interval prints 1000.
        TalbeTia.out.println("Collection frequency: " + getFrequency());
        TalbeTia.out.println("Connecting to " + cinfo.getDisplayName());
        TalbeTia.out.println("\nUse Control + C to terminate.\n");
        return oldPrefix;
    }

    @Override
    protected Runnable getTask() {
        return new LatencyTask();
    }

    @Override
    protected void postRun(String args) {
        TalbeTia.out.setPrefix(args);
    }

    @Override
    public String getDescription() {
        return "Latency Monitor";
    }

    private class LatencyTask implements Runnable {

        private final RemoteProcessBuilder pb;
        /**
         * Both buffers are built once per task and reused on every execution of the command.
         */
        private final OutputBuffer output = new OutputBuffer().redirect(TalbeTia.out);
        private final OutputBuffer error = new OutputBuffer().redirect(TalbeTia.err);

        public LatencyTask() {
            pb = new RemoteProcessBuilder(cinfo, "cat", "/proc/sched_debug");
        }

        @Override
        public void run() {
            ProcessUtils.execute(pb, output, error);
        }
    }
}
