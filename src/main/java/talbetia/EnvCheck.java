package talbetia;

import talbetia.mbeans.MBeansSupport;
import talbetia.output.PrefixedWriter;
import talbetia.process.ProcessInfo;
import talbetia.process.ProcessUtils;
import talbetia.remote.RemoteConnectionInfo;
import talbetia.utils.Globals;
import talbetia.utils.JVMInfo;
import talbetia.utils.Utilities;
import talbetia.utils.Version;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds Java processes and runs an TalbeTia check on each one. Local processes use JMX when a
 * port is found and the commands path otherwise.
 */
public final class EnvCheck
{

    private static final PrefixedWriter
            out = new PrefixedWriter(System.out);

    /**
     * err is the same writer as out, so errors go to stdout with the same prefix.
     */
    private static final PrefixedWriter
            err = out;

    static
    {
        out.setPrefix("[EnvCheck] ");
    }

    /**
     * Only tool method. Starts the work of the tool.
     *
     * @param args
     */
    public static void main(String[] args)
    {
        JVMInfo jvmInfo = JVMInfo.getDefault();

        out.println("Azul Inspector Environment Check - " + Version.VERSION);
        out.println("Starting execution using " + jvmInfo.displayName());

        RemoteConnectionInfo remoteConnection = RemoteConnectionInfo.get();
        Collection<ProcessInfo> processes = locateJavaInstances(remoteConnection);

        // Only the first process actually checked gets the OS checks. Skipped or failed processes
        // do not use up this flag.
        boolean run_oscmds = true;
        for (ProcessInfo process : processes)
        {
            out.println();
            out.println("Inspecting process " + process.summary());

            MBeansSupport mbeans = null;
            try
            {
                if (remoteConnection != null)
                {
                    // Remote targets are reached only over JMX on the remote host. Without a
                    // detected port, mbeans stays null.
                    String jmxPort = MBeansSupport.detectJMXPort(process);
                    if (jmxPort != null)
                    {
                        mbeans = MBeansSupport.init(
                                remoteConnection.getHost(),
                                jmxPort);
                    }
                }
                else if (process.getPID().equals(jvmInfo.getPID()))
                {
                    // Skips itself only when other processes remain to be inspected.
                    if (processes.size() > 1)
                    {
                        out.println("Found myself, no need to inspect - there are more processes to look at.");
                        continue;
                    }
                    // single process, and this is me -- will inspect myself using JMX only
                    out.println("Found myself and this is the only java process running on the host - will perform an inspection using JMX only.");
                    mbeans = MBeansSupport.init();
                }
                else
                {
                    String jmxPort = MBeansSupport.detectJMXPort(process);
                    if (jmxPort != null)
                    {
                        mbeans = MBeansSupport.init(
                                "localhost",
                                jmxPort);
                    }
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(EnvCheck.class.getName()).log(Level.SEVERE, null, ex);
                // A process whose connection fails is skipped and does not reach run_check.
                continue;
            }


            Globals globals = new Globals(process, mbeans);
            if (mbeans != null)
            {
                out.println("CALL TalbeTia via JMX");
            }
            else
            {
                out.println("CALL TalbeTia via Java Commands "
                        + process.getPID()
                        + " " + globals.getJavaHome());
            }

            TalbeTia.run_check(globals, run_oscmds);

            // run system checks for the first inspected process
            run_oscmds = false;
        }

        out.println("END");
    }

    /**
     * Creates and returns a collection with the java process information.
     * 
     * The process information is used to get the JVM options to monitor that
     * java process.
     * 
     * @param connection
     * @return 
     */
    private static Collection<ProcessInfo> locateJavaInstances(RemoteConnectionInfo connection)
    {
        // JustPid restricts the check to one process, looked up through the connection. Otherwise
        // all local Java processes are found.
        String pid = System.getProperty("JustPid", null);
        Collection<ProcessInfo> processes;
        if (pid == null)
        {
            processes = Utilities.findJavaProcesses(out);
        }
        else
        {
            out.println("Locating Java instance by pid " + pid);
            processes = Arrays.<ProcessInfo>asList(ProcessUtils.getProcessInfo(connection, pid));
        }
        out.println("Completed finding Java instances");
        return processes;
    }
}
