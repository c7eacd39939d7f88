/*
 * Repeatedly lists running Java processes with ps, takes each one's pid and JMX port from its
 * command line, and hands it to talbetia.Main in MonitorMode through reflection. EXECCMD fills the
 * shared MMpcmdO array and the MMpcmdOUsed count, and main reads them right after each call, so
 * the two must run in that order on one thread. The loop repeats NumIterations times with
 * SleepTime milliseconds between passes, and it exits the JVM as soon as a pass finds no process
 * to inspect.
 */
package talbetia;

import talbetia.output.PrefixedWriter;
import talbetia.utils.JVMInfo;
import talbetia.utils.Utilities;
import talbetia.utils.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public final class MonitorMode {

    private static final PrefixedWriter out = new PrefixedWriter(System.out);
    private final static PrefixedWriter err = out;

    static {
        out.setPrefix("[MonMode] ");
    }

    /**
     * Index 0 lists every java and jsvc process. Index 1 lists a single pid, which EXECCMD appends
     * to the stored string only once, so later passes reuse the completed command.
     */
    private static final String[] MMpcmd = {"ps -fC java -C jsvc --no-heading", "ps -f --no-heading -p"};
    /**
     * Holds the stored ps lines of the last EXECCMD call. Only the first MMpcmdOUsed entries
     * belong to that call; entries past that count from earlier calls are left in place and never
     * read.
     */
    private static final String[] MMpcmdO = new String[200];
    private static int MMpcmdOUsed = 0;

    private static Object line;

    /**
     * Executes MMpcmd of index i.
     *
     * @param i integer to obtain command from MMpcmd.
     * @param justpid specific pid to invoke to.
     */
    public static void EXECCMD(int i, String justpid) {
        int o = 0;

        // The contains check stops the pid from being appended again on every pass of the monitor
        // loop.
        if (i == 1 && !MMpcmd[i].contains(justpid)) {
            MMpcmd[i] = MMpcmd[i] + justpid;
        }

        out.println(new Date() + " Calling Command - " + MMpcmd[i]);
        try {

            // Runtime.exec(String) splits the command on whitespace and runs it without a shell.
            Process p = Runtime.getRuntime().exec(MMpcmd[i]);

            InputStream stdout = p.getInputStream();
            InputStream stderr = p.getErrorStream();

            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));

            String line1;
            while ((line1 = stdoutReader.readLine()) != null) {
                out.println("Found = [" + o + "] " + line1);
                // Lines for this tool's own EnvCheck or MonitorMode runs, and for ZVRobot, are
                // reported but not stored, so main never inspects them.
                if (line1.contains("talbetia.EnvCheck") | line1.contains("talbetia.MonitorMode") | line1.contains("ZVRobot")) {
                    out.println("Found a TalbeTia or ZVRobot process");
                } else {
                    MMpcmdO[o] = line1;
                    o++;
                }
            }

            // Standard error is read to its end and discarded before the process is waited for.
            while ((line = stderrReader.readLine()) != null) {
            }

            p.getOutputStream().close();
            p.getErrorStream().close();
            p.getInputStream().close();
            p.waitFor();
            stdoutReader.close();
            stderrReader.close();

            // The exit status goes to raw standard output without the prefix, followed by a
            // one-second pause.
            System.out.println(p.exitValue() + "\n");
            Thread.sleep(1000);

        } catch (IOException e) {
            err.println("Command not found or incorrect user privileges");
        } catch (InterruptedException e) {
            err.println("Command not found or incorrect user privileges");
        }

        out.println("Found " + o + " Java instances");
        // The count is stored even after an exception, so a failed ps run keeps only the lines
        // read before the failure, often zero, which makes main terminate.
        MMpcmdOUsed = o;
    }

    /**
     * @param args the command line arguments
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws IOException
     * @throws InterruptedException
     */
    public static void main(String[] args)
            throws ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException,
            IOException,
            InterruptedException {

        // Exactly one argument, whatever its value, only prints the usage text.
        if (args.length == 1) {
            Utilities.outResourceFile(err, "monitor_usage.txt");
            return;
        }

        JVMInfo jvmInfo = JVMInfo.getDefault();

        out.println("Starting execution using " + jvmInfo.displayName());
        out.println("Azul Inspector Monitor Mode - " + Version.VERSION);
        if (jvmInfo.getSpecVersion() < 1.6) {
            err.println("Sorry this requires a JDK 1.6+ runtime, you are using " + jvmInfo.getVersion());
            return;
        }

        // justpid integer on whether it is only for one process.
        Integer justpid = Integer.parseInt(System.getProperty("JustPid", "0"));
        // SleepTime is in milliseconds, so the defaults give 60 passes one minute apart, about an
        // hour in total.
        Integer SleepTime = Integer.parseInt(System.getProperty("SleepTime", "60000"));
        Integer NumIterations = Integer.parseInt(System.getProperty("NumIterations", "60"));

        for (int loop = 1; loop <= NumIterations; loop++) {

            // A JustPid of 0 scans all Java processes; any other value watches only that pid.
            if (justpid == 0) {
                out.println("Locating Java instances");
                EXECCMD(0, "");
            } else {
                out.println("Locating single Java instance by pid " + justpid);
                EXECCMD(1, justpid.toString());
            }
            out.println("Completed finding Java instances " + MMpcmdOUsed);

            if (MMpcmdOUsed < 1) {
                err.println("Monitor Mode terminating no running JVM found.");
                // This exits the whole JVM with status 0 rather than only leaving the loop.
                Runtime.getRuntime().exit(0);
                return;
            }

            for (int n = 0; n < MMpcmdOUsed; n++) {
                out.println("evaluating " + n + " " + MMpcmdO[n]);

                if (MMpcmdO[n].contains("talbetia.EnvCheck") | MMpcmdO[n].contains("talbetia.MonitorMode")) {
                    out.println("Found TalbeTia process - skipping");
                    continue;
                } else {

                    // ps -f prints UID, PID, PPID, C, STIME, TTY, TIME and CMD, so limiting the
                    // split to 8 keeps the whole command line in the last field, and azPid[1] is
                    // the pid.
                    String[] azPid = MMpcmdO[n].split("\\s+", 8);

                    out.println("Looking for JMX " + MMpcmdO[n]);

                    final String targetJVMPort;
                    if (MMpcmdO[n].contains("com.sun.management.jmxremote.port")) {
                        out.println("JVM is using JMX");

                        // The text after the port option is cut at the next space, e.g.
                        // "-Dcom.sun.management.jmxremote.port=9010 -jar app.jar" gives "9010".
                        String[] az = MMpcmdO[n].split("com\\.sun\\.management\\.jmxremote\\.port=", 5);
                        int azC = az[1].indexOf(" ");
                        targetJVMPort = az[1].substring(0, azC);
                        out.println("Port is " + targetJVMPort);
                    } else {
                        // Port "0" makes Main open no JMX connection. It reads this JVM through
                        // the platform server, or another pid through the commands path.
                        targetJVMPort = "0";
                        out.println("Port is " + targetJVMPort);
                    }

                    out.println("Invoking Inspector");
                    Class<?> cls = Class.forName("talbetia.Main");
                    Method meth = cls.getMethod("main", String[].class);
                    // Main runs in this same JVM, so each inspection finishes before the next
                    // process is evaluated. The arguments are host, port, mode name and pid, and
                    // the mode name selects MonitorMode in TalbeTia.
                    String[] params = {"127.0.0.1", targetJVMPort, "MonitorMode", azPid[1]};
                    meth.invoke(null, (Object) params);
                }

            }

            out.println("Monitor Mode End, iteration: " + loop + ", Sleeping: " + SleepTime + "ms");
            Thread.sleep(SleepTime);
        }

        out.println("Monitor Mode Completed due to loop expiration ");

    }

}
