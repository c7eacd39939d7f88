package talbetia;

import talbetia.output.PrefixedWriter;
import talbetia.utils.Utilities;
import talbetia.utils.Version;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

/**
 * Java agent entry point. The JVM calls premain before the application's main when this class is
 * loaded as an agent. It inspects its own JVM through the platform MBean server and then runs
 * talbetia.Main in Agent mode.
 */
public final class Agent {
    
    private static final PrefixedWriter
            out = new PrefixedWriter(System.out);
    
    static
    {
        out.setPrefix("[TalbeTia] ");
    }
    
    public static void main(String[] args)
    {       
        out.println("TalbeTia (" + Version.VERSION + ")");
        Utilities.outResourceFile(out, "agent_usage.txt");
    }

    /**
     * args is the agent option string and may be null. It is only tested for the substring
     * MonitorMode.
     */
    public static void premain(String args, Instrumentation inst)
                            throws  IOException,
                                    ClassNotFoundException,
                                    NoSuchMethodException,
                                    IllegalAccessException,
                                    IllegalArgumentException,
                                    InvocationTargetException
    {
        
        out.println("Starting agent - " + Version.VERSION);
        // Both stay empty if java.home is missing or no class path entry contains
        // TalbeTia.jar.
        String home = "";
        String aid = "";
        
        // Agent using local system JMX connection to analyse itself
        MBeanServerConnection jmxc = ManagementFactory.getPlatformMBeanServer();
        final RuntimeMXBean remoteRuntime = ManagementFactory.newPlatformMXBeanProxy(jmxc, "java.lang:type=Runtime", RuntimeMXBean.class);
        
        // Find the Java HOME and the TalbeTia location
        Map<String, String> sysprop = remoteRuntime.getSystemProperties();
        
        for (String key : sysprop.keySet())
        {
            out.println(key + " = " + sysprop.get(key));
            
            // matches() is a whole-string regex test, so only a key of the full form java.home is
            // taken.
            if (key.matches("java.home"))
            {
                home = sysprop.get(key);
                out.println("Java Home is " + home);
            }
            
            if (key.matches("java.class.path"))
            {
                String jcp = sysprop.get(key);
                // Splits on the Unix path separator. The last entry containing the jar wins, and
                // its directory is kept, e.g. "/opt/ai/TalbeTia.jar" gives "/opt/ai".
                String[] classPathEntries = jcp.split(":");
                for(int a=0;a<classPathEntries.length;a++)
                {
                    if( classPathEntries[a].contains("TalbeTia.jar") )
                        aid = classPathEntries[a].replace("/TalbeTia.jar", "");
                }
                
                out.println("TalbeTia Location is " + aid);
            }
            
        }
        
        // Get the other JVM args
        List<String> jvmargs = remoteRuntime.getInputArguments();
        String[] port = null;
        for (String jvmarg : jvmargs)
        {
            if (jvmarg.contains("ARTAPort"))
            {
                // For "-DARTAPort=9000", port[1] is "9000". If several arguments match, the last
                // one wins.
                port = jvmarg.split("=");
                out.println("Located ARTAPort " + port[1]);
            }
        }  
        
        // Name
        out.println("Name: " + remoteRuntime.getName());
        String jvmpid = remoteRuntime.getName();
        // The runtime name has the form pid@host, so "12345@box" yields "12345".
        String[] nameParts = jvmpid.split("@");
        jvmpid = nameParts[0];
        out.println("pid for this process " + jvmpid);
    
        // Execute talbetia.Main in agent mode
        Class<?> cls = Class.forName("talbetia.Main");
        Method meth = cls.getMethod("main", String[].class);
        // The arguments are host, JMX port, meta mode, target pid and java home. Main reads the
        // pid from index 3.
        String[] params = {"127.0.0.1", "0", "Agent", jvmpid ,home};
        // The cast makes the array the single String[] argument instead of spreading it as
        // varargs.
        meth.invoke(null, (Object) params);
           
        // If the MonitorMode option is selected, start a separate TalbeTia JVM
        if( args != null && args.contains("MonitorMode"))
        {
            out.println("Starting seperate TalbeTia JVM in Monitor Mode");
            ProcessBuilder pb = new ProcessBuilder("bash", "runAgentMode.sh");
            Map<String, String> env = pb.environment();

            if( port != null )
            {
                env.put("ZVROBOTPort", port[1]);
                out.println("Starting seperate ZVRobot JVM using port " + port[1]);
            }

            // JVMs read _JAVA_OPTIONS at startup. Removing it keeps the child JVM from picking up
            // the options it carries.
            env.remove("_JAVA_OPTIONS");
            pb.directory(new File(aid));
            // The child is not waited on and its output is not read.
            pb.start();

            out.println("New process started ");

        }
        out.println("End of Agent execution");
        
    }
    
    
}
