/*
 * Runs commands locally or over SSH and pumps their streams through OutputBuffers, plus a helper
 * that reads a process's executable and arguments from /proc. execute starts the process, hands
 * stdout, stderr and optional stdin to tasks on one shared thread pool, and blocks until the
 * process exits. Those tasks share an interrupted flag with the waiting thread, and the stream
 * tasks are joined before execute returns. I/O failures in starting or pumping end up as lines in
 * the error buffer.
 */
package talbetia.process;

import talbetia.output.LineFilter;
import talbetia.output.OutputBuffer;
import talbetia.remote.RemoteConnectionInfo;
import talbetia.utils.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProcessUtils {

    /**
     * Shared by all execute calls, each of which submits two or three tasks that run alongside the
     * caller's wait.
     */
    private static final ExecutorService execService = Utilities.newCachedThreadPool();

    public static ProcessInfo getLocalProcessInfo(final String pid) {
        return getProcessInfo(null, pid);
    }

    public static ProcessInfo getProcessInfo(final RemoteConnectionInfo connection, final String pid) {
        // The PID is inserted into the /proc paths as given. readlink -f resolves the exe link to
        // a real path, and strings -1 prints the NUL-separated cmdline one argument per line. With
        // a connection, both commands run on the remote host.
        List<String> output_exe = runCmd(connection, "readlink", "-f", "/proc/%/exe".replace("%", pid));
        List<String> output_cmd = runCmd(connection, "strings", "-1", "/proc/%/cmdline".replace("%", pid));

        // An empty result leaves the executable null, so ProcessInfo falls back to the first
        // argument.
        String executable = output_exe.isEmpty() ? null : output_exe.get(0);
        return new ProcessInfo(pid, executable, output_cmd);
    }

    private static List<String> runCmd(final RemoteConnectionInfo connection, final String exe, final String... args) {
        final ProcessBuilder pb = connection == null ? new LocalProcessBuilder(exe, args) : new RemoteProcessBuilder(connection, exe, args);
        final List<String> output = new ArrayList<String>();
        // The filter records each stdout line and returns null, so this buffer, whose limit is 0,
        // never stores a line and cannot overflow. Stderr is discarded and the exit status
        // ignored, so a failed command just yields an empty list.
        execute(pb, new OutputBuffer().filter(new LineFilter() {

            @Override
            public String filter(String s) {
                output.add(s);
                return null;
            }
        }), null);

        return output;
    }

    private ProcessUtils() {
    }

    public static ExitStatus execute(final ProcessBuilder pb, final OutputBuffer output, final OutputBuffer error) {
        return execute(pb, output, error, null);
    }

    /**
     * Returns the process's exit code, or ExitStatus.ERROR when the start fails or the wait is
     * interrupted; the code is fixed when waitFor returns, and the finally block then joins the
     * stream tasks before the method exits.
     */
    public static ExitStatus execute(final ProcessBuilder pb, OutputBuffer output, OutputBuffer error, final InputStream input) {
        AtomicBoolean interrupted = new AtomicBoolean(false);
        try {
            // Null buffers are replaced by ones that drop everything, so the reader tasks still
            // drain both pipes. This stops the child from blocking on a full pipe, and a failed
            // start has an error buffer to report to.
            if (output == null) {
                output = new OutputBuffer().filter(new LineFilter.Dispose());
            }

            if (error == null) {
                error = new OutputBuffer().filter(new LineFilter.Dispose());
            }
            Process process = pb.start();

            final Future<Void> outputTask = execService.submit(new OutputProcessor(process.getInputStream(), output, interrupted));
            final Future<Void> errorTask = execService.submit(new OutputProcessor(process.getErrorStream(), error, interrupted));
            final Future<Void> inputTask = input == null ? null : execService.submit(new InputProcessor(process.getOutputStream(), input, interrupted));

            try {
                return new SimpleExitStatus(process.waitFor());
            } catch (InterruptedException ex) {
                // cancel(false) does not interrupt running readers; they stop through the shared
                // flag at their next loop check, or at end of stream once the destroyed process's
                // pipes close.
                process.destroy();
                interrupted.set(true);
                outputTask.cancel(false);
                errorTask.cancel(false);
                return ExitStatus.ERROR;
            } finally {

                try {
                    // On a normal exit, joining the tasks in turn means the buffers hold all
                    // output on return. An IOException from a task becomes a line in error and
                    // mixes with the process's stderr. Other failures, such as an
                    // OutputBufferOverflowException from put, are only logged.
                    outputTask.get();
                } catch (InterruptedException ex) {
                    interrupted.set(true);
                } catch (ExecutionException ex) {
                    if (!(ex.getCause() instanceof InterruptedException)) {
                        if (ex.getCause() instanceof IOException) {
                            error.put(ex.getCause().getMessage());
                        } else {
                            Logger.getLogger(ProcessUtils.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

                try {
                    errorTask.get();
                } catch (InterruptedException ex) {
                    interrupted.set(true);
                } catch (ExecutionException ex) {
                    if (!(ex.getCause() instanceof InterruptedException)) {
                        if (ex.getCause() instanceof IOException) {
                            error.put(ex.getCause().getMessage());
                        } else {
                            Logger.getLogger(ProcessUtils.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                if (inputTask != null) {
                    try {
                        inputTask.get();
                    } catch (InterruptedException ex) {
                        interrupted.set(true);
                    } catch (ExecutionException ex) {
                        if (!(ex.getCause() instanceof InterruptedException)) {
                            if (ex.getCause() instanceof IOException) {
                                error.put(ex.getCause().getMessage());
                            } else {
                                Logger.getLogger(ProcessUtils.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
                // The caller sees the interrupt once the stream tasks are done.
                if (interrupted.get()) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (IOException ex) {
            // Reached only when pb.start throws: the message goes into error and the method falls
            // through to ExitStatus.ERROR.
            error.put(ex.getMessage());
        }
        return ExitStatus.ERROR;
    }

    private static final class OutputProcessor implements Callable<Void> {

        private final OutputBuffer output;
        private final InputStream stream;
        private final AtomicBoolean interrupted;

        public OutputProcessor(InputStream stream, OutputBuffer lineProcessor, AtomicBoolean interrupted) {
            this.output = lineProcessor;
            this.stream = stream;
            this.interrupted = interrupted;
        }

        @Override
        public Void call() throws Exception {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(stream));
                String line;

                // readLine runs before the flag check, so a line read after an interrupt is
                // dropped; exceptions from readLine or put end the task and surface through its
                // Future.
                while ((line = br.readLine()) != null && !interrupted.get()) {
                    output.put(line);
                }
            } finally {
                if (br != null) {
                    br.close();
                }
            }
            return null;
        }
    }

    /**
     * Copies the caller's input to the process's stdin in 1024-byte chunks until the input ends or
     * an interrupt occurs.
     */
    private static final class InputProcessor implements Callable<Void> {

        private final InputStream in;
        private final OutputStream out;
        private final AtomicBoolean interrupted;

        private InputProcessor(OutputStream out, InputStream in, AtomicBoolean interrupted) {
            this.in = in;
            this.out = out;
            this.interrupted = interrupted;
        }

        @Override
        public Void call() throws Exception {
            byte[] buffer = new byte[1024];
            int n = 0;
            while (!interrupted.get() && (n = in.read(buffer)) > -1) {
                out.write(buffer, 0, n);
            }
            // Closing stdin tells the process that no more input follows; a process that reads to
            // end of input would otherwise keep waiting.
            out.close();
            return null;
        }
    }
}
