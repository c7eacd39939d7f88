package talbetia.utils;

import talbetia.TalbeTia;
import talbetia.output.LineFilter;
import talbetia.output.OutputBuffer;
import talbetia.process.LocalProcessBuilder;
import talbetia.process.ProcessInfo;
import talbetia.process.ProcessUtils;
import talbetia.process.RemoteProcessBuilder;
import talbetia.remote.RemoteConnectionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holder with various utility methods.
 *
 */
public final class Utilities {

    private static final AtomicReference<ThreadFactory> daemonThreadFactory = new AtomicReference<ThreadFactory>(null);
    /**
     * Every pool created here is tracked so the shutdown hook can stop it.
     */
    private static final ConcurrentLinkedQueue<ExecutorService> execServices = new ConcurrentLinkedQueue<ExecutorService>();

    static {
        // At JVM exit each tracked pool is interrupted and then given up to 3 seconds to finish.
        // Pools are handled one after another, so waits add up.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                for (ExecutorService execService : execServices) {
                    execService.shutdownNow();
                    try {
                        boolean terminated = execService.awaitTermination(3, TimeUnit.SECONDS);
                        if (terminated != true) {
                            System.err.println("One or more tasks failed to terminate in 10 seconds - some data may be lost.");
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ProcessUtils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }));
    }

    /**
     * Copies a classpath resource under /talbetia/resources/ to out, line by line, using the
     * platform default charset. IOExceptions are logged, not thrown.
     */
    public static void outResourceFile(PrintWriter out, String filename) {
        BufferedReader br = null;
        String line;

        try {
            br = new BufferedReader(
                  new InputStreamReader(
                  Utilities.class.getResourceAsStream("/talbetia/resources/" + filename)));

            while ((line = br.readLine()) != null) {
                out.println(line);
            }

        } catch (IOException ex) {
            Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Logger.getLogger(Utilities.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Tries to get the java home dir
     *
     * @param choices the path candidates
     *
     * @return the java home dir
     */
    public static String fixupJavaHome(String... choices) {

        String java_home = null;

        // The first non-null, non-empty candidate wins, even if it does not look like a Java home.
        // Returns null when none qualifies, including when no arguments are given.
        for (String c : choices) {
            if ((c != null) && (!c.isEmpty())) {
                java_home = c;
                break;
            }
        }

        if (java_home == null) {
            return null;
        }

        // strip known jre/bin/java suffixes to get the java home
        int length = java_home.length();

        // At most one suffix is stripped, and the first match in this order wins. "/opt/jdk/jre"
        // gives "/opt/jdk", and "/opt/jdk/jre/bin/java" gives "/opt/jdk/jre". A path ending in '/'
        // matches none and is returned unchanged.
        if (java_home.endsWith("/jre")) {
            java_home = java_home.substring(0, length - 4);
        } else if (java_home.endsWith("/bin")) {
            java_home = java_home.substring(0, length - 4);
        } else if (java_home.endsWith("/bin/java")) {
            java_home = java_home.substring(0, length - 9);
        } else if (java_home.endsWith("/bin/java6")) {
            java_home = java_home.substring(0, length - 10);
        } else if (java_home.endsWith("/bin/java7")) {
            java_home = java_home.substring(0, length - 10);
        } else if (java_home.endsWith("/bin/java8")) {
            java_home = java_home.substring(0, length - 10);
        }

        return java_home;
    }

    /**
     * Returns the {@code String} representation of a string array.
     *
     * @param arr the string array
     * @param delim the delimitter to be used to separate the elements composing
     * the array
     *
     * @return the {@code String} representation of a string array
     */
    public static final String toString(String[] arr, String delim) {
        StringBuilder sb = new StringBuilder();
        for (String elem : arr) {
            sb.append(elem).append(delim);
        }
        // Drops the trailing delimiter: ["a","b"] with "," builds "a,b," and returns "a,b". An
        // empty array returns "".
        sb.setLength(Math.max(0, sb.lastIndexOf(delim)));
        return sb.toString();
    }

    /**
     * Creates a new {@link ScheduledExecutorService} with the given core pool
     * size and a daemon thread factory.
     *
     * @param corePoolSize the number of threads to keep in the pool, even if
     * they are idle
     *
     * @return the newly created scheduled thread pool
     *
     * @see Executors#newScheduledThreadPool(int, ThreadFactory)
     */
    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
        // Daemon threads, so the pool never keeps the JVM alive. The pool is registered for the
        // shutdown hook.
        ScheduledExecutorService result = Executors.newScheduledThreadPool(corePoolSize, getDaemonThreadsFactory());
        execServices.add(result);
        return result;
    }

    /**
     * Creates a new {@link ExecutorService} that creates new threads as needed,
     * but will reuse previously constructed threads when they are available.
     *
     * @return the newly created thread pool
     *
     * @see Executors#newCachedThreadPool(java.util.concurrent.ThreadFactory)
     */
    public static ExecutorService newCachedThreadPool() {
        ExecutorService result = Executors.newCachedThreadPool(getDaemonThreadsFactory());
        execServices.add(result);
        return result;
    }

    private static ThreadFactory getDaemonThreadsFactory() {
        ThreadFactory result = daemonThreadFactory.get();
        if (result == null) {
            result = new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    return thread;
                }
            };
        }
        // Publishes one shared factory. If another thread set one first, that factory is returned
        // and this one is discarded, so all pools share a single instance.
        boolean updated = daemonThreadFactory.compareAndSet(null, result);
        return updated ? result : daemonThreadFactory.get();
    }

    /**
     * Returns the list of processes matching "zing-ps --comma".
     *
     * @param writer the writer to be used for statistics (can be {@code null})
     * 
     * @return the list of processes matching "zing-ps --comma"
     */
    public static Collection<ProcessInfo> findZingProcesses(final PrintWriter writer) {

        // A null writer sends progress messages to TalbeTia.out.
        final PrintWriter output = (writer == null) ? TalbeTia.out : writer;
        final Collection<ProcessInfo> result = new ArrayList<ProcessInfo>();

        RemoteConnectionInfo connectionInfo = RemoteConnectionInfo.get();
        talbetia.process.ProcessBuilder pb = (connectionInfo == null)
              ? new LocalProcessBuilder("zing-ps", "--comma")
              : new RemoteProcessBuilder(connectionInfo, "zing-ps", "--comma");

        final AtomicInteger cnt = new AtomicInteger(0);

        output.println("Locating Zing instances");

        // Only lines matching .*java.* reach the filter, which collects the results as a side
        // effect.
        ProcessUtils.execute(pb, new OutputBuffer().accept(".*java.*").filter(
              new LineFilter() {

                  @Override
                  public String filter(String line) {
                      // Limit 3 keeps any commas after the second field inside data[2]. For
                      // example, "a, 1234,java -X" gives PID "1234". Lines with fewer than two
                      // commas are skipped.
                      String[] data = line.split(",", 3);

                      // data=[first column, "PID", rest of the line]
                      if (data.length == 3) {
                          output.println("Found = [" + cnt.incrementAndGet() + "] " + line.trim());
                          result.add(ProcessUtils.getProcessInfo(connectionInfo, data[1].trim()));
                      }
                      return null;
                  }
              }), new OutputBuffer().redirect(TalbeTia.err));

        output.println("Found " + cnt.get() + " Java instances");
        // Returns a read-only view of the collected list.
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Returns a list of {@link ProcessInfo} for existing java processes.
     *
     * @param writer the writer to be used for statistics (can be {@code null})
     * 
     * @return a list of {@link ProcessInfo} for existing java processes
     *
     * @see Utilities#outProcesses(java.util.Collection)
     */
    public static Collection<ProcessInfo> findJavaProcesses(final PrintWriter writer) {

        final PrintWriter output = (writer == null) ? TalbeTia.out : writer;
        final Collection<ProcessInfo> result = new ArrayList<ProcessInfo>();

        // Lists PIDs whose /proc/<pid>/exe link text contains java or jsvc, then prints each one
        // with ps -f. awk splits on '/', so in "... /proc/123/exe -> ..." field 3 is "123". Errors
        // are discarded.
        final String[] args = new String[]{"-c", "for i in $(ls -l /proc/*/exe 2> /dev/null | grep -e java -e jsvc | awk 'BEGIN{FS=\"[/]\"}{print $3}') ; do ps -f -q $i --no-heading 2> /dev/null ; done"};
        final RemoteConnectionInfo connectionInfo = RemoteConnectionInfo.get();
        talbetia.process.ProcessBuilder pb = (connectionInfo == null)
              ? new LocalProcessBuilder("/bin/bash", args)
              : new RemoteProcessBuilder(connectionInfo, "/bin/bash", args);

        System.out.println("args=[" + Arrays.toString(args) + "]");
        final AtomicInteger cnt = new AtomicInteger(0);

        output.println("Locating Java instances");

        ProcessUtils.execute(pb, new OutputBuffer().filter(
              new LineFilter() {

                  @Override
                  public String filter(String line) {
                      // ps -f columns start with UID and PID. Splitting on runs of spaces or tabs
                      // with limit 3 leaves the rest in data[2]. For example, "root 123 1 ..."
                      // gives PID "123".
                      String[] data = line.split("[ \t]+", 3);

                      // data=["UID", "PID", rest of the line]

                      if (data.length == 3) {
                          output.println("Found = [" + cnt.getAndIncrement() + "] " + line.trim());
                          result.add(ProcessUtils.getProcessInfo(connectionInfo, data[1]));
                      }
                      return null;
                  }
              }), new OutputBuffer().redirect(writer));

        output.println("Found " + cnt.get() + " Java instances");
        return Collections.unmodifiableCollection(result);
    }

    private static void outProcesses(Collection<ProcessInfo> info) {
        for (ProcessInfo i : info) {
            TalbeTia.out.println(i.getPID() + ": " + i.getExe());
            TalbeTia.out.incOffset();
            for (String arg : i.getCmd()) {
                TalbeTia.out.println(arg);
            }
            TalbeTia.out.decOffset();
            TalbeTia.out.println();
        }
    }

    /**
     * Runs which through env. With extra paths, env -i clears the environment and PATH is only
     * those paths; for example, ["/a","/b"] gives PATH=/a:/b.
     */
    public static String locateExecutable(String exec, List<String> extra_paths) {
        List<String> args = new ArrayList<String>();
        StringBuilder extra = new StringBuilder();

        if (extra_paths != null && !extra_paths.isEmpty()) {
            for (String path : extra_paths) {
                extra.append(path).append(':');
            }

            // remove last ':'
            extra.setLength(extra.length() - 1);
            args.add("-i");
            args.add("PATH=" + extra.toString());
        }
        args.add("/usr/bin/which");
        args.add(exec);

        RemoteConnectionInfo connectionInfo = RemoteConnectionInfo.get();
        talbetia.process.ProcessBuilder pb = (connectionInfo == null)
              ? new LocalProcessBuilder("/usr/bin/env", args.toArray(new String[args.size()]))
              : new RemoteProcessBuilder(connectionInfo, "/usr/bin/env", args.toArray(new String[args.size()]));

        OutputBuffer output = new OutputBuffer(1024); // most likely it won't be more than one line

        ProcessUtils.execute(pb, output, new OutputBuffer().redirect(TalbeTia.err));

        // Falls back to the bare name when which prints nothing, so the caller still gets a
        // command to try.
        return output.getLinesCount() > 0 ? output.asString() : exec;
    }

}
