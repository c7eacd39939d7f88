/*
 * Holds a process ID with its executable path and argument list, and formats them as one line for
 * display.
 */
package talbetia.process;

import java.util.List;

public final class ProcessInfo {

    private final String pid;
    private final String exe;
    private final List<String> cmd;

    ProcessInfo(String pid, String exe, List<String> cmd) {
        this.pid = pid;
        this.cmd = cmd;
        // When no executable was found, the first argument is used instead; with a null exe and an
        // empty list, it stays null.
        this.exe = exe == null && cmd.size() > 0 ? cmd.get(0) : exe;
    }

    /**
     * @return the command line, arguments separated by spaces
     */
    public String getCommandLine() {
        StringBuilder sb = new StringBuilder();
        for (String arg : cmd) {
            sb.append(arg).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * @return the cmd
     */
    public List<String> getCmd() {
        return cmd;
    }

    /**
     * @return the exe
     */
    public String getExe() {
        return exe;
    }

    public String summary() {
        return pid+": "+getCommandLine();
    }

    public String getPID() {
        return pid;
    }
}
