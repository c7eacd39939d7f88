/*
 * Builds an ordered list of inspection actions for one target Java process and runs them. From
 * Main, initMain turns the arguments and system properties into a Globals holding the process info
 * and an optional MBeans connection, sets the static meta-mode flags, command categories and
 * runMode, and then start runs or script-dumps each action in turn. From EnvCheck, run_check fixes
 * the mode itself and reuses the same action setup. Because the flags and runMode are static and
 * shared, setupMetaMode must run before initActions, and runMode must be set before start.
 */
package talbetia;

import talbetia.actions.TalbeTiaAction;
import talbetia.actions.DumpEnvironmentAction;
import talbetia.actions.PrintVMDetailsAction;
import talbetia.actions.SafetyCheckAction;
import talbetia.commands.CommandsGroup;
import talbetia.commands.CommandsGroup.CommandCategory;
import talbetia.commands.CommandsGroupRunAction;
import talbetia.mbeans.MBeansList;
import talbetia.mbeans.MBeansSupport;
import talbetia.mbeans.PrintMBeansAction;
import talbetia.monitor.TalbeTiaMonitor;
import talbetia.monitor.GCMonitor;
import talbetia.monitor.LatencyMonitor;
import talbetia.monitor.MBeansMonitor;
import talbetia.monitor.PerformanceMonitor;
import talbetia.output.PrefixedWriter;
import talbetia.process.ProcessInfo;
import talbetia.process.ProcessUtils;
import talbetia.utils.Globals;
import talbetia.utils.JVMInfo;
import talbetia.utils.ScriptWriterSupport;
import talbetia.utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TalbeTia
{
    /**
     * These are shared writers: runAction indents both while an action runs, and Main prints its
     * banner through them.
     */
    public static final PrefixedWriter
            out = new PrefixedWriter(System.out),
            err = new PrefixedWriter(System.err);

    /**
     * setupMetaMode sets these from the PrintMBeans and GenerateMBeans properties, forces them
     * true under system qualification, and initActions reads them afterwards.
     */
    private static boolean
            printMBeansFromConfigFile,
            dumpAllMBeans;

    /**
     * processMainArguments sets this from GenerateScript, and run_check always sets EXECUTE. start
     * needs it set before it runs.
     */
    private static RunMode runMode;

    /**
     * Actions are kept in the order initActions added them, and start walks them in that order.
     */
    private final List<TalbeTiaAction> actions;

    private TalbeTia(List<TalbeTiaAction> actions)
    {
        this.actions = actions;
    }

    /**
     * performs initialization and creates TalbeTia object to run.
     * 
     * It is called from Main.
     * 
     * @param args
     * @return
     * @throws IOException
     */
    static TalbeTia initMain(String[] args) throws IOException
    {

        // Besides building Globals, this step fixes the static meta-mode flags and runMode that
        // initActions and start depend on.
        Globals env = processMainArguments(args);
       

        List<TalbeTiaAction> actions = initActions(env);

        return new TalbeTia(actions);
    }

    /**
     * starts the work of the tool.
     */
    public void start()
    {
        for (TalbeTiaAction action : actions)
        {
            // runMode is static and fixed before start, so every action in one run gets the same
            // treatment.
            switch (runMode)
            {
                case EXECUTE:
                    runAction(action);
                    break;
                case DUMP_SCRIPT:
                    dumpAction(action);
                    break;
                default:
                    throw new InternalError();
            }
        }
    }

    /**
     * Can be used for external execution of Azul Inspector.
     * 
     * @param globals
     * @param run_oscmds 
     */
    static void run_check(Globals globals, boolean run_oscmds)
    {
        try
        {
            runMode = RunMode.EXECUTE;
            // reset runs before the activations, so this check begins with only the categories
            // activated here and in setupMetaMode.
            CommandCategory.reset();
            CommandCategory.activate(CommandCategory.ospid);
            // JCMD is "true" exactly when this process has no MBeans connection.
            System.setProperty("JCMD", globals.getMBeansSupport() == null ? "true" : "false");
            // The first process EnvCheck inspects gets EnvCheck mode, which adds the OS call,
            // host, env and net categories. Later processes get JVMCheck, which only turns on
            // system qualification.
            setupMetaMode(run_oscmds ? MetaMode.EnvCheck : MetaMode.JVMCheck);

            new TalbeTia(initActions(globals)).start();
        }
        catch (IOException ex)
        {
            // The failure is logged and the call returns, so EnvCheck moves on to its next
            // process.
            Logger.getLogger(TalbeTia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Process the arguments passed to Main when starting the tool.
     * 
     * @param args
     * @return
     * @throws IOException 
     */
    private static Globals processMainArguments(String[] args) throws IOException
    {
        // One argument prints usage and exits with status 1. No arguments means the target comes
        // only from system properties.
        if (args.length == 1)
        {
            Utilities.outResourceFile(out, "main_usage.txt");
            System.exit(1);
        }

        // MonitorJava and MonitorZing request autodetection of the target. When arguments are
        // given, they only trigger a warning.
        boolean
                autodetectJava = Boolean.getBoolean("MonitorJava"),
                autodetectZing = Boolean.getBoolean("MonitorZing");

        MBeansSupport mbs = null;
        ProcessInfo javaProcessInfo = null;
        if (args.length > 0)
        {
            if (autodetectJava || autodetectZing)
            {
                out.warning("JMX parameters are specified in the command-line -- will NOT perform autodetection");
            }
            // args[0] is the host and args[1] is the JMX port. Autodetection is then skipped. Port
            // "0" (Agent, MonitorMode) opens no connection: this JVM is read through the platform
            // server, any other pid in args[3] through the commands path, as run_check does.
            boolean noPort = "0".equals(args[1]);
            if (noPort && args.length > 3 && !args[3].equals(JVMInfo.getDefault().getPID()))
            {
                javaProcessInfo = ProcessUtils.getLocalProcessInfo(args[3]);
            }
            else
            {
                mbs = noPort ? MBeansSupport.init() : MBeansSupport.init(args[0], args[1]);
            }
            if (args.length > 3)
            {
                // With a pid argument, JCMD records whether the commands path is in use, which is
                // when no MBeans connection was opened.
                System.setProperty("JCMD", String.valueOf(mbs == null));
            }
        }
        else
        {
            boolean usejmx = true;

            // With no arguments, JCMD=true turns off JMX and takes the target from JCMDPid, or
            // from autodetection when MonitorJava or MonitorZing is set. If none of these is set,
            // the run exits with status 1.
            boolean jcmd = Boolean.getBoolean("JCMD");
            if (jcmd)
            {
                usejmx = false;
                String jcmdpid = System.getProperty("JCMDPid");
                if (jcmdpid != null)
                {
                    javaProcessInfo = ProcessUtils.getLocalProcessInfo(jcmdpid);
                }
                else if (!autodetectJava && !autodetectZing)
                {
                    err.println("JCMD mode is enabled, but none of JCMDPid, MonitorJava/MonitorZing was specified. Exiting.");
                    System.exit(1);
                }
                else
                {
                    out.warning("JCMDPid is not specified, will try to autodetect");
                }
            }

            if (javaProcessInfo == null) // not set yet
            {

                // This returns null when autodetection is off or finds nothing.
                javaProcessInfo = autodetectIfRequested();

            }
            if (usejmx)
            {
                if (javaProcessInfo != null)
                {
                    // The JMX port is read from the target's own command line, e.g.
                    // "-Dcom.sun.management.jmxremote.port=9010" yields a localhost:9010
                    // connection. Without that option, mbs stays null and the process info alone
                    // is used.
                    Pattern p = Pattern.compile(".*com\\.sun\\.management\\.jmxremote\\.port=([0-9]+).*");
                    Matcher m = p.matcher(javaProcessInfo.getCommandLine());
                    if (m.matches())
                    {
                        mbs = MBeansSupport.init("localhost", m.group(1));
                    }
                }
                else
                {
                    // With no target process at all, this JVM inspects itself.
                    mbs = MBeansSupport.init(); // will connect to this VM
                }
            }
        }

        // got MBeans connection, need to find out the java command line
        if (mbs != null && javaProcessInfo == null)
        {
            // This is reached only with an MBeans connection but no process info. The pid comes
            // from args[3], or else from the part of the runtime name before '@', e.g. "4321@host"
            // gives "4321".
            String java_pid;
            if (args.length > 3)
            {
                java_pid = args[3];
            }
            else
            {
                String vmName = mbs.getRuntimeBean().getName();
                java_pid = vmName.substring(0, vmName.indexOf('@'));
            }
            javaProcessInfo = ProcessUtils.getLocalProcessInfo(java_pid);
        }

        if (javaProcessInfo == null)
        {
            // For example, JCMD mode whose autodetection finds no process leaves both mbs and
            // javaProcessInfo null and ends here.
            throw new InternalError("Target java process is not defined!");
        }

        // args[2] must be an exact MetaMode constant name, or valueOf throws
        // IllegalArgumentException. Without it the settings alone apply, as in Agent mode.
        setupMetaMode(args.length > 2 ? MetaMode.valueOf(args[2]) : MetaMode.Agent);

        // GenerateScript=true switches start from running the actions to writing their scripts.
        runMode = Boolean.parseBoolean(System.getProperty("GenerateScript", "false"))
                ? RunMode.DUMP_SCRIPT
                : RunMode.EXECUTE;

        Globals env = new Globals(javaProcessInfo, mbs);

        // Script generation is refused when Globals reports the target as not local.
        if (runMode.equals(RunMode.DUMP_SCRIPT) && !env.isLocal())
        {
            throw new IllegalArgumentException("Cannot use DUMP_SCRIPT in non-local environment");
        }
        return env;
    }

    /**
     * Starts from the SystemQualification, PrintMBeans and GenerateMBeans properties, and the mode
     * can only turn more flags on. The categories activated here add to those already active, and
     * nothing in this method deactivates any.
     */
    private static void setupMetaMode(MetaMode metaMode)
            throws UnsupportedOperationException
    {
        boolean sysQualification = Boolean.getBoolean("SystemQualification");
        printMBeansFromConfigFile = Boolean.getBoolean("PrintMBeans");
        dumpAllMBeans = Boolean.getBoolean("GenerateMBeans");
        switch (metaMode)
        {
            // Agent adds nothing, so only the properties decide its flags.
            case Agent:
                break;
            case JVMCheck:
                sysQualification = true;
                break;
            case MonitorMode:
                sysQualification = true;
                CommandCategory.activate(CommandCategory.osnet, CommandCategory.ospid);
                break;
            // JDKCheck falls through and gets exactly the same settings as EnvCheck.
            case JDKCheck:
            case EnvCheck:
                sysQualification = true;
                CommandCategory.activate(CommandCategory.oscalls, CommandCategory.oshost, CommandCategory.osenv, CommandCategory.osnet);
                break;
            default:
                throw new UnsupportedOperationException("Unhandled mode: " + metaMode);
        }

        // Every mode except Agent reaches this with sysQualification true. It turns on the monitor
        // and ospid categories and both MBeans printing flags.
        if (sysQualification)
        {
            CommandCategory.activate(CommandCategory.monitor, CommandCategory.ospid);
            dumpAllMBeans = true;
            printMBeansFromConfigFile = true;
        }
    }

    /**
     * Initialize the actions to run.
     * This includes the actions from CommandsGroup and Java monitors.
     * 
     * @param env
     * @return
     * @throws IOException 
     */
    private static List<TalbeTiaAction> initActions(Globals env) throws IOException
    {
        // The environment dump always comes first. Then come the optional safety check, the VM
        // details and MBeans dumps when a connection exists, one runner per command group, and at
        // most one monitor last.
        List<TalbeTiaAction> actionsList = new ArrayList<>();

        actionsList.add(new DumpEnvironmentAction(env));

        if (env.runSafetyCheck)
        {
            actionsList.add(new SafetyCheckAction());
        }

        MBeansSupport mbs = env.getMBeansSupport();
        if (mbs != null)
        {
            actionsList.add(PrintVMDetailsAction.init(mbs));

            // Each flag adds its own PrintMBeansAction: one for the talbeTia.cfg list and one for
            // every available MBean. An init result of null adds nothing.
            if (printMBeansFromConfigFile)
            {
                MBeansList mbeans = new MBeansList(mbs);
                mbeans.addFromConfigFile("talbeTia.cfg");
                PrintMBeansAction action = PrintMBeansAction.init(mbs, mbeans);
                if (action != null)
                {
                    actionsList.add(action);
                }
            }

            if (dumpAllMBeans)
            {
                MBeansList mbeans = new MBeansList(mbs);
                mbeans.addAllAvailable();
                PrintMBeansAction action = PrintMBeansAction.init(mbs, mbeans);
                if (action != null)
                {
                    actionsList.add(action);
                }
            }
        }

        // EnumSet.allOf iterates in declaration order, so the group runners run in the order
        // CommandsGroup declares them. A null runner is skipped.
        for (CommandsGroup group : EnumSet.allOf(CommandsGroup.class))
        {
            TalbeTiaAction runner = CommandsGroupRunAction.getRunner(env, group);
            if (runner != null)
            {
                actionsList.add(runner);
            }
        }

        TalbeTiaMonitor monitor = initMonitor(env);
        if (monitor != null)
        {
            actionsList.add(monitor);
        }

        return actionsList;
    }

    /**
     * Initialize the monitor to run.
     * 
     * Depending on system properties, a latency, MBeans, performance or GC
     * monitor is run.
     * 
     * @param env
     * @return 
     */
    private static TalbeTiaMonitor initMonitor(Globals env)
    {
        // Only one monitor is chosen. Latency comes first and works without MBeans, with a default
        // LatencyTime of 2000 ms. Then come Watch and TrendLocal at a fixed 5 seconds, and then
        // Trend every TrendSleep ms (default 250). The last three need an MBeans connection.
        if (Boolean.getBoolean("Latency"))
        {
            return LatencyMonitor.init(
                    env,
                    Integer.parseInt(System.getProperty("LatencyTime", "2000")),
                    TimeUnit.MILLISECONDS);
        }
        if (env.getMBeansSupport() == null)
        {
            return null;
        }

        if (Boolean.getBoolean("Watch"))
        {
            return MBeansMonitor.init(env, 5, TimeUnit.SECONDS);
        }

        if (Boolean.getBoolean("TrendLocal"))
        {
            return PerformanceMonitor.init(env, 5, TimeUnit.SECONDS);
        }

        if (Boolean.getBoolean("Trend"))
        {
            return GCMonitor.init(
                    env,
                    Integer.parseInt(System.getProperty("TrendSleep", "250")),
                    TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /**
     * Checks whether the tool should auto-detect java processes and initiates
     * that detection.
     * 
     * @return 
     */
    private static ProcessInfo autodetectIfRequested()
    {
        boolean
                autodetectJava = Boolean.getBoolean("MonitorJava"),
                autodetectZing = Boolean.getBoolean("MonitorZing");
        // The properties are read again here, so this works whether processMainArguments read them
        // or not.
        if (!autodetectJava && !autodetectZing)
        {
            return null;
        }

        // When both properties are set, Zing wins and plain Java processes are not searched.
        if (autodetectJava && autodetectZing)
        {
            out.warning("Both MonitorJava and MonitorZing active");
            out.warning("Will search for Zing processes only");
        }

        Collection<ProcessInfo> java_processes = Collections.emptyList();
        if (autodetectZing)
        {
            out.println("Locating Zing Processes ...");
            java_processes = Utilities.findZingProcesses(out);
        }
        else if (autodetectJava)
        {
            out.println("Locating VM Processes ...");
            java_processes = Utilities.findJavaProcesses(out);
        }
        
        int java_processes_count = java_processes.size();
        if (java_processes_count == 0)
        {
            out.warning("No requested VM processes found");
            return null;
        }

        if (java_processes_count > 1)
        {
            out.warning("Multiple processes detected, will take the first one!");
            out.println();
        }
        
        // With several matches, the first element the collection's iterator yields is the target.
        return java_processes.iterator().next();
    }

    /**
     * Main method to run the actions using the prefixed output.
     * 
     * @param action 
     */
    private void runAction(TalbeTiaAction action)
    {
        String title = action.getDescription();
        // The header pads the title with dashes to about 80 columns, never fewer than 5. For
        // example, a 30-character title gets 50 dashes and a 90-character title gets 5.
        int l = Math.max(5, 80 - title.length());
        String dashes = String.format("%" + l + "s", "-").replace(' ', '-');

        TalbeTia.out.println();
        TalbeTia.out.println("-- " + title + " " + dashes + "  [started " + new Date() + "]");

        // Both writers stay indented during the action, and the finally block restores them even
        // if run throws. An exception still propagates out of start, so the remaining actions do
        // not run.
        TalbeTia.out.incOffset();
        TalbeTia.err.incOffset();
        try
        {
            action.run();
        }
        finally
        {
            TalbeTia.out.decOffset();
            TalbeTia.err.decOffset();

            TalbeTia.out.println("-- " + title + " " + dashes + " [complete " + new Date() + "]");
            TalbeTia.out.println();
        }
    }

    /**
     * Generates the script for the specific action.
     * 
     * @param action 
     */
    private void dumpAction(TalbeTiaAction action)
    {
        try
        {
            // An IOException is logged, and start goes on to the next action.
            action.dumpScript(ScriptWriterSupport.getOutputStream());
        }
        catch (IOException ex)
        {
            Logger.getLogger(TalbeTia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Type of ending results of running the tool.
     * One value is the classical tool execution, the other one is making 
     * scripts for tool execution.
     */
    private static enum RunMode
    {

        EXECUTE,
        DUMP_SCRIPT
    }

    /**
     * Type meta mode for the run of the tool.
     */
    private static enum MetaMode
    {

        /**
         * These names must match args[2] exactly, because processMainArguments passes it to
         * valueOf. Agent is used when no third argument is given.
         */
        Agent,
        EnvCheck,
        JDKCheck,
        JVMCheck,
        MonitorMode
    }
}
