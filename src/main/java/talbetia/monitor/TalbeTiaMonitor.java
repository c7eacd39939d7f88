/*
 * Base for monitors that run one task at a fixed rate until the wait on it ends. run calls preRun,
 * schedules the task from getTask with no initial delay and the interval in milliseconds, and
 * blocks on its future. It then shuts the executor down and hands preRun's result to postRun.
 * CopyWriter duplicates println(String) output to a second writer.
 */
package talbetia.monitor;

import talbetia.actions.TalbeTiaAction;
import talbetia.output.PrefixedWriter;
import talbetia.utils.Utilities;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TalbeTiaMonitor<T> implements TalbeTiaAction {

    /**
     * One executor per monitor instance, shut down at the end of run; a shut-down executor rejects
     * new tasks, so a second run on the same instance cannot schedule.
     */
    private final ScheduledExecutorService exec = Utilities.newScheduledThreadPool(1);
    private final long frequency;

    TalbeTiaMonitor(long frequency, TimeUnit units) {
        // Stored in milliseconds, so 5 seconds becomes 5000.
        this.frequency = units.toMillis(frequency);
    }

    @Override
    public final void run() {
        T data = preRun();
        try {
            // A periodic future never completes normally. get ends only when a run of the task
            // throws, which also stops later runs, when the waiting thread is interrupted, or when
            // the task is cancelled.
            ScheduledFuture<?> task = exec.scheduleAtFixedRate(getTask(), 0L, frequency, TimeUnit.MILLISECONDS);
            //wait for interrupt or exception
            task.get();
        } catch (InterruptedException ex) {
            Logger.getLogger(LatencyMonitor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(LatencyMonitor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Cancels the task and ends the pool thread, whichever way the wait ended.
            exec.shutdownNow();
            // postRun gets the preRun value even when the wait failed, so anything preRun changed
            // can still be restored.
            postRun(data);
        }
    }

    @Override
    public void dumpScript(PrefixedWriter out) {
        // Nop
    }

    protected final long getFrequency() {
        return frequency;
    }

    protected abstract T preRun();

    protected abstract void postRun(T t);

    protected abstract Runnable getTask();

    protected final static class CopyWriter extends PrintWriter {

        private final PrintWriter copy;

        public CopyWriter(OutputStream stream, PrintWriter copy) {
            // Autoflush is on, so each println reaches the file at once.
            super(stream, true);
            this.copy = copy;
        }

        /**
         * Only this overload is mirrored; print and the other println overloads reach only the
         * stream.
         */
        @Override
        public void println(String msg) {
            super.println(msg);
            copy.println(msg);
        }
    }
}
