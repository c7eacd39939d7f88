/*
 * Runs a one-shot diagnostic of a Java process and its host from a single main method. It reads
 * settings from system properties and positional arguments, turns mode words and process discovery
 * into a set of boolean flags, and then works through fixed sections in order. It can refuse to
 * run when /proc/meminfo shows both huge-page kinds in use or under 20% free memory. It connects
 * over JMX (a remote RMI URL with optional credentials, or this process's own platform server),
 * prints runtime, class, thread and memory details, can loop on trend or watch sampling, and
 * probes MBean names gathered from arguments, discovery and config files. Later sections run jstat
 * and jinfo, category-selected local bash commands, container commands and SSH command tables, and
 * they all share locals such as jvmpid, java_home and the flags.
 */
package talbetia;

import talbetia.utils.Utilities;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Connects to a target Java process using JMX (Java Management Extensions)
 * and probes it, including the MBeans listed in the talbeTia.cfg file.
 */
public class Old_Main {

    /**
     * Set from the target's runtime name split on "@"; only element 0 is read, and it becomes the
     * PID used by later sections.
     */
    private static String[] runtimeNameParts;
    /**
     * Failure count shared by the trend-local loop, the watch loop and the outer JMX catch. Once
     * any of them pushes it past 20, main returns, so failures in one of these places count
     * against the others as well.
     */
    private static int exceptionCount = 0;
    /**
     * Writer for talbetia.tmp. It is opened and closed only while the container section reads the
     * container-ID listing row, so that the xargs rows after it can read the IDs from the file.
     */
    private static PrintWriter printWriter;

    /**
     * Takes optional positional arguments: the target host and port, then a mode word (EnvCheck,
     * JVMCheck, Agent, JDKCheck or MonitorMode) and mode-specific extras such as a PID and a JDK
     * directory. Arguments from the fourth on are loaded as MBean names whenever the JMX section
     * runs. InterruptedException from the sleeps between commands is passed to the caller rather
     * than caught.
     */
    public static void main(String[] args) throws InterruptedException {
        // The header lines are printed before any argument or property parsing, so they appear
        // even when the run stops at the usage text.
        System.out.println("Azul Inspector - version " + 41);
        System.out.println("\nThis is a remote client, that will connect to the remote JVM and print out information about the runtime environment");
        System.out.println("\nRun date: " + new Date() + "\n");

        // Both start empty. jvmpid is later set from the Agent argument, the JMX runtime name or
        // the JCMD PIDs, and zing_home from JDKCheck's fifth argument or a process listing; an
        // empty zing_home makes the JCMD section fall back to JAVA_HOME and then to this program's
        // own java.home.
        String jvmpid = "";
        String zing_home = "";
        
        // Exactly one argument prints the usage text and returns, because the else branch below
        // reads both args[0] and args[1]; zero arguments select Local-Client-Mode instead.
        if (args.length == 1) {
            System.out.println("\nNo parameters passed.");
                        Utilities.outResourceFile(new PrintWriter(System.out, true), "main_usage.txt");
            return;
        }
        
        // Load parameters passed in as system properties
        boolean oscalls = Boolean.parseBoolean(System.getProperty("NativeCallsEnabled", "false"));
        // Each flag defaults to false when its property is absent, and Boolean.parseBoolean gives
        // true only for the text true in any letter case, so a value such as yes or 1 leaves the
        // flag off. Mode words and process discovery further down can still force several of these
        // flags on after they are read here.
        boolean osnet = Boolean.parseBoolean(System.getProperty("NetworkEnabled", "false"));
        boolean ospid = Boolean.parseBoolean(System.getProperty("ProcessEnabled", "false"));
        boolean oshost = Boolean.parseBoolean(System.getProperty("HostEnabled", "false"));
        boolean osenv = Boolean.parseBoolean(System.getProperty("EnvironmentEnabled", "false"));
        boolean osagent = Boolean.parseBoolean(System.getProperty("AgentEnabled", "false"));
        boolean printmbeans = Boolean.parseBoolean(System.getProperty("PrintMBeans", "false"));
        boolean genmbeans = Boolean.parseBoolean(System.getProperty("GenerateMBeans", "false"));
        boolean sysqualification = Boolean.parseBoolean(System.getProperty("SystemQualification", "false"));
        boolean monitor = Boolean.parseBoolean(System.getProperty("Monitor", "false"));
        boolean monitorzing = Boolean.parseBoolean(System.getProperty("MonitorZing", "false"));
        boolean monitorjava = Boolean.parseBoolean(System.getProperty("MonitorJava", "false"));
        boolean trend = Boolean.parseBoolean(System.getProperty("Trend", "false"));
        // Integer.parseInt throws NumberFormatException on non-numeric text and nothing here
        // catches it, so a bad TrendSleep, JCMDPid, RJCMDPid or LatencyTime ends main before any
        // probing starts. TrendSleep is in milliseconds and serves both as the trend loop's sleep
        // and as the divisor of its allocation rate.
        Integer trendSleep = Integer.parseInt(System.getProperty("TrendSleep", "250"));
        boolean trendlocal = Boolean.parseBoolean(System.getProperty("TrendLocal", "false"));
        boolean watch = Boolean.parseBoolean(System.getProperty("Watch", "false"));
        boolean jcmd = Boolean.parseBoolean(System.getProperty("JCMD", "false"));
        Integer jcmdpid = Integer.parseInt(System.getProperty("JCMDPid", "0"));
        boolean rjcmd = Boolean.parseBoolean(System.getProperty("RJCMD", "false"));
        Integer rjcmdpid = Integer.parseInt(System.getProperty("RJCMDPid", "0"));
        boolean esxprobe = Boolean.parseBoolean(System.getProperty("ESXProbe", "false"));
        // Host, user and password triples for the SSH sections. Each section connects only when
        // its own probe flag is set, and the parameter log further down prints the hosts and users
        // but not these passwords.
        String esxhost = System.getProperty("ESXHost", "");
        String esxuser = System.getProperty("ESXUser", "");
        String esxpass = System.getProperty("ESXPass", "");
        boolean kvmprobe = Boolean.parseBoolean(System.getProperty("KVMProbe", "false"));
        String kvmhost = System.getProperty("KVMHost", "");
        String kvmuser = System.getProperty("KVMUser", "");
        String kvmpass = System.getProperty("KVMPass", "");
        boolean xenprobe = Boolean.parseBoolean(System.getProperty("XENProbe", "false"));
        String xenhost = System.getProperty("XENHost", "");
        String xenuser = System.getProperty("XENUser", "");
        String xenpass = System.getProperty("XENPass", "");
        boolean rmtprobe = Boolean.parseBoolean(System.getProperty("RMTProbe", "false"));
        String rmthost = System.getProperty("RMTHost", "");
        String rmtuser = System.getProperty("RMTUser", "");
        String rmtpass = System.getProperty("RMTPass", "");
        boolean docker = Boolean.parseBoolean(System.getProperty("Docker", "false"));
        // Distro has no default, so null means the distribution column of the local command table
        // is ignored entirely; when it is set, it must fully match a row's regex for that row to
        // keep running.
        String distro = System.getProperty("Distro");
        boolean forcegc = Boolean.parseBoolean(System.getProperty("ForceGC", "false"));
        boolean showdeadlocks = Boolean.parseBoolean(System.getProperty("ShowDeadlocks", "false"));
        Boolean.parseBoolean(System.getProperty("Licensed", "false"));
        boolean latency = Boolean.parseBoolean(System.getProperty("Latency", "false"));
        Integer latencytime = Integer.parseInt(System.getProperty("LatencyTime", "2000"));
        Boolean.parseBoolean(System.getProperty("DumpAll", "false"));
        // SafetyCheck is the one flag that defaults to true, so the meminfo check below runs
        // unless the property is set to false.
        boolean safetycheck = Boolean.parseBoolean(System.getProperty("SafetyCheck", "true"));
        // Filter lists command-table row indexes in square brackets, and an empty Filter leaves
        // every row as the category flags chose it. JMXUser and JMXPass switch the JMX connection
        // to authenticated mode only when both of them are non-empty.
        String filter = System.getProperty("Filter", "");
        String jmxuser = System.getProperty("JMXUser", "");
        String jmxpass = System.getProperty("JMXPass", "");


        // safety starts at 2 and loses one point for each of the two huge-page kinds found in use,
        // so it reaches 0 only when both are in use at the same time.
        if(safetycheck) {
        int safety = 2;
        
        // Halt if both AnonHugePages and HugePages are in use
        // Check memory resources and halt if <20% is free
        
        float memtotal = 0;
        float memfree = 0;
        
        try {
            // Runtime.exec with a single string splits it on whitespace and runs cat directly,
            // without a shell.
            Process p = Runtime.getRuntime().exec("cat /proc/meminfo");
            String line;
                InputStream stdout = p.getInputStream();
                InputStream stderr = p.getErrorStream();

                BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                // Each meminfo line is a label, spaces, a number and usually a unit, so after
                // splitting on whitespace fields[1] is the number. Example: "AnonHugePages:   2048
                // kB" splits into the label, 2048 and kB; 2048 is not exactly 0, so safety drops
                // by one. matches() needs the whole field to equal the pattern, so only a value of
                // exactly 0 counts as unused.
                while ((line = stdoutReader.readLine()) != null) {

                if(line.matches("AnonHugePages.*"))
                    {
                        String[] fields = line.split("\\s+");
                        if(!fields[1].matches("0"))
                        {
                            System.out.print("Found invalid AnonHugePages ");
                            System.out.println(line);
                            safety--;
                        }
                    }             
                if(line.matches("HugePages_Total.*"))
                    {
                        String[] fields = line.split("\\s+");
                        if(!fields[1].matches("0"))
                        {
                            System.out.print("Found invalid HugePages setting ");
                            System.out.println(line);
                            safety--;
                        }
                    }
                // MemTotal and MemFree are stored only when field 1 is all digits, so a malformed
                // or missing line leaves the value at 0.
                if(line.matches("MemTotal.*"))
                    {
                        String[] fields = line.split("\\s+");
                       if(fields[1].matches("\\d+"))
                        { 
                        memtotal = Float.valueOf(fields[1]);
                        }
                    }
                if(line.matches("MemFree.*"))
                    {
                        String[] fields = line.split("\\s+");
                        if(fields[1].matches("\\d+"))
                            { 
                            memfree = Float.valueOf(fields[1]);
                            }
                    }
                }
                // stderr is read only after stdout reaches end of stream, and every stream is
                // closed before waiting for the process to exit.
                BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                while ((line = stderrReader.readLine()) != null) {
                System.out.println(line);
                }
                p.getOutputStream().close();
                p.getErrorStream().close();
                p.getInputStream().close();
                stdout.close();
                stderr.close();

                p.waitFor();  
                stdoutReader.close();
                stderrReader.close();

            // Free share in percent. Example: MemTotal 16000000 and MemFree 2000000 give 12.5,
            // which is below 20, so the program exits with status -1, which a POSIX shell sees as
            // 255. When MemTotal was never read, the division gives NaN or Infinity, neither of
            // which is below 20, so the check passes.
            if ( 100 * (memfree / memtotal ) < 20 )
            {
                System.out.println("A limited amount (<20%) of free physical memory is availabe - Program terminating");
                System.exit(-1);
            }
        }catch (Exception e) {
            // A failure to run or read the command only prints a message; the program goes on, and
            // the huge-page verdict below still uses whatever lines were read before the failure.
            System.out.println("Failed safety check " + e);
        }
        // The huge-page verdict is checked outside the try, so it applies even when reading
        // stopped partway through the file.
        if(safety == 0)
        {
            System.out.println("A dangerous combination of AnonHugePages and HughPages - Program terminating");
            System.exit(-1);
        }

        }
        
        // Take JVM IP and port passed in or use localhost default
        String targetJVMIP;
        String targetJVMPort;

        // Local-Client-Mode is a marker rather than a host. The JMX section recognises it and
        // reads this process's own platform MBean server, and the port 0 that goes with it is only
        // printed.
        if (args.length == 0) {
            targetJVMIP = "Local-Client-Mode";
            targetJVMPort = "0";
        } else {
            targetJVMIP = args[0];
            targetJVMPort = args[1];
        }

        // SystemQualification turns on three command-table categories and MBean discovery. It runs
        // before the mode word is read, and the mode-word blocks only ever set flags to true, so
        // they can add flags but never clear these.
        if (sysqualification == true) {
            oscalls = true;
            oshost = true;
            osenv = true;
            genmbeans = true;
        }

        // Monitor turns on network and process rows and printing of the beans listed in
        // talbeTia.cfg.
        if (monitor == true) {
            osnet = true;
            ospid = true;
            printmbeans = true;
        }

        // The third argument is a mode word, and String.matches needs the whole argument to match,
        // so EnvCheck2 matches none of them. Agent and JDKCheck also read args[3], and JDKCheck
        // reads args[4] as well, so those arguments must be supplied with those modes.
        if (args.length > 2) {

            // EnvCheck turns on every local category plus monitoring, MBean discovery and cfg
            // printing, so it combines the JMX probes with the full host command table.
            if (args[2].matches("EnvCheck")) {
                oscalls = true;
                oshost = true;
                osenv = true;

                monitor = true;

                osnet = true;
                ospid = true;

                printmbeans = true;
                genmbeans = true;


            }

            // JVMCheck stays on the JVM side: MBean discovery and the cfg file, plus only the
            // per-process rows of the local command table.
            if (args[2].matches("JVMCheck")) {
                
                monitor = true;
                printmbeans = true;
                genmbeans = true;

                ospid = true;

            }

            // Agent takes args[3] directly as the target PID and enables rows tagged osagent;
            // because osagent is set, the JMX section is skipped.
            if (args[2].matches("Agent")) {
                osagent = true;
                jvmpid = args[3];

            }

            if (args[2].matches("JDKCheck")) {
                if (targetJVMIP.matches("127.0.0.1")) {
                    oscalls = true;
                    oshost = true;
                    osenv = true;

                    monitor = true;

                    osnet = true;
                    ospid = true;

                    monitor = true;
                    printmbeans = true;
                    genmbeans = true;

                    jcmd = true;
                    jcmdpid = Integer.parseInt(args[3]);

                    targetJVMIP = "Local-Client-Mode";
                    targetJVMPort = "0";
                    zing_home = args[4];


                } else {
                    monitor = true;
                    printmbeans = true;
                    genmbeans = true;

                    jcmd = true;
                    ospid = true;
                    jcmdpid = Integer.parseInt(args[3]);

                    targetJVMIP = "Local-Client-Mode";
                    targetJVMPort = "0";
                    zing_home = args[4];

                }


            }

            // MonitorMode with port 0 targets the PID in args[3] through JCMD instead of JMX; any
            // other port keeps the host and port from the first two arguments.
            if ((args[2].matches("MonitorMode"))) {
                // Start in monitor mode
                monitor = true;
                ospid = true;

                printmbeans = true;
                genmbeans = true;

                if (args[1].matches("0")) {
                    // Running without a JMX port connection, use JCMD PID instead
                    jcmd = true;
                    jcmdpid = Integer.parseInt(args[3]);
                } else {
                    targetJVMIP = args[0];
                    targetJVMPort = args[1];

                }

            }

        }

        if (distro != null) {
            System.out.println("Using context sensitive commands based on distribution: " + distro);
        }

        // Generate Zing monitoring and set automatic parameters
        if (monitorzing == true) {


            // MonitorZing runs two listing commands in order: the first finds a java process and
            // rewrites the second to list just that PID, and the second reads the JMX port from
            // that process's command line. Both rows start with an empty first column, which is
            // the run marker used by every command table in this method.
            System.out.println("Locating Zing instance");
            // process list of commands to find target JVM    

            String pcmd[][] = {
                {"", "zing-ps"},
                {"", "ps  -fP " + jvmpid + " --no-heading"}
            };


            System.out.println("Invoking zing-ps command " + jvmpid);
            for (int n = 0; n < pcmd.length; n++) {

                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling Zing Command - [ZCMD] " + n + " " + pcmd[n][1]);

                    try {
                        // The row-1 command still holds the jvmpid given by Agent mode, or an
                        // empty PID, until a java line found by row 0 rewrites it.
                        Process p = Runtime.getRuntime().exec(pcmd[n][1]);
                        String line;

                        InputStream stdout = null;
                        InputStream stderr = null;

                        stdout = p.getInputStream();
                        stderr = p.getErrorStream();

                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        while ((line = stdoutReader.readLine()) != null) {

                            if (n == 0) {
                                // zing-ps lines: field 1 is the PID, field 2 the command line
                                String[] zingFields = line.split("\\s+", 3);
                                // Example: the line "  1234 /opt/jvm/bin/java -jar app.jar" splits
                                // into an empty field, 1234 and the rest, so the PID becomes 1234
                                // and zing_home becomes /opt/jvm. Each matching line overwrites
                                // the values from the one before, so the last java line listed
                                // wins.
                                if (zingFields.length > 2) {
                                    if (zingFields[2].contains("java")) {
                                        // Found the JVM we are trying to connect to
                                        System.out.println("[ZCMD] - Found Zing Java Instance " + zingFields[2]);

                                        pcmd[1][1] = "ps -fp " + zingFields[1] + " --no-heading";

                                        jcmdpid = Integer.parseInt(zingFields[1]);
                                        System.out.println("[ZCMD] - Found Zing Java Instance " + jcmdpid);

                                        zing_home = zingFields[2].substring(0, zingFields[2].lastIndexOf("/bin/java"));

                                    }

                                }
                            }

                                if (n == 1) {

                                    if (line.contains("com.sun.management.jmxremote.port")) {
                                        System.out.println("[ZCMD] Zing JVM is using JMX");
                                        String[] zingFields = line.split("com\\.sun\\.management\\.jmxremote\\.port=", 5);
                                        int jmxPortEnd = zingFields[1].indexOf(" ");
                                        targetJVMPort = zingFields[1].substring(0, jmxPortEnd);
                                        targetJVMIP = "127.0.0.1";
                                        System.out.println("[ZCMD] Port " + targetJVMPort + " ending at " + jmxPortEnd);

                                    } else {
                                        // Did not find JMX, setup local JCMD functions
                                        System.out.println("[ZCMD] Cannot find JMX Port, setting up JCMD functions");
                                        jcmd = true;
                                    }

                                }

                        }

                        // stderr is drained only after stdout ends, and each of its lines is
                        // tagged with the row number.
                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while ((line = stderrReader.readLine()) != null) {
                            System.out.println("[ZCMD " + n + "] " + line);
                        }

                        p.getOutputStream().close();
                        p.getErrorStream().close();
                        p.getInputStream().close();
                        stdout.close();
                        stderr.close();

                        p.waitFor();
                        stdoutReader.close();
                        stderrReader.close();
                        // The exit status is printed after waitFor, because exitValue throws if
                        // the process has not yet ended.
                        System.out.println("[ZCMD " + n + "] " + p.exitValue() + "\n");

                        // Set monitoring after JVM PID is found
                        monitor = true;
                        // These flags are set after every command that completes without throwing,
                        // whether or not a java process was found.
                        osnet = true;
                        ospid = true;

                        printmbeans = true;
                        genmbeans = true;



                        System.out.println("[ZCMD " + n + "] " + p.exitValue() + "\n");
                        // A one-second pause follows each command before the next row runs.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // Any exception for a row, whether a missing command or a parse failure in
                        // the output, skips the rest of that row and moves on to the next.
                        System.out.println("Command not found or incorrect user privileges");
                    }

                }
            }
            System.out.println("End of Zing Command Collection");
        }

        // Probe Java command collection
        if (monitorjava == true) {


            // MonitorJava mirrors the previous block, using the standard process listing for java
            // and jsvc processes; the first PID found is kept unless JCMDPid already supplied one.
            System.out.println("Locating Java instance");
            // process list of commands to find target JVM    

            String pcmd[][]
                    = {
                {"", "ps -C java -C jsvc --no-heading"},
                {"", "ps  -fP " + jvmpid + " --no-heading"}

            };


            System.out.println("Invoking ps -ef command " + jvmpid);
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling Command - [JCAM] " + n + " " + pcmd[n][1]);

                    try {
                        Process p = Runtime.getRuntime().exec(pcmd[n][1]);
                        String line;

                        InputStream stdout = null;
                        InputStream stderr = null;

                        stdout = p.getInputStream();
                        stderr = p.getErrorStream();

                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        while ((line = stdoutReader.readLine()) != null) {

                                if (n == 0) {
                                    // Expect the PID as the first non-empty field of each ps line
                                    String[] jcamFields = line.split("\\W+|\\s+", 5);
                                    // Splitting on runs of non-word characters with a limit of 5
                                    // leaves an empty first field when the line starts with
                                    // spaces, so the first non-empty field is copied into slot 0.
                                    // Example: "  4321 ?  00:00:05 java" gives an empty field,
                                    // 4321, 00, 00 and "05 java", and slot 0 becomes 4321.
                                    if (jcamFields[0].isEmpty()) {
                                        for (int index = 1; index < jcamFields.length; index++) {
                                            if (!jcamFields[index].isEmpty()) {
                                                jcamFields[0] = jcamFields[index];
                                                break; // set the first element of jcamFields and break
                                            }
                                        }
                                    }
                                    // Any line with more than two fields is taken as a process.
                                    // The check against 0 keeps the first PID and builds the
                                    // second row's command from it, so later lines are only
                                    // printed.
                                    if (jcamFields.length > 2) {

                                        // Found the JVM we are trying to connect to
                                        System.out.println("[JCAM] - Found Java Instance " + jcamFields[0]);
                                        // If another java process isn't detected earlier, set pid and command accordingly
                                        if (jcmdpid == 0) {
                                            jcmdpid = Integer.parseInt(jcamFields[0]);
                                            pcmd[1][1] = "ps -fp " + jcamFields[0] + " --no-heading";
                                        }

                                    }
                                }

                                // Same JMX port detection as the previous block. Without the
                                // property, the JDK directory is cut from the first slash to the
                                // last /bin/java; for example "... /usr/lib/jvm/bin/java -Xmx2g"
                                // gives /usr/lib/jvm, which the JCMD section later uses in place
                                // of JAVA_HOME.
                                if (n == 1) {

                                    if (line.contains("com.sun.management.jmxremote.port")) {
                                        System.out.println("[JCAM] Zing JVM is using JMX");
                                        String[] jcamFields = line.split("com\\.sun\\.management\\.jmxremote\\.port=", 5);
                                        int jmxPortEnd = jcamFields[1].indexOf(" ");
                                        targetJVMPort = jcamFields[1].substring(0, jmxPortEnd);
                                        targetJVMIP = "127.0.0.1";
                                        System.out.println("[JCAM] Port " + targetJVMPort + " ending at " + jmxPortEnd);
                                        pcmd[2][1] = "java -DMonitor=true -jar talbetia.jar 127.0.0.1 " + targetJVMPort;

                                    } else {
                                        // Did not find JMX, setup local JCMD functions
                                        System.out.println("[JCAM] Cannot find JMX Port, setting up JCMD functions");
                                        zing_home  = line.substring(line.indexOf("/"), line.lastIndexOf("/bin/java"));
                                        jcmd = true;
                                    }

                                }

                                if (n == 2) {

                                    System.out.println(line);

                                }
                        }

                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while ((line = stderrReader.readLine()) != null) {
                            System.out.println("[JCAM " + n + "] " + line);
                        }

                        p.getOutputStream().close();
                        p.getErrorStream().close();
                        p.getInputStream().close();
                        stdout.close();
                        stderr.close();

                        p.waitFor();
                        stdoutReader.close();
                        stderrReader.close();
                        System.out.println("[JCAM " + n + "] " + p.exitValue() + "\n");

                        // Set monitoring after JVM PID is found
                        monitor = true;
                        osnet = true;
                        ospid = true;

                        printmbeans = true;
                        genmbeans = true;



                        Thread.sleep(1000);
                    } catch (Exception e) {
                        System.out.println("Command not found or incorrect user privileges");
                    }

                }
            }
            // Set monitoring after JVM PID is found
            monitor = true;
            // The flags are set again after the loop, so they hold even when every command in it
            // failed.
            osnet = true;
            ospid = true;

            printmbeans = true;
            genmbeans = true;

            System.out.println("End of Java Command Collection");
        }

        //Log Run Parameters
        System.out.println("\nTarget JVM IP " + targetJVMIP);
        // The parameter log shows the final flags, after mode words and process discovery have
        // changed them, rather than the raw property values.
        System.out.println("Target JVM port " + targetJVMPort);
        System.out.println("NativeCallsEnabled: " + oscalls);
        System.out.println("ProcessEnabled " + ospid);
        System.out.println("HostEnabled " + oshost);
        System.out.println("EnvironmentEnabled " + osenv);

        System.out.println("PrintMBeans " + printmbeans);
        System.out.println("GenerateMBeans " + genmbeans);
        System.out.println("SystemQualification " + sysqualification);
        System.out.println("Monitor " + monitor);
        System.out.println("MonitorZing " + monitorzing);
        System.out.println("MonitorJava " + monitorjava);
        System.out.println("Trend " + trend);
        System.out.println("TrendSleep " + trendSleep);
        System.out.println("TrendLocal " + trendlocal);
        System.out.println("Watch " + watch);
        System.out.println("JCMD " + jcmd + " PID " + jcmdpid);
        System.out.println("RJCMD " + rjcmd + " PID " + rjcmdpid);
        System.out.println("ESXProbe " + esxprobe + " ESXHost " + esxhost + " ESXUser " + esxuser);
        System.out.println("KVMProbe " + kvmprobe + " KVMHost " + kvmhost + " KVMUser " + kvmuser);
        System.out.println("XENProbe " + xenprobe + " XENHost " + xenhost + " XENUser " + xenuser);
        System.out.println("RMTProbe " + rmtprobe + " RMTHost " + rmthost + " RMTUser " + rmtuser);
        System.out.println("Docker " + docker);
        System.out.println("Latency " + latency + " LatencyTime " + latencytime);



        // java_home is filled by the JCMD section or by the remote lsof row and is read by the
        // remote Java section. beanmax caps how many names are added to mbeans, and it is assigned
        // only inside the JMX branch.
        String java_home = "";
        int beanmax;
        // Connect to Java Process 

        // Check if running commands locally, if so skip connecting to remote JVM
        if (jcmd || rjcmd || osagent) {
        } else // Connect to JVM and display details 
        {


            // Room for 10000 discovered names plus the arguments from args[2] on. Example: four
            // arguments give 10002 slots, while discovery and the file readers stop advancing at
            // beanmax, 10000.
            int mbeansize = 10000 + (args.length - 2); // Size of JMX bean list generated by auto discovery and files
            int mbeanused = 0; // start with an empty mbean array
            String mbeans[] = new String[mbeansize];

            // Arguments from the fourth on become the first names in mbeans, so they are probed
            // first, and they count toward beanmax too.
            if (args.length > 3) {
                // Load MBean names passed in as arguments
                for (int n = 3; n < args.length; n++) {
                    mbeans[mbeanused] = args[n];
                    mbeanused++;
                }
                System.out.println("MBean size " + mbeansize + " Used " + mbeanused);
            }
            MBeanServerConnection jmxc;

            try {


                // Both JMXUser and JMXPass must be non-empty. The credentials go in as a
                // two-string array under the standard jmx.remote.credentials key, and this branch
                // always builds the RMI URL from the target fields, even when the target is
                // Local-Client-Mode.
                if (!jmxpass.isEmpty() && !jmxuser.isEmpty()) {
                    System.out.println("Connecting using JMX user " + jmxuser + " for authentication ");

                    // Authenticated JMX
                    Map<String, Object> env = new HashMap<String, Object>();
                    String[] credentials = new String[]{jmxuser, jmxpass};
                    env.put("jmx.remote.credentials", credentials);

                    // The standard RMI connector URL form: the target's RMI registry at host:port
                    // holds the connector stub under the name jmxrmi.
                    JMXServiceURL address = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + targetJVMIP + ":" + targetJVMPort + "/jmxrmi");
                    JMXConnector connector = JMXConnectorFactory.connect(address, env);
                    jmxc = connector.getMBeanServerConnection();
                } else {
                    // Test for localhost
                    if (targetJVMIP.matches("Local-Client-Mode")) // Local JVM connect
                    {
                        // Local-Client-Mode reads this program's own platform MBean server, so
                        // every detail printed below then describes the inspecting JVM itself, not
                        // another process.
                        System.out.println("Using Local Host");
                        jmxc = ManagementFactory.getPlatformMBeanServer();
                    } else // remote JMX
                    {
                        System.out.println("Using Remote Host " + targetJVMIP + ":" + targetJVMPort);
                        JMXServiceURL address = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + targetJVMIP + ":" + targetJVMPort + "/jmxrmi");
                        // connect opens the connection at once. If the target requires credentials
                        // it throws, and the outer catch recognises that message and prints the
                        // JMXUser and JMXPass hint.
                        JMXConnector connector = JMXConnectorFactory.connect(address);
                        jmxc = connector.getMBeanServerConnection();
                    }
                }

                System.out.println("\nDomains:");
                // Domains are sorted so that the listing comes out in the same order on every run.
                String domains[] = jmxc.getDomains();
                Arrays.sort(domains);
                for (String domain : domains) {
                    System.out.println("\tDomain = " + domain);
                }

                System.out.println("\nMBeanServer default domain = " + jmxc.getDefaultDomain());

                System.out.println("\nMBean count = "
                        + jmxc.getMBeanCount());

                System.out.println("\nQuery MBeanServer MBeans:");
                // queryNames with two nulls returns every registered name, and copying them into a
                // TreeSet orders them by ObjectName's natural ordering, so both the printed
                // listing and the discovered array come out sorted.
                Set<ObjectName> names
                        = new TreeSet<ObjectName>(jmxc.queryNames(null, null));
                // Cap on names stored in mbeans. Names beyond it are still listed, but each
                // further name only prints a warning instead of being stored.
                beanmax = 10000;
                for (ObjectName name : names) {
                    System.out.println("\tObjectName = " + name);

                    // GenerateMBeans stores every listed name and TrendLocal stores only
                    // garbage-collector beans, so with both set a GC bean is stored twice.
                    if (genmbeans == true) {
                        if (mbeanused >= beanmax) {
                            System.out.println("Warning MBean count greater than 10,000 - sampling stops at limit. MBeanUsed =" + mbeanused + " BeanMax = " + beanmax);
                        } else {
                            mbeans[mbeanused] = name.toString();
                            mbeanused++;
                        }
                    }
                    if (trendlocal == true) {
                        if (mbeanused >= beanmax) {
                            System.out.println("Warning MBean count greater than 10,000 - sampling stops . MBeanUsed =" + mbeanused + " BeanMax = " + beanmax);
                        } else {
                            if (name.toString().contains("GarbageCollector")) {
                                mbeans[mbeanused] = name.toString();
                                mbeanused++;
                            }
                        }
                    }

                }

                // Connect and print runtime details 
                RuntimeMXBean remoteRuntime = ManagementFactory.newPlatformMXBeanProxy(jmxc, "java.lang:type=Runtime", RuntimeMXBean.class);

                // Each platform MXBean proxy turns its getters into attribute reads on jmxc, so
                // every call below is a separate remote request and can throw if the connection
                // drops.
                System.out.println("\nRuntime Details");
                System.out.print("\tJVM Args: " + remoteRuntime.getInputArguments());
                System.out.println("\tBootClassPath: " + (remoteRuntime.isBootClassPathSupported() ? remoteRuntime.getBootClassPath() : "<unsupported>"));
                System.out.println("\tClasspath: " + remoteRuntime.getClassPath());
                System.out.println("\tLibraryPath: " + remoteRuntime.getLibraryPath());
                System.out.println("\tName: " + remoteRuntime.getName());
                // split the PID from local jmx commands
                jvmpid = remoteRuntime.getName();
                // Runtime names are conventionally pid@hostname, so element 0 is the PID. If a
                // name has no @, element 0 is the whole name, and the digit check further down
                // then empties jvmpid.
                runtimeNameParts = jvmpid.split("@");
                jvmpid = runtimeNameParts[0];
                System.out.println("\tSpecName: " + remoteRuntime.getSpecName());
                System.out.println("\tSpecVersion: " + remoteRuntime.getSpecVersion());
                System.out.println("\tVM Name: " + remoteRuntime.getVmName());
                System.out.println("\tVM Version: " + remoteRuntime.getVmVersion());
                System.out.println("\tVM Vendor: " + remoteRuntime.getVmVendor());
                System.out.println("\tUpTime: " + remoteRuntime.getUptime());

                System.out.println("\tSystem Properties: ");
                Map<String, String> sysprop = remoteRuntime.getSystemProperties();
                // When the target has sun.java.launcher.pid, that value replaces the PID taken
                // from the runtime name; the warning prints only when the runtime name gave an
                // empty PID.
                for (String key : sysprop.keySet()) {
                    System.out.println("\t\t" + key.toString() + " = " + sysprop.get(key));
                    if (key.toString().matches("sun.java.launcher.pid")) {

                        // Change JVM pid to sun launcher pid over runtime pid
                        if (!jvmpid.matches("")) {
                        } else {
                            System.out.println("\tWARNING: runtime pid is " + jvmpid + " ");
                        }

                        jvmpid = sysprop.get(key);
                        System.out.println("\tlauncher pid is this process " + jvmpid);
                    }
                }

                // Open MXBean for operatingsystem
                OperatingSystemMXBean remoteOperatingSystem = ManagementFactory.newPlatformMXBeanProxy(jmxc, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class);


                System.out.println("\nOperating System Details");
                System.out.println("\tArcitecture: " + remoteOperatingSystem.getArch());
                System.out.println("\tName: " + remoteOperatingSystem.getName());
                System.out.println("\tVersion: " + remoteOperatingSystem.getVersion());
                // getSystemLoadAverage returns a negative value on platforms where a load average
                // is not available, so -1.0 here means not supported rather than idle.
                System.out.println("\tProcessors: " + remoteOperatingSystem.getAvailableProcessors());

                // Returns the system load average for the last minute. The system load average is the sum of the number of runnable entities queued to the available processors and the number of runnable entities running on the available processors averaged over a period of time. The way in which the load average is calculated is operating system specific but is typically a damped time-dependent average.

                System.out.println("\tSystem Load Average: " + remoteOperatingSystem.getSystemLoadAverage());

                // Open Mxbean for classloader 

                ClassLoadingMXBean classLoading = ManagementFactory.newPlatformMXBeanProxy(jmxc, "java.lang:type=ClassLoading", ClassLoadingMXBean.class);

                System.out.println("\nClassloader Details");
                // The loaded count is the current number, while Total counts every class loaded
                // since start, including those counted as Unloaded.
                System.out.println("\tClassLoader Count: " + classLoading.getLoadedClassCount());
                System.out.println("\tTotal: " + classLoading.getTotalLoadedClassCount());
                System.out.println("\tUnloaded: " + classLoading.getUnloadedClassCount());


                //Open MXBean for Threads 
                ThreadMXBean thread = ManagementFactory.newPlatformMXBeanProxy(jmxc, "java.lang:type=Threading", ThreadMXBean.class);

                System.out.println("\nThread Details");
                // Daemon threads are included in Thread Count; the trend loop subtracts them to
                // get its application thread count.
                System.out.println("\tThread Count: " + thread.getThreadCount());
                System.out.println("\tPeak Count: " + thread.getPeakThreadCount());
                System.out.println("\tDaemon Threads: " + thread.getDaemonThreadCount());

                // findDeadlockedThreads and findMonitorDeadlockedThreads return null when no
                // threads are deadlocked, so null here means none were found. With both flags
                // true, dumpAllThreads also gathers locked monitors and synchronizers, though only
                // the ID, name, state and stack frames are printed.
                if (showdeadlocks == true) {
                    System.out.println("\tDeadLocked: " + thread.findDeadlockedThreads());
                    System.out.println("\tMonitor Deadlock: " + thread.findMonitorDeadlockedThreads());

                    System.out.println("\tThreadDump: ");
                    ThreadInfo[] infos = thread.dumpAllThreads(true, true);

                    for (ThreadInfo info : infos) {
                        System.out.println("[ThreadDump] ID: " + info.getThreadId() + " Name: "
                                + info.getThreadName() + " State: " + info.getThreadState());
                        StackTraceElement[] elems = info.getStackTrace();
                        for (int i = 0; i
                                < elems.length; i++) {
                            System.out.println("[ThreadDump] " + elems[i].toString());
                        }

                    }

                }

                //Open MXBean for Memory
                MemoryMXBean memory = ManagementFactory.newPlatformMXBeanProxy(jmxc, "java.lang:type=Memory", MemoryMXBean.class);


                System.out.println("\nMemory Details");
                // Each usage value is a MemoryUsage snapshot whose text lists init, used,
                // committed and max.
                System.out.println("\tHeap Usage: " + memory.getHeapMemoryUsage());
                System.out.println("\tNonHeap Usage: " + memory.getNonHeapMemoryUsage());
                // Heap and non-heap are printed again after the collections.
                // memory.gc() collects in the target; System.gc() collects in this process.
                if (forcegc == true) {
                    // The target can ignore the explicit collection request, so the second reading
                    // may equal the first.
                    System.out.println("\nRemote GC invoked - You might need to specify -XX:-DisableExplicitGC");
                    System.out.println("\nMemory Details");
                    memory.gc();
                    System.gc();
                    System.out.println("\tHeap Usage: " + memory.getHeapMemoryUsage());
                    System.out.println("\tNonHeap Usage: " + memory.getNonHeapMemoryUsage());

                }
                // Display dynamic trend information on remote JVM using arg trend
                if (trend == true) {
                    // The trend loop below never ends on its own: Ctrl+C stops it, or an exception
                    // propagates to the outer catch and execution continues after the JMX section.
                    System.out.println("Starting Trending analysis");
                    System.out.println("date: " + new Date());
                    System.out.println("Using sleep time of " + trendSleep + " use Control + C to terminate");


                    // Probe JVM every trendSleep ms for memory allocation rate and GC responsiveness
                    long memThisMax;
                    long memLastMax;
                    long memThisUsed;
                    long memLastUsed;
                    memThisMax = 0;
                    memLastMax = 0;
                    memThisUsed = 0;
                    memLastUsed = 0;
                    int memcollection = 0;
                    long delay = 0;

                    // The target's uptime is the clock for delay. Example: readings of 10000 and
                    // then 10260 with TrendSleep 250 give a delay of 10 ms beyond the sleep, which
                    // includes remote call time and sleep overshoot.
                    long oldtime = remoteRuntime.getUptime();

                    long sample = 0;
                    long ratetotal = 0;
                    long memUsed = 0;
                    long newtime = 0;
                    int appThreads = 0;
                    long rate = 0;
                    long rateChurn = 0;
                    long rateAve = 0;

                    // The log is truncated on each start and opened with autoflush, so each
                    // println reaches the file at once, while the print before it stays buffered
                    // until the row's final println.
                    PrintWriter out = new PrintWriter(new FileWriter("talbeTiaTrend.log"), true);

                    out.println("Starting Trend on " + remoteRuntime.getVmName()
                            + " - " + remoteRuntime.getVmVersion() + new Date());

                    System.out.println("Starting Trend on " + remoteRuntime.getVmName()
                            + " - " + remoteRuntime.getVmVersion() + new Date());

                    out.println("Time,\t\tRate,\t\tChurn,\t\tAve,\t\tLoad,\t\tThreads,\t\tChange,\t\tDelay,\t\tResponse");
                    System.out.println("Time,\t\tRate,\t\tChurn,\t\tAve,\t\tLoad,\t\tThreads,\t\tChange,\t\tDelay,\t\tResponse");

                    while (true) {

                        long uptime = remoteRuntime.getUptime();
                        newtime = uptime;
                        delay = uptime - oldtime - trendSleep;
                        oldtime = newtime;

                        MemoryUsage mem = memory.getHeapMemoryUsage();

                        memThisUsed = mem.getUsed();

                        // A rise in used heap counts as allocation and a drop counts as a
                        // collection, with memcollection becoming the Change column. Example: 300
                        // MB then 350 MB gives memUsed 50 MB and Change 0; 350 MB then 120 MB
                        // gives 230 MB and Change 1. On the first pass memLastUsed is 0, so the
                        // whole used heap counts as one interval's growth.
                        if (memThisUsed >= memLastUsed) {
                            memUsed = Math.abs(memLastUsed - memThisUsed);
                            memLastUsed = memThisUsed;
                            memcollection = 0;
                        } else if (memThisUsed < memLastUsed) {
                            memUsed = memLastUsed - memThisUsed;
                            memLastUsed = memThisUsed;
                            memcollection = 1;
                        }

                        sample++;
                        //Application Threads (seperates JVM threads) 
                        appThreads = thread.getThreadCount() - thread.getDaemonThreadCount();
                        // Allocation rate in bytes per millisecond
                        rate = memUsed / trendSleep;
                        // Example: 5000000 bytes over 250 ms gives a rate of 20000. A total of
                        // 60000 over 3 samples with 4 app threads gives an average of 5000. Churn
                        // is 20000 / 5000 = 4, in integer division before the rounding. An
                        // average that has fallen to 0 gives a churn of 0.
                        ratetotal += rate;
                        rateAve = ratetotal / sample / appThreads;
                        rateChurn = rateAve == 0 ? 0 : Math.round(rate / rateAve);

                        // Load is the target's one-minute average, or -1.0 where unsupported, and
                        // Change is 1 when the heap shrank since the previous sample.
                        System.out.print(uptime + ",\t\t" + rate + ",\t\t" + rateChurn + ",\t\t" + rateAve + ",\t\t" + remoteOperatingSystem.getSystemLoadAverage() + ",\t\t" + appThreads + ",\t\t" + memcollection + ",\t\t" + delay + ",\t\t");
                        out.print(uptime + ",\t\t" + rate + ",\t\t" + rateChurn + ",\t\t" + rateAve + ",\t\t" + remoteOperatingSystem.getSystemLoadAverage() + ",\t\t" + appThreads + ",\t\t" + memcollection + ",\t\t" + delay + ",\t\t");

                        // Time a single remote call as the response time
                        long start = System.nanoTime();
                        // The response time is one round trip for a cheap attribute, converted to
                        // whole milliseconds with truncation, so calls under 1 ms show as 0.
                        remoteRuntime.getUptime();
                        long end = System.nanoTime();

                        System.out.println(TimeUnit.NANOSECONDS.toMillis(end - start));
                        out.println(TimeUnit.NANOSECONDS.toMillis(end - start));


                        // The sleep comes after the row, so each interval is TrendSleep plus the
                        // time of the remote calls, and that extra time is what the next delay
                        // value shows.
                        Thread.sleep(trendSleep);
                    }
                }

                // Display dynamic trend information on local host using arg - TrendLocal
                if (trendlocal == true) {
                    System.out.println("Starting Trending local analysis ");
                    System.out.println("date: " + new Date());
                    System.out.println("Use Control + C to terminate");

                    long sample = 0;



                    // Opening a FileWriter without append creates talbeTiaTrendLocal.log or
                    // empties it if it already exists.
                    new PrintWriter(new FileWriter("talbeTiaTrendLocal.log")).close();

                    // These are the garbage-collector names found during discovery, plus any
                    // argument names and, when GenerateMBeans is also set, every other discovered
                    // bean.
                    if (mbeanused > 0) {
                        System.out.println("Attempting to find Collection attribute details for specified GC beans:");
                        for (int n = 0; n < (mbeanused); n++) {
                        System.out.println(mbeans[n]);

                        }

                    }

                    // Headers based on mbeans, table building is later corrected to suit
                    System.out.println("Starting Trend on " + remoteRuntime.getVmName()
                            + " - " + remoteRuntime.getVmVersion() + new Date());
                    System.out.println("Using " + remoteRuntime.getVmVendor() + " ");
                    System.out.println("Time,\tCPU,\tLoad,\tMemory,\t\tGCCount,\tGCTime");

                    while (true) {

                        try {
                            System.out.print(remoteRuntime.getUptime() + ",\t");
                            // ps -o pcpu= prints the CPU percentage of the PID with an empty
                            // header, so the only output line is the number. ps runs on this host,
                            // so the column is filled only when the target's PID exists locally.
                            Process p = Runtime.getRuntime().exec("ps -p " + jvmpid + " -o pcpu=");
                            String line;

                            InputStream stdout = null;
                            stdout = p.getInputStream();

                            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                            while ((line = stdoutReader.readLine()) != null) {
                                System.out.print(line + ",\t");
                            }

                            p.getOutputStream().close();
                            p.getErrorStream().close();
                            p.getInputStream().close();
                            stdout.close();

                            p.waitFor();
                            stdoutReader.close();

                            System.out.print(remoteOperatingSystem.getSystemLoadAverage() + ",\t");

                            System.out.print(memory.getHeapMemoryUsage().getUsed() + ",\t");

                            // Only attributes whose names contain Collection are read, such as
                            // CollectionCount and CollectionTime. The label is the text after
                            // name=, and 5 is the length of name=; for example
                            // java.lang:type=GarbageCollector,name=PS Scavenge gives PS Scavenge.
                            for (int n = 0; n < (mbeanused); n++) {

                                MBeanInfo info = jmxc.getMBeanInfo(new ObjectName(mbeans[n]));
                                MBeanAttributeInfo[] attributes = info.getAttributes();
                                for (MBeanAttributeInfo attr : attributes) {
                                    if (attr.getName().contains("Collection")) {
                                        System.out.print(mbeans[n].substring(5 + mbeans[n].indexOf("name=")) + " " + attr.getName() + ",");
                                        // [Ljava.lang.String; is the JVM type name of String[], so
                                        // array attributes are cast and printed one element per
                                        // line.
                                        if (attr.getType().contains("[Ljava.lang.String")) {
                                            String[] attrValues = (String[]) jmxc.getAttribute(new ObjectName(mbeans[n]), attr.getName());
                                            for (int m = 0; m < attrValues.length; m++) {
                                                System.out.println(attrValues[m] + ",\t");
                                            }


                                        } else {

                                            System.out.print(jmxc.getAttribute(new ObjectName(mbeans[n]), attr.getName()) + ",\t");
                                        }
                                    }
                                }
                            }
                            sample++;

                            System.out.println("");


                            // Sleep between samples
                            Thread.sleep(5000);

                        } catch (Exception e) {
                            // Error capture and print for Mbean list processing
                            System.out.println("-999" + " " + new Date());

                            // A failed sample prints -999 with the date and retries at once,
                            // without the 5-second sleep; the shared counter makes main return
                            // after more than 20 failures in total.
                            exceptionCount++;
                            if (exceptionCount > 20) {
                                return;
                            }
                        }
                    }
                }



                // Watch remote JVM for attributes listed in the watch file
                if (watch == true) {
                    System.out.println("Starting Watch");
                    System.out.println("date: " + new Date());
                    System.out.println("Use Control + C to terminate");

                    long sample = 0;

                    // The watch file pairs MBean names with attributes: a plain line names an
                    // MBean, and a line starting with ! names an attribute to read from it.
                    String cfgfile = "talbeTia.watch";
                    String mbeansWatch[] = new String[mbeansize];
                    // Names loaded before the watch file have no watch attribute, so the watch
                    // columns start here.
                    final int watchStart = mbeanused;

                    int n = mbeanused + 1;
                    System.out.println("\nProcessing MBeans from file " + cfgfile + " position " + mbeanused);
                    try {
                        // Open the watch file
                        FileInputStream fstream = new FileInputStream(cfgfile);
                        // Get the object of DataInputStream
                        DataInputStream in = new DataInputStream(fstream);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String strLine;
                        //Read File Line By Line
                        while ((strLine = br.readLine()) != null) {
                            // A ! line stores its attribute at the current index and then
                            // advances, so it pairs with the name last written at that index.
                            // Example: the lines java.lang:type=Memory and then !HeapMemoryUsage
                            // put both at index k and make k+1 the next free slot. Past beanmax
                            // the index stops advancing, and later lines reuse the same slot.
                            if (strLine.startsWith("!")) {
                                // Trim leading ! and load attribute
                                mbeansWatch[mbeanused] = strLine.substring(1, strLine.length());
                                System.out.println("Adding attribute to watch [" + mbeanused + "] " + mbeansWatch[mbeanused]);
                                if (mbeanused >= beanmax) {
                                    System.out.println("Maxbean limit reached - " + mbeanused);
                                } else {
                                    mbeanused++;

                                }

                            } else {

                                // MBean name for the attribute lines that follow
                                mbeans[mbeanused] = strLine;

                                System.out.println("Adding probe for [" + mbeanused + "]" + mbeans[mbeanused]);

                            }
                        }
                        //Close the input stream
                        fstream.close();
                        in.close();
                        br.close();

                        System.out.println("Total mbeans loaded from file " + mbeanused);

                    } catch (Exception e) {
                        //Catch exception if any
                        System.err.println("Error: " + e.getMessage());
                    }



                    // Headers based on mbeans, table building is later corrected to suit
                    System.out.println("Starting Watch on " + remoteRuntime.getVmName()
                            + " - " + remoteRuntime.getVmVersion() + new Date());
                    // The header has one column per watch attribute from watchStart on. A missing
                    // or unreadable watch file only prints an error above, leaving no columns, and
                    // the loop then prints just the sample number and uptime.
                    System.out.print("Sample, Time");
                    for (n = watchStart; n < (mbeanused); n++) {

                        System.out.print(", " + mbeansWatch[n]);

                    }
                    System.out.println("");

                    while (true) {
                        try {
                            System.out.print(sample + ", " + remoteRuntime.getUptime());
                            for (n = watchStart; n < (mbeanused); n++) {

                                // MBeanInfo is fetched on every sample, and every attribute whose
                                // name contains the watch text is printed, so a short text such as
                                // Count can fill several columns under one header.
                                MBeanInfo info = jmxc.getMBeanInfo(new ObjectName(mbeans[n]));
                                MBeanAttributeInfo[] attributes = info.getAttributes();


                                for (MBeanAttributeInfo attr : attributes) {
                                    if (attr.getName().contains(mbeansWatch[n])) {
                                        // Build table
                                        System.out.print("," + jmxc.getAttribute(new ObjectName(mbeans[n]), attr.getName()));
                                    }

                                }

                            }
                            sample++;

                            // Wait 5 seconds for next sample
                            System.out.println("");
                            Thread.sleep(5000);

                        } catch (Exception e) {
                            // Error capture and print for Mbean list processing
                            System.err.println("Error: " + e.getMessage());
                            // Same failure handling as the trend-local loop, sharing its counter.
                            System.out.println("-999" + " " + new Date());

                            exceptionCount++;
                            if (exceptionCount > 20) {
                                return;
                            }
                        }
                    }
                }

                // The cfg names are appended after the argument and discovered names, so they are
                // probed last. Lines starting with # are skipped, while blank lines are stored as
                // names like any other line.
                if (printmbeans == true) {

                    String cfgfile = "talbeTia.cfg";
                    int n;
                    n = mbeanused + 1;

                    System.out.println("\nProcessing MBeans from file " + cfgfile + " position " + mbeanused);
                    try {
                        // Open the MBean configuration file
                        FileInputStream fstream = new FileInputStream(cfgfile);
                        // Get the object of DataInputStream
                        DataInputStream in = new DataInputStream(fstream);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String strLine;
                        //Read File Line By Line
                        while ((strLine = br.readLine()) != null) {
                            // skip comment

                            if (strLine.startsWith("#")) {
                            } else {

                                mbeans[mbeanused] = strLine;
                                System.out.println("Adding probe for " + mbeans[mbeanused]);
                                // At the cap the index stops advancing, so each further line is
                                // written to the slot just past the counted range and is not
                                // probed.
                                if (mbeanused >= beanmax) {
                                    System.out.println("Maxbean limit reached - " + mbeanused);
                                } else {
                                    mbeanused++;
                                }

                            }
                        }
                        //Close the input stream
                        fstream.close();
                        in.close();
                        br.close();

                        System.out.println("Total mbeans loaded from file " + mbeanused);

                    } catch (Exception e) {
                        //Catch exception if any
                        System.err.println("Error: " + e.getMessage());
                    }

                }

                // Probe each MBean separately so one failure does not stop the rest
                System.out.println("Found " + mbeanused + " MBeans to probe");
                for (int counter = 0; counter < (mbeanused); counter++) {
                    try {
                        // Create mbean object from probe array
                        System.out.println("\nAttempting Probe [CFG " + counter + "] " + mbeans[counter]);
                        // MBeanInfo lists each attribute's name with its declared type name, and
                        // the type picks how the value is read. Any failure for an entry, whether
                        // a malformed name, a missing bean or an unreadable attribute, lands in
                        // the catch below with the same message, and the loop moves on to the next
                        // entry.
                        MBeanInfo info = jmxc.getMBeanInfo(new ObjectName(mbeans[counter]));
                        MBeanAttributeInfo[] attributes = info.getAttributes();
                        for (MBeanAttributeInfo attr : attributes) {
                            // Composite values are shown as key = value pairs. values() iterates
                            // in ascending item-name order and the CompositeType's key set
                            // iterates in the same order, so row i of column 0 holds the value for
                            // the key in row i of column 1. Example: a MemoryUsage attribute
                            // prints committed, init, max and used, in that order.
                            if (attr.getType().equalsIgnoreCase("javax.management.openmbean.CompositeData")) {
                                CompositeData compositeData = (CompositeData) jmxc.getAttribute(new ObjectName(mbeans[counter]), attr.getName());
                                int i = 0, j = 0;
                                String value[][] = new String[100][100];
                                for (Object tmp : compositeData.values()) {
                                    // j is 0 here, so split uses its default limit and text[0] is
                                    // the value up to its first comma.
                                    String text[] = tmp.toString().split(",", j);
                                    value[i][j] = text[0];
                                    i++;
                                }
                                CompositeType compositeType = compositeData.getCompositeType();
                                i = 0;
                                // j becomes 1, so the keys fill column 1 beside the values in
                                // column 0.
                                j++;
                                for (Iterator it = compositeType.keySet().iterator(); it.hasNext();) {
                                    String key = (String) it.next();
                                    value[i][j] = key;
                                    i++;
                                }
                                for (int k = 0; k < i; k++) {
                                    System.out.println("\t" + value[k][1] + " = " + value[k][0]);
                                }
                            } else {
                                System.out.print("\tName: " + attr.getName());
                                // String-array attributes are cast and printed one element per
                                // line, after the attribute name.
                                if (attr.getType().contains("[Ljava.lang.String")) {
                                    String[] attrValues = (String[]) jmxc.getAttribute(new ObjectName(mbeans[counter]), attr.getName());
                                    for (int m = 0; m < attrValues.length; m++) {
                                        System.out.println("\t" + attrValues[m]);
                                    }


                                } else {
                                    System.out.println(" Value: " + jmxc.getAttribute(new ObjectName(mbeans[counter]), attr.getName()));

                                }
                            }
                        }
                        // queryMBeans with an exact name returns a set holding that one instance,
                        // so the trailer shows the bean's class and name.
                        System.out.println("\nEnd of Probe" + jmxc.queryMBeans(new ObjectName(mbeans[counter]), null));


                    } catch (Exception e) {
                        // Error capture and print for Mbean list processing
                        System.out.println("Invalid mbean name at entry " + counter);
                    }

                }

                System.out.println("\nRemote JMX connection closed.");
                } catch (Exception e) {
                // Any exception from the JMX session lands here, including one propagated out of
                // the trend loop. A credentials failure prints a hint, waits 10 seconds and ends
                // main; any other failure prints the stack trace and, unless the shared counter
                // passes 20, falls through to the command sections below.
                System.out.println("Exception " + e.getMessage());
                if (e.getMessage().matches(".*Credentials required.*")) {
                    System.out.println("***********************************************************");
                    System.out.println("Add the parameter -DJMXUser and -DJMXPass to the script.");
                    System.out.println("***********************************************************");
                    Thread.sleep(10000);
                    return;

                } else {
                    e.getStackTrace();
                    e.printStackTrace();
                    exceptionCount++;
                    if (exceptionCount > 20) {
                        return;
                    }
                }
            }
        }// End of else remote jmx connect

        // Without a PID from the runtime name, the JCMD PIDs fill in. RJCMDPid is checked last, so
        // it wins when both are positive; for example JCMDPid 1234 with RJCMDPid 0 gives 1234.
        if (jvmpid.matches("")) {

            // No JVM PID, check to see if we sent in via JVM command
            if (jcmdpid > 0) {
                jvmpid = jcmdpid.toString();
            }
            // No JMX, is remote being used?
            if (rjcmdpid > 0) {
                jvmpid = rjcmdpid.toString();
            }

        }

        // Only a numeric PID is placed into the shell commands below
        if (!jvmpid.matches("\\d*")) {
            // \\d* also matches an empty string, so an empty PID stays empty, while anything
            // containing a non-digit, such as a leftover host part, is cleared.
            jvmpid = "";
        }


        // JCMD to the target JVM    
        if (jcmd == true) {
            // Test for local JAVA_HOME set is used to point to the correct command
            System.out.println("Running local java commands against PID " + jvmpid + "\n");

            // The JDK directory is taken first from a zing_home found by discovery or given by
            // JDKCheck, then from JAVA_HOME, then from this program's own java.home; a null from
            // getenv is printed as null before that last fallback.
            if (zing_home.matches("")) {
                System.out.println("This option requires the environment variable JAVA_HOME is set");
                java_home = System.getenv("JAVA_HOME");
                System.out.println("Environment variable " + java_home);
                if (java_home == null) {
                    System.out.println("Using AzulInspectors JDK");
                    java_home = System.getProperty("java.home");
                }
                System.out.println("Located " + java_home);
            } else {
                System.out.println("Using " + zing_home + " as JAVA_HOME");
                java_home = zing_home;
            }
            // Detect and remove the bin and jre references
            if (java_home.endsWith("/jre")) {
                System.out.println("Repointing " + java_home);
                java_home = java_home.substring(0, java_home.length() - 4);
            }
            // The suffix checks run once each, in order, cutting by the suffix length: 4 for /jre
            // and /bin, 9 for /bin/java and 10 for the numbered launchers. Example:
            // /usr/lib/jvm/bin becomes /usr/lib/jvm, and /opt/jdk/jre becomes /opt/jdk, so the
            // rows below resolve to /bin/jstat under the JDK root.
            if (java_home.endsWith("/bin")) {
                System.out.println("Repointing " + java_home);
                java_home = java_home.substring(0, java_home.length() - 4);
            }
            if (java_home.endsWith("/bin/java")) {
                System.out.println("Repointing " + java_home);
                java_home = java_home.substring(0, java_home.length() - 9);
            }
            if (java_home.endsWith("/bin/java6")) {
                System.out.println("Repointing " + java_home);
                java_home = java_home.substring(0, java_home.length() - 10);
            }
            if (java_home.endsWith("/bin/java7")) {
                System.out.println("Repointing " + java_home);
                java_home = java_home.substring(0, java_home.length() - 10);
            }
            if (java_home.endsWith("/bin/java8")) {
                System.out.println("Repointing " + java_home);
                java_home = java_home.substring(0, java_home.length() - 10);
            }

            // java_home helps point to the correct version of the command to run
            System.out.println("JAVA_HOME is " + java_home);

            // jstat and jinfo commands to run against the PID
            String pcmd[][];
            // Every row starts with the empty run marker, so all of them run, each with the PID as
            // its last argument. Because stderr is also read, a tool's error for an option it does
            // not support is printed under the same tag as normal output.
            pcmd = new String[][]{
                {"", java_home + "/bin/jstat -class " + jvmpid},
                {"", java_home + "/bin/jstat -compiler " + jvmpid},
                {"", java_home + "/bin/jstat -gc " + jvmpid},
                {"", java_home + "/bin/jstat -gccapacity " + jvmpid},
                {"", java_home + "/bin/jstat -gccause " + jvmpid},
                {"", java_home + "/bin/jstat -gcnew " + jvmpid},
                {"", java_home + "/bin/jstat -gcnewcapacity " + jvmpid},
                {"", java_home + "/bin/jstat -gcold " + jvmpid},
                {"", java_home + "/bin/jstat -gcoldcapacity " + jvmpid},
                {"", java_home + "/bin/jstat -gcpermcapacity " + jvmpid},
                {"", java_home + "/bin/jstat -gcutil " + jvmpid},
                {"", java_home + "/bin/jinfo " + jvmpid},
                {"", java_home + "/bin/jstat -gpgc " + jvmpid}
            };

            System.out.println("Invoking Java Calls for process " + jvmpid);
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling java System Command - [JCMD " + n + "] " + pcmd[n][1]);

                    try {
                        // Output is printed from stdout first and then stderr, so the two are not
                        // interleaved; each row's exit status follows, and then a one-second
                        // pause.
                        Process p = Runtime.getRuntime().exec(pcmd[n][1]);
                        String line;

                        InputStream stdout = null;
                        InputStream stderr = null;

                        stdout = p.getInputStream();
                        stderr = p.getErrorStream();

                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        while ((line = stdoutReader.readLine()) != null) {
                            System.out.println("[JCMD " + n + "] " + line);

                        }

                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while ((line = stderrReader.readLine()) != null) {
                            System.out.println("[JCMD " + n + "] " + line);
                        }

                        p.getOutputStream().close();
                        p.getErrorStream().close();
                        p.getInputStream().close();
                        stdout.close();
                        stderr.close();

                        p.waitFor();
                        stdoutReader.close();
                        stderrReader.close();
                        System.out.println("[JCMD " + n + "] " + p.exitValue() + "\n");
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        System.out.println("Command not found or incorrect user privileges");

                    }
                }


            }

            System.out.println("End of Java Command Collection");



        }

        // Local OS command collection
        if (rmtprobe == false && ((oscalls == true || osnet == true || osenv == true || ospid == true || oshost == true || osagent == true))) {

            // The local table is skipped whenever RMTProbe is set, because the remote section runs
            // its own copy of these commands over SSH; otherwise any one of the six categories
            // enables it.
            System.out.println("Building Operating System Commands");
            // Each entry: categories, command, distribution pattern


            String pcmd[][];
            // Columns are category words, the bash command, and a distribution regex or "". Row
            // indexes are what Filter selects, so inserting a row renumbers every later one. The
            // "find /boot" row writes talbetia.tmp for the xargs row right after it, so those
            // two must stay in that order. Rows with an empty category are already marked to run.
            pcmd = new String[][]{
                        // os details
                        {"osnet osagent", "hostname", ""},
                        {"osenv osagent", "uname -a", ""},
                        {"osenv", "cat /etc/system-release", ""},
                        {"osenv", "cat /etc/redhat-release", ".*el5.*|.*el6.*|.*el7.*"},
                        {"osenv osagent", "sysctl -A", ""},
                        {"ospid", "lsof -p" + jvmpid, ""},
                        {"ospid", "cat /proc/" + jvmpid + "/net/dev", ""},
                        {"ospid", "cat /proc/" + jvmpid + "/net/arp", ""},
                        {"ospid", "cat /proc/" + jvmpid + "/net/sockstat", ""},
                        {"ospid", "cat /proc/" + jvmpid + "/net/tcp", ""},
                        {"ospid", "cat /proc/" + jvmpid + "/limits", ""},
                        {"oshost", "cat /proc/cpuinfo", ""},
                        {"oshost osagent", "cat /proc/meminfo", ""},
                        {"oshost osagent", "zing-ps --acct2", ""},
                        {"oshost", "dmidecode", ""},
                        {"ospid", "ps -fp " + jvmpid + " -LP", ""},
                        {"ospid", "ps -p " + jvmpid + " -o pcpu,pmem,rss,size,vsz,minflt,majflt,psr", ""},
                        {"", "ps -a -o pcpu,pmem,rss,size,vsz,args --sort=-pcpu", ""},
                        {"osnet", "netstat -ntap", ""},
                        {"osenv", "cat /etc/SuSE-release && cat /etc/os-release", "default"},
                        {"osenv", "ec2-describe-instances", "-ec2 "},
                        {"osenv", "ec2-describe-images", "-ec2 "},
                        {"osenv", "ec2-describe-availability-zones", "-ec2 "},
                        {"ospid osagent", "cat /proc/swaps", ""},
                        {"ospid osagent", "vmstat 5 5", ""},
                        {"osenv", "lsmod", ""},
                        {"osenv", "ulimit -a", ""},
                        {"osenv", "dmesg", ""},
                        {"osenv", "mcelog", ""},
                        {"osenv", "numactl --hardware", ""},
                        {"osenv", "cat /proc/interrupts", ""},
                        {"osenv", "chkconfig --list", ""},
                        {"ospid", "numastat", ""},
                        {"osenv", "rpm -qa", ""},
                        {"osenv", "df -k", ""},
                        {"ospid", "mpstat -P ALL 1 1", ""},
                        {"osenv", "lsb_release -a", ""},
                        {"oshost", "cat /proc/acpi/processor/CPU0/info", ""},
                        {"ospid", "cat /proc/" + jvmpid + "/sched", ""},
                        {"ospid", "cat /proc/sched_debug", ""},
                        {"oshost", "cat /proc/sched", ""},
                        {"osenv", "tuned-adm active", ""},
                        {"osenv", "uptime", ""},
                        {"osenv", "cat /etc/inittab", ""},
                        {"osenv osagent", "cat /sys/kernel/mm/transparent_hugepage/enabled", ""},
                        {"osenv osagent", "cat /boot/grub/menu.lst", ".*el5.*|.*el6.*|.*default.*"},
                        {"osenv", "dpkg -l", ""},
                        {"ospid osagent", "numastat -p " + jvmpid, ""},
                        {"osenv", "ifconfig", ""},
                        {"ospid", "pidstat -p " + jvmpid + " -dhurwIt", ""},
                        {"osenv osagent", "cat /sys/kernel/mm/redhat_transparent_hugepage/enabled", ""},
                        {"osenv", "cat /proc/buddyinfo", ""},
                        {"ospid", "cat /proc/zoneinfo", ""},
                        {"osenv", "free -lm", ""},
                        {"osenv osagent", "lscpu", ""},
                        {"osenv", "find /boot -iname config-* -print -fprint talbetia.tmp", ""},
                        {"osenv", "xargs -r -a talbetia.tmp egrep -e 'INTEL_IDLE|CONFIG_KPROBES'", ""},
                        {"osenv", "cat /proc/vmstat", ""},
                        {"osenv osagent", "cat /sys/kernel/mm/redhat_transparent_hugepage/defrag", ""},
                        {"osenv osagent", "cat /sys/kernel/mm/transparent_hugepage/defrag", ""},
                        {"osenv", "cat /etc/modprobe.d/onload.conf", ""},
                        {"osenv", "cat /etc/modprobe.d/mlx4_en", ""},
                        {"", "ps -a -o pcpu,pmem,rss,size,vsz,args --sort=-rss", ""},
                        {"", "cat /proc/stat", ""},
                        {"osenv", "whoami", ""},
                        {"osenv", "cat /sys/devices/system/clocksource/clocksource0/available_clocksource", ""},
                        {"osenv", "zing-ps -s", ""},
                        {"osenv", "cat /etc/zing/license", ""},
                        {"osenv", "cat /etc/zing/pmem.conf", ""},
                        {"osenv", "tail -v /etc/zing/pmem.conf.[0-99]", ""},
                        {"osenv", "cat /etc/debian_version", "debian"},
                        {"osenv", "zing-licensed --display_system_info", " "},
                // Grub commands for BIOS and other settings
                        {"osenv osagent", "cat /etc/default/grub", ".*el7.*"},
                        {"osenv", "zing-ps -V", ""},

                    };
            
                    // Set flags for expected analysis commands
            int m;
            // A row runs when any enabled category word appears in any of its three columns, and
            // marking sets the first column to the empty run marker. Example: with only
            // ProcessEnabled, the row {ospid osagent, cat /proc/swaps} is marked, while {osenv,
            // lsmod} keeps its category and is skipped.
            for (int n = 0; n < pcmd.length; n++) {
                for (m = 0; m < 3; m++) {

                    if (osnet == true) {
                        if (pcmd[n][m].contains("osnet")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (ospid == true) {
                        if (pcmd[n][m].contains("ospid")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (oshost == true) {
                        if (pcmd[n][m].contains("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (osenv == true) {
                        if (pcmd[n][m].contains("osenv")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (oscalls == true) {
                        if (pcmd[n][m].contains("oscalls")) {
                            pcmd[n][0] = "";
                        }
                    }

                    if (osagent == true) {
                        if (pcmd[n][m].contains("osagent")) {
                            pcmd[n][0] = "";
                        }
                    }
                }
                // The distribution and Filter checks run after the category marking for the same
                // row, so their Dont_Run overrides a mark, and they never add a row. With Distro
                // el7 the pattern .*el5.*|.*el6.*|.*el7.* fully matches and the row stays; with
                // Distro ubuntu it is dropped. Rows with an empty pattern ignore Distro.
                if (distro != null) {
                    System.out.println("Context check");
                    if (pcmd[n][0].matches("") && !pcmd[n][2].matches("")) 
                    {
                        System.out.println("Check command " + n +" "+ pcmd[n][2] + " distro " + distro );
                        if (distro.matches(pcmd[n][2])) 
                        {
                        } else
                        {
                            pcmd[n][0] = "Dont_Run";
                            System.out.println("Check N"+n+" M"+m+" match "+pcmd[n][0]);
                        }
                    }
                }
                // Filter keeps only rows whose index appears in brackets. Example: Filter [1][12]
                // keeps uname -a and cat /proc/meminfo, if their categories marked them, while
                // [12] alone does not keep row 1, because the closing bracket must follow the
                // digits.
                if (!filter.isEmpty()){
                    if(filter.contains("["+Integer.toString(n)+"]" )){}else
                    {
                        pcmd[n][0] = "Dont_Run";
                    }
                }
            }





            System.out.println("Invoking Operating System Calls for process " + jvmpid);
            if (!filter.isEmpty()){
                System.out.println("Using filter "+filter);
            
            }
            // Only rows whose first column is the empty marker run; rows holding Dont_Run or a
            // leftover category word are both skipped.
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling Operating System Command - [" + n + "] " + pcmd[n][1]);

                    try {
                        // bash -c lets rows use pipes, && and globbing, and redirectErrorStream
                        // merges stderr into stdout so that a single reader drains both.
                        ProcessBuilder p = new ProcessBuilder("bash", "-c", pcmd[n][1]);
                        p.redirectErrorStream(true);
                        Process shell = p.start();

                        InputStream is = shell.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader stdoutReader = new BufferedReader(isr);

                        String line;

                        while ((line = stdoutReader.readLine()) != null) {
                            System.out.println("[" + n + "] " + line);

                        }
                        is.close();
                        isr.close();

                        // waitFor returns the exit status, which is printed after the output; a
                        // missing tool shows up as bash's own message and a non-zero status rather
                        // than as an exception.
                        int waitFor = shell.waitFor();
                        stdoutReader.close();


                        System.out.println("[" + n + "] " + waitFor + "\n");
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        System.out.println("Command not found or incorrect user privileges\n");

                    }
                }
            }





        }// end of environment validation

        // Build Docker probes
        if (docker == true) {
            // The container rows all start marked and run in order, sharing talbetia.tmp: the ID
            // listing writes it for the two xargs rows after it, and each find row then overwrites
            // it with a file list for the tail row that follows.
            System.out.println("Building Docker Commands");
            // process list of commands to find 


            String pcmd[][];
            pcmd = new String[][]{
                {"", "docker info"},
                {"", "docker images"},
                {"", "docker ps"},
                {"", "docker ps -q"},
                {"", "xargs -r -a talbetia.tmp docker inspect"},
                {"", "xargs -r -a talbetia.tmp docker top"},
                {"", "find /cgroup/memory/docker -fprint talbetia.tmp"},
                {"", "xargs -r -a talbetia.tmp tail -v 2>/dev/null "},
                {"", "find /cgroup/cpu/docker -fprint talbetia.tmp"},
                {"", "xargs -r -a talbetia.tmp tail -v 2>/dev/null"},
                {"", "find /cgroup/cpuacct/docker -fprint talbetia.tmp"},
                {"", "xargs -r -a talbetia.tmp tail -v 2>/dev/null"}};

            int n = 0;
            System.out.println("Invoking Docker commands ");
            for (n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling Docker Command - [DOCKER " + n + "] " + pcmd[n][1]);

                    try {
                        // Through sh, so the rows' 2>/dev/null redirections take effect.
                        Process p = Runtime.getRuntime().exec(new String[]{"sh", "-c", pcmd[n][1]});
                        String line;

                        InputStream stdout = null;
                        InputStream stderr = null;

                        stdout = p.getInputStream();
                        stderr = p.getErrorStream();

                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        // Container IDs from "docker ps -q" are saved for the xargs commands
                        if (n == 3) {
                            printWriter = new PrintWriter("talbetia.tmp");
                        }
                        while ((line = stdoutReader.readLine()) != null) {
                            System.out.println("[DOCKER " + n + "] " + line);
                            if (n == 3) {
                                printWriter.println(line);
                            }
                        }

                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while ((line = stderrReader.readLine()) != null) {
                            System.out.println("[DOCKER " + n + "] " + line);
                        }

                        // The file is closed only after stderr has been drained, so all IDs are
                        // written before the xargs rows read it.
                        if (n == 3) {
                            printWriter.close();
                        }

                        p.getOutputStream().close();
                        p.getErrorStream().close();
                        p.getInputStream().close();
                        stdout.close();
                        stderr.close();

                        p.waitFor();
                        stdoutReader.close();
                        stderrReader.close();
                        System.out.println("[DOCKER " + n + "] " + p.exitValue() + "\n");
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        System.out.println("[DOCKER " + n + "] Command not found or incorrect user privileges\n");
                    }

                }
            }




        }


        // Build ESX probes
        if (esxprobe == true) {
            // Each row's first column is a category that must equal a flag's word exactly, as
            // matches is used here. HostEnabled marks oshost rows, EnvironmentEnabled marks osenv
            // rows, and Monitor also marks oshost rows; unmarked rows keep their category and are
            // skipped.
            System.out.println("Building ESX Probes");
            System.out.println("Command categories HostEnabled: " + oshost + " EnvironmentEnabled: " + osenv + " Monitor: " + monitor);
            // process list of commands to find 


            String pcmd[][];
            pcmd = new String[][]{
                        {"osenv", "cat /etc/issue"},
                        {"osenv", "cat /proc/cpuinfo"},
                        {"osenv", "cat /proc/meminfo"},
                        {"osenv", "sysctl -A"},
                        {"osenv", "find ./vmfs/volumes -iname *.vmxf -print -exec cat {} ';'"},
                        {"osenv", "find ./vmfs/volumes -iname *.vmx -print -exec cat {} ';'"},
                        {"osenv", "esxcfg-nic -l"},
                        {"osenv", "esxcfg-vswitch -l"},
                        {"osenv", "esxcfg-vswif -l"},
                        {"osenv", "esxcfg-info"},
                        {"osenv", "vmkvsitools vmware -v -l"},
                        {"oshost", "esxtop -b -d 2 -n 10 -a -l"},
                        {"oshost", "vmksystemswap --stats"},
                        {"oshost", "vmksystemswap --state"},
                        {"oshost", "esxcfg-info -r"},
                        {"oshost", "cat /proc/stat"}

                    };

            // Determine Flag commands for analysis
            for (int n = 0; n < pcmd.length; n++) {
                for (int m = 0; m < 2; m++) {
                    if (oshost == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (osenv == true) {
                        if (pcmd[n][m].matches("osenv")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (monitor == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }

                }
            }

            System.out.println("Invoking ESX Calls  " + pcmd.length);
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling ESX System Command - [ESX " + n + "] " + pcmd[n][1]);
                    try {
                        // Each row opens its own SSH connection with password authentication, runs
                        // one command in one session and then closes both, so the host is logged
                        // into once per row.
                        Connection conn = new Connection(esxhost);
                        conn.connect();
                        boolean isAuthenticated = conn.authenticateWithPassword(esxuser, esxpass);
                        if (isAuthenticated == false) {
                            throw new IOException("Authentication failed.");
                        }


                        Session sess = conn.openSession();
                        sess.execCommand(pcmd[n][1]);
                        // StreamGobbler consumes each remote stream on its own thread, so reading
                        // stdout to the end before stderr does not stall the remote command when
                        // it writes a lot to stderr.
                        InputStream stdout = new StreamGobbler(sess.getStdout());
                        InputStream stderr = new StreamGobbler(sess.getStderr());
                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while (true) {
                            String line = stdoutReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[ESX " + n + "]" + line);
                        }

                        while (true) {
                            String line = stderrReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[ESX " + n + "]" + line);
                        }


                        sess.close();
                        stdout.close();
                        stderr.close();
                        stdoutReader.close();
                        stderrReader.close();

                        conn.close();


                        System.out.println("[ESX " + n + "]" + "\n");

                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                        // Any IOException, whether a refused connection or the authentication
                        // failure thrown above, prints the trace and exits with status 2, so later
                        // rows and sections do not run.
                        System.exit(2);
                    }
                }

            }

        }

        // Build Remote probes
        if (rmtprobe == true) {
            // Unlike the local table there is no distribution column, and only HostEnabled,
            // EnvironmentEnabled and Monitor mark rows; NetworkEnabled and ProcessEnabled are not
            // consulted, and Monitor marks ospid rows here. The four rows with an empty category
            // run unless Filter drops them.
            System.out.println("Building Remote Probes");
            System.out.println("Command categories HostEnabled: " + oshost + " EnvironmentEnabled: " + osenv + " Monitor: " + monitor);
            // process list of commands to find 

            String pcmd[][];
            pcmd = new String[][]{
                        {"osnet", "hostname -va"},
                        {"osenv", "uname -a"},
                        {"osenv", "cat /etc/system-release"},
                        {"osenv", "cat /etc/redhat-release"},
                        {"osenv", "sysctl -A"},
                        {"", "lsof -p" + jvmpid},
                        {"ospid", "cat /proc/" + jvmpid + "/net/dev"},
                        {"ospid", "cat /proc/" + jvmpid + "/net/arp"},
                        {"ospid", "cat /proc/" + jvmpid + "/net/sockstat"},
                        {"ospid", "cat /proc/" + jvmpid + "/net/tcp"},
                        {"ospid", "cat /proc/" + jvmpid + "/limits"},
                        {"oshost", "cat /proc/cpuinfo"},
                        {"oshost", "cat /proc/meminfo"},
                        {"oshost", "zing-ps --acct2"},
                        {"oshost", "dmidecode"},
                        {"ospid", "ps -fp " + jvmpid + " -LP"},
                        {"ospid", "ps -p " + jvmpid + " -o pcpu,pmem,rss,size,vsz,minflt,majflt,psr"},
                        {"", "ps -a -o pcpu,pmem,rss,size,vsz,args --sort=-pcpu"},
                        {"osnet", "netstat -ntap"},
                        {"osenv", "cat /etc/SuSE-release && cat /etc/os-release"},
                        {"osenv", "ec2-describe-instances"},
                        {"osenv", "ec2-describe-images"},
                        {"osenv", "ec2-describe-availability-zones"},
                        {"ospid", "cat /proc/swaps"},
                        {"ospid", "vmstat 5 5"},
                        {"osenv", "lsmod"},
                        {"osenv", "ulimit -a"},
                        {"osenv", "dmesg"},
                        {"osenv", "mcelog"},
                        {"osenv", "numactl --hardware"},
                        {"osenv", "cat /proc/interrupts"},
                        {"osenv", "chkconfig --list"},
                        {"osenv", "numastat"},
                        {"osenv", "rpm -qa"},
                        {"osenv", "df -k"},
                        {"ospid", "mpstat -P ALL 1 1"},
                        {"osenv", "lsb_release -a"},
                        {"oshost", "cat /proc/acpi/processor/CPU0/info"},
                        {"ospid", "cat /proc/" + jvmpid + "/sched"},
                        {"ospid", "cat /proc/sched_debug"},
                        {"oshost", "cat /proc/sched"},
                        {"osenv", "tuned-adm active"},
                        {"osenv", "uptime"},
                        {"osenv", "cat /etc/inittab"},
                        {"osenv", "cat /sys/kernel/mm/transparent_hugepage/enabled"},
                        {"osenv", "cat /boot/grub/menu.lst"},
                        {"osenv", "dpkg -l"},
                        {"ospid", "numastat -p " + jvmpid},
                        {"osenv", "ifconfig"},
                        {"ospid", "pidstat -p " + jvmpid + " -dhurwIt"},
                        {"osenv", "cat /sys/kernel/mm/redhat_transparent_hugepage/enabled"},
                        {"osenv", "cat /proc/buddyinfo"},
                        {"ospid", "cat /proc/zoneinfo"},
                        {"osenv", "free -lm"},
                        {"osenv", "lscpu"},
                        {"osenv", "find /boot -iname config-* -print -fprint talbetia.tmp"},
                        {"osenv", "xargs -r -a talbetia.tmp egrep -e 'INTEL_IDLE|CONFIG_KPROBES'"},
                        {"osenv", "cat /proc/vmstat"},
                        {"osenv", "cat /sys/kernel/mm/redhat_transparent_hugepage/defrag"},
                        {"osenv", "cat /sys/kernel/mm/transparent_hugepage/defrag"},
                        {"osenv", "cat /etc/modprobe.d/onload.conf"},
                        {"osenv", "cat /etc/modprobe.d/mlx4_en"},
                        {"", "ps -a -o pcpu,pmem,rss,size,vsz,args --sort=-rss"},
                        {"", "cat /proc/stat"},
                        {"osenv", "whoami"},
                        {"osenv", "cat /sys/devices/system/clocksource/clocksource0/available_clocksource"},
                        {"osenv", "zing-ps -s"},
                        {"osenv", "cat /etc/zing/license"},
                        {"osenv", "cat /etc/zing/pmem.conf"},
                        {"osenv", "tail -v /etc/zing/pmem.conf.[0-99]"},
                        {"osenv", "cat /etc/debian_version"},
                        {"osenv", "zing-licensed --display_system_info"},
                        {"osenv", "zing-ps -V", ""}

                    };

            // Determine Flag commands for analysis
            for (int n = 0; n < pcmd.length; n++) {
                for (int m = 0; m < 2; m++) {

                    if (oshost == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (osenv == true) {
                        if (pcmd[n][m].matches("osenv")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (monitor == true) {
                        if (pcmd[n][m].matches("ospid")) {
                            pcmd[n][0] = "";
                        }
                    }

                }
            // Filter works here as in the local table, keeping only rows whose bracketed index
            // appears in it.
            if (!filter.isEmpty()){
                if(filter.contains("["+Integer.toString(n)+"]" )){}else
                {
                    pcmd[n][0] = "Dont_Run";
                }
            }

            }
            System.out.println("Invoking Remote Calls  " + pcmd.length);
            if (!filter.isEmpty()){
            System.out.println("Using filter "+filter);
            }
            for (int n = 0; n < pcmd.length; n++) {

                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling Remote System Command - [RMT " + n + "] " + pcmd[n][1]);
                    try {
                        Connection conn = new Connection(rmthost);
                        conn.connect();
                        boolean isAuthenticated = conn.authenticateWithPassword(rmtuser, rmtpass);
                        if (isAuthenticated == false) {
                            throw new IOException("Authentication failed.");
                        }

                        Session sess = conn.openSession();
                        sess.execCommand(pcmd[n][1]);
                        InputStream stdout = new StreamGobbler(sess.getStdout());
                        InputStream stderr = new StreamGobbler(sess.getStderr());
                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while (true) {
                            String line = stdoutReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[RMT " + n + "]" + line);

                            // The lsof output of the remote java process gives the directory for the remote java commands
                            if (n == 5) {
                                // lsof lists the running executable as its txt entry, and the
                                // directory is cut from the first / to the last /. Example: a path
                                // ending in /usr/java/bin/java gives /usr/java/bin, which the
                                // remote Java section uses with /jstat and /jinfo appended.
                                if (line.contains("txt    REG")) {

                                    java_home = line.substring(line.indexOf("/"), line.lastIndexOf("/"));

                                }


                            }



                        }

                        while (true) {
                            String line = stderrReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[RMT " + n + "]" + line);

                        }


                        sess.close();
                        stdout.close();
                        stderr.close();
                        stdoutReader.close();
                        stderrReader.close();

                        conn.close();


                        System.out.println("[RMT " + n + "]" + "\n");

                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                        // As in the other SSH sections, any IOException prints the trace and exits
                        // with status 2.
                        System.exit(2);
                    }
                }

            }

        }

        // Remote Java commands 
        if (rjcmd == true) {
            System.out.println("Building Remote Java Probes");
            // Test for local JAVA_HOME set is used to point to the correct command
            System.out.println("Running remote java commands against PID " + jvmpid + "\n");

            // java_home keeps its starting empty value unless the remote lsof row set it. The
            // fallback reads the local JAVA_HOME, which must then name the remote bin directory,
            // since the rows append /jstat and /jinfo directly.
            if (java_home == "") {
                System.out.println("This option requires the environment variable JAVA_HOME is set to bin.");
                java_home = System.getenv("JAVA_HOME");
            } else {
                System.out.println("JAVA_HOME set from remote process listing");
            }
            // java_home helps point to the correct version of the command to run
            System.out.println("JAVA_HOME is " + java_home);

            // jstat and jinfo commands to run against the PID
            String pcmd[][];
            pcmd = new String[][]{
                {"", java_home + "/jstat -class " + jvmpid},
                {"", java_home + "/jstat -compiler " + jvmpid},
                {"", java_home + "/jstat -gc " + jvmpid},
                {"", java_home + "/jstat -gccapacity " + jvmpid},
                {"", java_home + "/jstat -gccause " + jvmpid},
                {"", java_home + "/jstat -gcnew " + jvmpid},
                {"", java_home + "/jstat -gcnewcapacity " + jvmpid},
                {"", java_home + "/jstat -gcold " + jvmpid},
                {"", java_home + "/jstat -gcoldcapacity " + jvmpid},
                {"", java_home + "/jstat -gcpermcapacity " + jvmpid},
                {"", java_home + "/jstat -gcutil " + jvmpid},
                {"", java_home + "/jinfo " + jvmpid},
                {"", java_home + "/jstat -gpgc " + jvmpid}
            };

            System.out.println("Invoking Java Calls for process " + jvmpid);
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling java System Command - [ RJCMD " + n + "] " + pcmd[n][1]);

                    // The inner loop reuses n, so it runs every row once over SSH to RMTHost with
                    // the RMT credentials, and the outer loop ends when it returns.
                    for (n = 0; n < pcmd.length; n++) {

                        if (pcmd[n][0].matches("")) {
                            System.out.println(new Date() + " Calling Remote System Command - [ RJCMD " + n + "] " + pcmd[n][1]);
                            try {
                                Connection conn = new Connection(rmthost);
                                conn.connect();
                                boolean isAuthenticated = conn.authenticateWithPassword(rmtuser, rmtpass);
                                if (isAuthenticated == false) {
                                    throw new IOException("Authentication failed.");
                                }

                                Session sess = conn.openSession();
                                sess.execCommand(pcmd[n][1]);
                                InputStream stdout = new StreamGobbler(sess.getStdout());
                                InputStream stderr = new StreamGobbler(sess.getStderr());
                                BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                                BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                                while (true) {
                                    String line = stdoutReader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    System.out.println("[RJCMD " + n + "]" + line);
                                }

                                while (true) {
                                    String line = stderrReader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    System.out.println("[RJCMD " + n + "]" + line);

                                }


                                sess.close();
                                stdout.close();
                                stderr.close();
                                stdoutReader.close();
                                stderrReader.close();

                                conn.close();


                                System.out.println("[RJCMD " + n + "]" + "\n");

                            } catch (IOException e) {
                                e.printStackTrace(System.err);
                                System.exit(2);
                            }
                        }

                    }
                }
            }
        }

        // Build kvm probes
        if (kvmprobe == true) {
            // Same SSH pattern as the ESX section, against KVMHost with the KVM credentials;
            // Monitor also marks oshost rows here.
            System.out.println("Building kvm Probes");
            System.out.println("Command categories HostEnabled: " + oshost + " EnvironmentEnabled: " + osenv + " Monitor: " + monitor);
            // process list of commands to find 
            String pcmd[][];
            pcmd = new String[][]{
                {"osenv", "cat /etc/issue"},
                {"osenv", "cat /proc/cpuinfo"},
                {"osenv", "cat /proc/meminfo"},
                {"osenv", "sysctl -A"},
                {"osenv", "lsmod"},
                {"oshost", "top -b -d 2 -n 5"},
                {"oshost", "virt-top -b -n 5"},
                {"oshost", "kvm_stat"},
                {"oshost", "kvm_memstat"},
                {"oshost", "cat /proc/stat"}
            };


            for (int n = 0; n < pcmd.length; n++) {
                for (int m = 0; m < 2; m++) {
                    if (oshost == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (osenv == true) {
                        if (pcmd[n][m].matches("osenv")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (monitor == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }

                }
            }

            System.out.println("Invoking KVM Calls  " + pcmd.length);
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling KVM System Command - [KVM " + n + "] " + pcmd[n][1]);
                    try {
                        Connection conn = new Connection(kvmhost);
                        conn.connect();
                        boolean isAuthenticated = conn.authenticateWithPassword(kvmuser, kvmpass);
                        if (isAuthenticated == false) {
                            throw new IOException("Authentication failed.");
                        }

                        Session sess = conn.openSession();
                        sess.execCommand(pcmd[n][1]);
                        InputStream stdout = new StreamGobbler(sess.getStdout());
                        InputStream stderr = new StreamGobbler(sess.getStderr());
                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while (true) {
                            String line = stdoutReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[KVM " + n + "]" + line);
                        }

                        while (true) {
                            String line = stderrReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[KVM " + n + "]" + line);
                        }


                        sess.close();
                        stdout.close();
                        stderr.close();
                        stdoutReader.close();
                        stderrReader.close();

                        conn.close();


                        System.out.println("[KVM " + n + "]" + "\n");

                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                        System.exit(2);
                    }
                }

            }
        }

        // Build xen probes
        if (xenprobe == true) {
            // Same SSH pattern against XENHost with the XEN credentials; xm list appears under
            // both categories, so it can run twice.
            System.out.println("Building xen Probes");
            System.out.println("Command categories HostEnabled: " + oshost + " EnvironmentEnabled: " + osenv + " Monitor: " + monitor);
            // process list of commands to find 

            String pcmd[][];
            pcmd = new String[][]{
                {"osenv", "xm list"},
                {"osenv", "xm info"},
                {"osenv", "xm vcpu-list"},
                {"osenv", "xm network-list"},
                {"oshost", "top -b -d 2 -n 5"},
                {"oshost", "xentop -b -i 5"},
                {"oshost", "xm list"},
                {"oshost", "cat /proc/stat"}
            };


            for (int n = 0; n < pcmd.length; n++) {
                for (int m = 0; m < 2; m++) {
                    if (oshost == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (osenv == true) {
                        if (pcmd[n][m].matches("osenv")) {
                            pcmd[n][0] = "";
                        }
                    }
                    if (monitor == true) {
                        if (pcmd[n][m].matches("oshost")) {
                            pcmd[n][0] = "";
                        }
                    }

                }
            }

            System.out.println("Invoking XEN Calls  " + pcmd.length);
            for (int n = 0; n < pcmd.length; n++) {
                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Calling XEN System Command - [XEN " + n + "] " + pcmd[n][1]);
                    try {
                        Connection conn = new Connection(xenhost);
                        conn.connect();
                        boolean isAuthenticated = conn.authenticateWithPassword(xenuser, xenpass);
                        if (isAuthenticated == false) {
                            throw new IOException("Authentication failed.");
                        }

                        Session sess = conn.openSession();
                        sess.execCommand(pcmd[n][1]);
                        InputStream stdout = new StreamGobbler(sess.getStdout());
                        InputStream stderr = new StreamGobbler(sess.getStderr());
                        BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                        BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                        while (true) {
                            String line = stdoutReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[XEN " + n + "]" + line);
                        }

                        while (true) {
                            String line = stderrReader.readLine();
                            if (line == null) {
                                break;
                            }
                            System.out.println("[XEN " + n + "]" + line);
                        }


                        sess.close();
                        stdout.close();
                        stderr.close();
                        stdoutReader.close();
                        stderrReader.close();

                        conn.close();


                        System.out.println("[XEN " + n + "]" + "\n");

                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                        System.exit(2);
                    }
                }

            }
        }

        // Experimental scheduling latency monitor using SSH
        if (latency == true) {
            // A single SSH connection to RMTHost is reused, with a new session opened for each
            // reading of /proc/sched_debug, repeated every LatencyTime milliseconds with no end.
            System.out.println("Latency Collection");
            System.out.println("Connecting to " + rmthost + " as " + rmtuser);
            System.out.println("Collection frequency " + latencytime);

            String pcmd[][];
            pcmd = new String[][]{
                {"", "cat /proc/sched_debug"},};

            for (int n = 0; n < pcmd.length; n++) {

                if (pcmd[n][0].matches("")) {
                    System.out.println(new Date() + " Collecting - [LAT " + n + "] " + pcmd[n][1]);
                    try {
                        Connection conn = new Connection(rmthost);
                        conn.connect();
                        boolean isAuthenticated = conn.authenticateWithPassword(rmtuser, rmtpass);
                        if (isAuthenticated == false) {
                            throw new IOException("Authentication failed.");
                        }

                        while (true) {

                            System.out.println(new Date());
                            Session sess = conn.openSession();
                            sess.execCommand(pcmd[n][1]);
                            InputStream stdout = new StreamGobbler(sess.getStdout());
                            InputStream stderr = new StreamGobbler(sess.getStderr());
                            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
                            BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
                            while (true) {
                                String line = stdoutReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                System.out.println("[LAT " + n + "]" + line);
                            }

                            while (true) {
                                String line = stderrReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                System.out.println("[LAT " + n + "]" + line);
                            }

                            // The sleep comes before the session is closed, so each session stays
                            // open through the wait; the loop ends only on an exception, which
                            // exits with status 2.
                            Thread.sleep(latencytime);
                            sess.close();
                            stdout.close();
                            stderr.close();
                            stdoutReader.close();
                            stderrReader.close();

                        }
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        System.exit(2);
                    }

                }
            }

        }

        // Reached only when no loop above kept running and no failure exited or returned early.
        System.out.println("Execution completed " + new Date());
    }
}
