/*
 * At each interval, prints a trend row with: heap change rate, a churn ratio, the running average
 * rate per application thread, system load, thread count, whether the heap shrank, scheduling
 * delay and the time of one MXBean call. init chooses a writer that also copies to
 * performanceMonitor.log when that file can be opened, and preRun prints the banner and column
 * header. TrendTask keeps the previous heap and uptime between runs, so each row compares against
 * the last sample; the first row compares against values read when the task was built.
 */
package talbetia.monitor;

import talbetia.TalbeTia;
import talbetia.mbeans.MBeansSupport;
import talbetia.utils.Globals;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class PerformanceMonitor extends TalbeTiaMonitor<String> {

    private final MBeansSupport mbs;
    private final PrintWriter out;

    private PerformanceMonitor(MBeansSupport mbs, PrintWriter out, int frequency, TimeUnit timeUnit) {
        super(frequency, timeUnit);
        this.out = out;
        this.mbs = mbs;
    }

    public static PerformanceMonitor init(Globals env, int frequency, TimeUnit timeUnit) {
        String logFile = "performanceMonitor.log";
        PrintWriter out = TalbeTia.out;
        try {
            out = new CopyWriter(new FileOutputStream(logFile), TalbeTia.out);
        } catch (FileNotFoundException ex) {
            TalbeTia.out.warning(ex.toString());
        }
        return new PerformanceMonitor(env.getMBeansSupport(), out, frequency, timeUnit);
    }

    @Override
    protected String preRun() {
        out.println("Performance Trend Monitor [Memory Rates/CPU/Threads/Response]");
        out.println("  Using sleep time of " + getFrequency() + " ms. [TrendSleep]");
        out.println("\nVM Attached: ");
        out.println("  " + mbs.getAddress());
        out.println("  " + mbs.getVMInfoAsString());
        out.println("\nDate: " + new Date());
        out.println("\nUse Control + C to terminate.\n");
        // Each header cell is 8 right-justified characters plus 5 spaces, matching the
        // 13-character data cells of 8 characters, a comma and 4 spaces.
        out.println(String.format("%8s%-5s", "Time", " ") + String.format("%8s%-5s", "Rate", " ") + String.format("%8s%-5s", "Churn", " ") + String.format("%8s%-5s", "Ave", " ") + String.format("%8s%-5s", "Load", " ") + String.format("%8s%-5s", "Threads", " ") + String.format("%8s%-5s", "Change", " ") + String.format("%8s%-5s", "Delay", " ") + String.format("%8s%-5s", "Response", " "));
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
        return "Performance Monitor";
    }

    private class TrendTask implements Runnable {

        private long last_mem, last_uptime;
        private long sample = 0;
        private double total_rate = 0;
        private final StringBuilder sb = new StringBuilder();

        private final MemoryMXBean memory;
        private final RuntimeMXBean runtime;
        private final ThreadMXBean thread;
        private final OperatingSystemMXBean os;

        public TrendTask() {
            memory = mbs.getMemoryBean();
            runtime = mbs.getRuntimeBean();
            thread = mbs.getThreadBean();
            os = mbs.getOperatingSystemBean();

            // The baseline is taken when getTask builds the task just before scheduling, so the
            // first row measures from that moment.
            last_mem = memory.getHeapMemoryUsage().getUsed();
            last_uptime = runtime.getUptime();
        }

        @Override
        public void run() {
            ++sample;
            long uptime = runtime.getUptime();
            long mem = memory.getHeapMemoryUsage().getUsed();

            // Positive when the heap shrank since the last sample, negative when it grew; the rate
            // uses the magnitude either way.
            long dmem = last_mem - mem;
            // Bytes per millisecond over the nominal interval, not the measured one: a
            // 100,000,000-byte drop with a 1000 ms interval gives 100000.
            double dmem_ms_rate = Math.abs(dmem) / (double) getFrequency();

            int appThreads = thread.getThreadCount() - thread.getDaemonThreadCount();

            total_rate += dmem_ms_rate;
            // The running mean of the rate over all samples so far, divided by the current count
            // of non-daemon threads.
            double avrg_rate = total_rate / sample / appThreads;

            // Ratio of this sample's rate to that per-thread average.
            double churn_rate = dmem_ms_rate / avrg_rate;

            // Times one extra getUptime call; the last column reports it in whole milliseconds.
            long start = System.nanoTime();
            runtime.getUptime();
            long end = System.nanoTime();

            sb.setLength(0);
            sb.append(String.format("%8d,%-4s", uptime, " "));
            sb.append(String.format("%8d,%-4s", Math.round(dmem_ms_rate), " "));
            sb.append(String.format("%8d,%-4s", Math.round(churn_rate), " "));
            sb.append(String.format("%8d,%-4s", Math.round(avrg_rate), " "));
            sb.append(String.format("%8.2f,%-4s", os.getSystemLoadAverage(), " "));
            sb.append(String.format("%8d,%-4s", appThreads, " "));
            // 1 when the heap shrank, 0 when it grew or stayed the same.
            sb.append(String.format("%8s,%-4s", dmem > 0 ? "1" : "0", " "));
            // How far the measured uptime gap exceeds the interval: last 10000, now 11015 and
            // interval 1000 gives 15.
            sb.append(String.format("%8d,%-4s", uptime - last_uptime - getFrequency(), " "));
            sb.append(String.format("%8d", TimeUnit.NANOSECONDS.toMillis(end - start), " "));
            out.println(sb.toString());

            // Saved last so the next sample compares against this one.
            last_uptime = uptime;
            last_mem = mem;
        }
    }
}
