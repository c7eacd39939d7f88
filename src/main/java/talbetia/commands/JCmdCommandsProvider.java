/*
 * Builds the JCMD group's table of jstat, jinfo and jcmd calls against the JVM whose process id
 * env reports. Every row has an empty category, so all of them run whenever the group is enabled.
 */
package talbetia.commands;

import talbetia.utils.Globals;
import talbetia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

final class JCmdCommandsProvider extends CommandsGroupProvider {

    private JCmdCommandsProvider(final Globals env, final String[][] cmds) {
        super(CommandsGroup.JCMD, env, cmds);
    }

    public static JCmdCommandsProvider init(final Globals env) {
        final String jvmpid = env.getJVMPID();
        final String java_home = env.getJavaHome();

        final List<String> extra_paths = new ArrayList<>();
        extra_paths.add(java_home + "/bin");
        // Example: a Java home of /opt/jdk/jre adds /opt/jdk/jre/bin and /opt/jdk/bin, and both
        // directories are passed to locateExecutable.
        extra_paths.add(java_home.replace("/jre", "/bin"));
        
        final String jstat = Utilities.locateExecutable("jstat", extra_paths);
        final String jinfo = Utilities.locateExecutable("jinfo", extra_paths);
        final String jcmd = Utilities.locateExecutable("jcmd", extra_paths);
        
        // Each command string is later split on spaces into program and arguments, and its row
        // position, 0 to 13, becomes the tag number.
        final String[][] cmds = {
            { "", jstat + " -class " + jvmpid },
            { "", jstat + " -compiler " + jvmpid },
            { "", jstat + " -gc " + jvmpid },
            { "", jstat + " -gccapacity " + jvmpid },
            { "", jstat + " -gccause " + jvmpid },
            { "", jstat + " -gcnew " + jvmpid },
            { "", jstat + " -gcnewcapacity " + jvmpid },
            { "", jstat + " -gcold " + jvmpid },
            { "", jstat + " -gcoldcapacity " + jvmpid },
            { "", jstat + " -gcpermcapacity " + jvmpid },
            { "", jstat + " -gcutil " + jvmpid },
            { "", jinfo + " " + jvmpid },
            { "", jstat + " -gpgc " + jvmpid },
            { "", jcmd + " " + jvmpid + " GC.heap_info" }
        };
        return new JCmdCommandsProvider(env, cmds);
    }
}
