/*
 * Runs a command on a remote host over an SSH session and presents the session as a
 * java.lang.Process, so ProcessUtils treats remote and local runs alike. start executes a line of
 * single-quoted words and returns an adapter over the session's streams. A background task waits
 * for the command to end, then closes the session; the exit code it gets is cached for later
 * waitFor and exitValue calls.
 */
package talbetia.process;

import talbetia.remote.ConnectionManager;
import talbetia.remote.RemoteConnectionInfo;
import talbetia.utils.Utilities;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RemoteProcessBuilder extends AbstractProcessBuilder {

    private final RemoteConnectionInfo connectionInfo;
    private final String cmd;
    private final ExecutorService exec = Utilities.newCachedThreadPool();

    public RemoteProcessBuilder(RemoteConnectionInfo connectionInfo, String command, String... args) {
        super(command, args);
        this.connectionInfo = connectionInfo;
        StringBuilder sb = new StringBuilder();
        // Every word is quoted, so the remote shell takes spaces, $ and other metacharacters
        // literally; the trailing space left on the line is ignored by the shell.
        sb.append(quote(command)).append(' ');
        for (String arg : args) {
            sb.append(quote(arg)).append(' ');
        }
        this.cmd = sb.toString();
    }

    private static String quote(String s) {
        // Inside single quotes nothing is special, so a quote is written as close-quote, escaped
        // quote, reopen: it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    @Override
    public Process start() throws IOException {
        final Connection connection = ConnectionManager.connectTo(connectionInfo);
        final Session session = connection.openSession();
        try {
            if (redirectError) {
                // A redirection placed before the command still applies to it, so the shell merges
                // stderr into stdout.
                session.execCommand("2>&1 " + cmd);
            } else {
                session.execCommand(cmd);
            }
        } catch (IOException ex) {
            session.close();
            throw ex;
        }
        final Process process = new Process() {
            // -1 means that no code is cached yet; exitValue throws until waitFor has stored one.
            private final AtomicInteger exitCode = new AtomicInteger(-1);

            @Override
            public OutputStream getOutputStream() {
                return session.getStdin();
            }

            @Override
            public InputStream getInputStream() {
                return session.getStdout();
            }

            @Override
            public InputStream getErrorStream() {
                return session.getStderr();
            }

            @Override
            public int waitFor() throws InterruptedException {
                // Synchronized so that the background task and a caller can both call waitFor: the
                // second one blocks until the first has stored the code, then returns it from the
                // cache.
                synchronized (exitCode) {
                    int res = exitCode.get();
                    if (res >= 0) {
                        return res;
                    }
                    res = 100; // default error code
                    try {
                        // Timeout 0 waits with no limit until the channel closes or an exit status
                        // or signal arrives; only a reported exit status replaces 100, so a signal
                        // or a destroy yields 100.
                        int cond = session.waitForCondition(ChannelCondition.TIMEOUT | ChannelCondition.CLOSED
                                | ChannelCondition.EXIT_STATUS | ChannelCondition.EXIT_SIGNAL, 0);
                        if ((cond & ChannelCondition.EXIT_STATUS) == ChannelCondition.EXIT_STATUS) {
                            res = session.getExitStatus();
                        }
                        return res;
                    } catch (IOException ex) {
                        Logger.getLogger(RemoteProcessBuilder.class.getName()).log(Level.SEVERE, null, ex);
                        exitCode.set(-2); 
                        return res;
                    } finally {
                        this.exitCode.set(res);
                    }
                }
            }

            @Override
            public int exitValue() {
                int res = this.exitCode.get();
                if (res < 0) {
                    throw new IllegalThreadStateException("Process not finished yet");
                } else {
                    return res;
                }
            }

            @Override
            public void destroy() {
                session.close();
            }
        };
        // Waits in the background so that the session is closed once the command finishes, even if
        // the caller never calls waitFor.
        exec.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    process.waitFor();
                    session.close();
                } catch (InterruptedException ex) {
                }
            }
        });
        return process;
    }
}
