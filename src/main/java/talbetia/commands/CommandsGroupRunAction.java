/*
 * Runs one command group as an action, locally or on a remote host, and tags each command's output
 * with the group's eye catcher and row index. getRunner only builds the action when
 * CommandsGroupProvider.get returns a provider. run prints the category settings, then either
 * feeds one generated bash script to a single shell or starts each command as its own process. In
 * both modes the commands follow in index order with a pause after each.
 */
package talbetia.commands;

import talbetia.TalbeTia;
import talbetia.actions.TalbeTiaAction;
import talbetia.commands.CommandsGroup.CommandCategory;
import talbetia.output.OutputBuffer;
import talbetia.output.PrefixedWriter;
import talbetia.process.ExitStatus;
import talbetia.process.LocalProcessBuilder;
import talbetia.process.ProcessUtils;
import talbetia.process.RemoteProcessBuilder;
import talbetia.remote.RemoteConnectionInfo;
import talbetia.utils.Globals;
import talbetia.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public final class CommandsGroupRunAction implements TalbeTiaAction {
    /**
     * Read once at class load: only the value "true" (any case) of CGR_USE_SCRIPTS selects script
     * mode.
     */
    private static final boolean useScripts = Boolean.getBoolean("CGR_USE_SCRIPTS");
    /**
     * The pause follows every command, including the last; it defaults to one second when the
     * property is absent or not a number.
     */
    private static final long sleepSecondsBetweenCommands = Long.getLong("CGR_SLEEP_SECONDS", 1L);

    private final CommandsGroupProvider provider;
    private final Globals env;
    private final CommandsGroup group;

    private CommandsGroupRunAction(final CommandsGroupProvider provider,
                                   final Globals env,
                                   final CommandsGroup groupID) {
        this.provider = provider;
        this.env = env;
        this.group = groupID;
    }

    /**
     * Returns null when the group is disabled or its provider cannot be built, so callers must
     * check before running.
     */
    public static CommandsGroupRunAction getRunner(final Globals env, final CommandsGroup groupID) {
        final CommandsGroupProvider provider = CommandsGroupProvider.get(env, groupID);
        return provider == null? null : new CommandsGroupRunAction(provider, env, groupID);
    }

    @Override
    public void run() {
        RemoteConnectionInfo connectionInfo = null;
        // When the environment is not local, connection info for this group is required and its
        // absence is an IllegalStateException; a null connectionInfo is what both run modes read
        // as local execution.
        if (!this.env.isLocal()) {
            connectionInfo = RemoteConnectionInfo.get(this.group);
            //this should really, really, never ever ever happen!
            if (connectionInfo == null) {
                throw new IllegalStateException();
            }
        } else if (EnumSet.of(CommandsGroup.ESX, CommandsGroup.KVM, CommandsGroup.XEN).contains(this.group)) {
            // The hypervisor groups run on their own hosts whenever those are set.
            connectionInfo = RemoteConnectionInfo.get(this.group);
        }

        dumpCategories(TalbeTia.out);

        if (useScripts) {
            runCommandsAsScript(connectionInfo, this.provider);
        } else {
            runCommandsSequentially(connectionInfo, this.provider);
        }
    }

    @Override
    public void dumpScript(final PrefixedWriter out) {
        // The category list goes through a here-document so the generated script echoes it back.
        out.println("cat << EOF");
        dumpCategories(out);
        out.println("EOF");


        // run the tests
        out.println("cat << EOF | run_group \"Local " + this.provider.grp.description + "\" \"" + this.provider.grp.eye_catcher + "\"");

        // Each line until EOF is "<index> <command>", fed on stdin to run_group, which gets the
        // group's description and eye catcher as its two arguments.
        for (final Entry<Integer,String[]> entry : this.provider.getCommands().entrySet()) {
            out.println(entry.getKey() + " " + Utilities.toString(entry.getValue()," "));
        }
        out.println("EOF");

        out.println();
    }

    private static void runCommandsAsScript(final RemoteConnectionInfo connectionInfo, final CommandsGroupProvider provider) {
        final Map<Integer,String[]> commands = provider.getCommands();

        final StringBuilder eye_catcher_buffer = new StringBuilder();
        final StringBuilder script_buffer = new StringBuilder();
        final StringBuilder header_buffer = new StringBuilder();
        final StringBuilder cmdline = new StringBuilder();

        final OutputBuffer out_buffer = new OutputBuffer().redirect(TalbeTia.out);
        final OutputBuffer err_buffer = new OutputBuffer().redirect(TalbeTia.err);

        // Tag prefix: empty for OS, else the eye catcher plus a space, with R in front when
        // remote; a remote JCMD row 3 is tagged "[RJCMD 3] ", an OS row 3 "[3] ".
        final String grp_eye_catcher = provider.grp.eye_catcher.isEmpty()? "" : (connectionInfo == null ? "" : "R") + provider.grp.eye_catcher + " ";
        final String exec_mode = connectionInfo == null ? "Local " : "Remote ";

        // The backquoted date is left for the shell, so each header shows the time that command's
        // echo ran rather than when the script was built.
        final String descr_header = header_buffer
                .append("`date | tr -d '\\n'`; Calling ")
                .append(exec_mode)
                .append(provider.grp.description)
                .append(" Command: ")
                .toString();

        for (final Entry<Integer,String[]> entry : commands.entrySet()) {
            final String[] cmd = entry.getValue();

            eye_catcher_buffer.setLength(0);
            final String eyeCatcher = eye_catcher_buffer
                    .append("[").append(grp_eye_catcher)
                    .append(entry.getKey())
                    .append("] ")
                    .toString();

            cmdline.setLength(0);

            for (final String arg : cmd) {
                if (arg.contains(" ")) {
                    cmdline.append('\'').append(arg).append("' ");
                } else {
                    cmdline.append(arg).append(' ');
                }
            }

            // One header line per command, e.g. "[3] <date>; Calling Local Operating System
            // Command: [3] cat /proc/stat".
            script_buffer.append("echo \"").append(eyeCatcher)
                    .append(descr_header)
                    .append(eyeCatcher).append(cmdline)
                    .append("\"\n");

            /*
             * need to encapsulate command in double quotes:
             * -c arguments are executed as '-c "command with args"'
             * So: need to use double-quotes in cmdline, when cmdline is used with double-quotes this requires escapes for embedded double quotes
             * so for the moment don't do that, assume command line usually will be handled OK with single quotes
             */
            script_buffer.append("(sh -c \"");
            script_buffer.append(cmdline);
            // stderr is merged into stdout and the exit status is appended as "ExitCode: N". sed
            // puts the tag in front of every line so the output stays attributable, and the
            // trailing echo adds a blank line.
            script_buffer.append("\" 2>&1; echo ExitCode: $?) | sed 's/^/").append(eyeCatcher).append("/'; echo\n");

            script_buffer.append("sleep ").append(sleepSecondsBetweenCommands).append(";\n");
        }

        // bash -s reads the whole script from stdin, so one shell, local or remote, runs every
        // command in turn.
        final talbetia.process.ProcessBuilder pb = connectionInfo == null ?
                new LocalProcessBuilder("bash", "-s") :
                new RemoteProcessBuilder(connectionInfo, "bash", "-s");

        // The script is encoded with the platform default charset; the exit status of the whole
        // script is not examined.
        ProcessUtils.execute(pb, out_buffer, err_buffer, new ByteArrayInputStream(script_buffer.toString().getBytes()));
    }

    private static void runCommandsSequentially(final RemoteConnectionInfo connectionInfo, final CommandsGroupProvider provider) {
        final Map<Integer,String[]> commands = provider.getCommands();

        final StringBuilder eye_catcher_buffer = new StringBuilder();
        final StringBuilder header_buffer = new StringBuilder();

        final String grp_eye_catcher = provider.grp.eye_catcher.isEmpty()? "" : (connectionInfo == null ? "" : "R") + provider.grp.eye_catcher + " ";
        final String exec_mode = connectionInfo == null ? "Local " : "Remote ";

        final String descr_header = header_buffer
                .append("; Calling ")
                .append(exec_mode)
                .append(provider.grp.description)
                .append(" Command: ")
                .toString();

        final OutputBuffer out_buffer = new OutputBuffer().redirect(TalbeTia.out);
        final OutputBuffer err_buffer = new OutputBuffer().redirect(TalbeTia.err);

        for (final Entry<Integer,String[]> entry : commands.entrySet()) {
            final String[] cmd = entry.getValue();

            eye_catcher_buffer.setLength(0);
            final String eye_catcher_string = eye_catcher_buffer
                    .append("[").append(grp_eye_catcher)
                    .append(entry.getKey())
                    .append("] ")
                    .toString();

            // The old prefixes are kept so the finally block can restore them after each command,
            // even when it is interrupted.
            final String old_out_prefix = TalbeTia.out.setPrefix(eye_catcher_string);
            final String old_err_prefix = TalbeTia.err.setPrefix(eye_catcher_string);

            header_buffer.setLength(0);
            // Unlike script mode, the time here is taken in Java just before the process starts.
            header_buffer.append(new Date())
                    .append(descr_header)
                    .append(eye_catcher_string)
                    .append(Utilities.toString(cmd," "));
            TalbeTia.out.println(header_buffer.toString());

            try {
                // No shell is involved: cmd[0] is started as the program and the remaining tokens
                // are its arguments, as split in getCommands.
                final talbetia.process.ProcessBuilder pb = connectionInfo == null ?
                        new LocalProcessBuilder(cmd[0], Arrays.copyOfRange(cmd, 1, cmd.length)) :
                        new RemoteProcessBuilder(connectionInfo, cmd[0], Arrays.copyOfRange(cmd, 1, cmd.length));

                final ExitStatus res = ProcessUtils.execute(pb, out_buffer, err_buffer);
                TalbeTia.out.println("ExitCode: " + res.getExitCode());


                Thread.sleep(TimeUnit.SECONDS.toMillis(sleepSecondsBetweenCommands));
            } catch (final InterruptedException ex) {
                // The exception has cleared the flag: it is set again and the group stops here.
                Thread.currentThread().interrupt();
                return;
            } finally {
                TalbeTia.out.setPrefix(old_out_prefix);
                TalbeTia.err.setPrefix(old_err_prefix);
            }

            // Only reached when the command was not interrupted; it separates one command's block
            // from the next.
            TalbeTia.out.println();
        }
    }

    @Override
    public final String getDescription() {
        return this.group.description + " Commands";
    }

    /**
     * Pads each property name to the longest one so the values line up. Example: with
     * EnvironmentEnabled (18 chars) the longest, delim is ": " plus 18 spaces. Monitor (7 chars)
     * keeps ": " plus 11 spaces, so every value starts after 20 characters.
     */
    private static List<String> formatCategories(final EnumSet<CommandCategory> categories) {
        int len = 0;
        final StringBuilder line = new StringBuilder();
        final List<String> result = new ArrayList<>();
        if (!categories.isEmpty()) {
            for (final CommandCategory category : categories) {
                len = Math.max(len, category.property().length());
            }
            final String delim = String.format(": %" + len + "s", " ");
            final int dlen = delim.length();
            for (final CommandCategory mod : categories) {
                final String property = mod.property();
                line.setLength(0);
                line.append(property).append(delim.substring(0, dlen - property.length())).append(mod.isActive());
                result.add(line.toString());
            }
        }
        return result;
    }

    protected void dumpCategories(final PrefixedWriter out) {
        // Only the categories that appear in this provider's rows are listed, each with its
        // current on/off value; a blank line follows even when none are listed.
        final List<String> categories = formatCategories(this.provider.getCategories());
        if (!categories.isEmpty()) {
            out.println("Command Categories:");
            out.incOffset();
            for (final String cat : categories) {
                out.println(cat);
            }
            out.decOffset();
        }
        out.println();
    }
}
