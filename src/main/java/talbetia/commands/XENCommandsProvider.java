/*
 * Supplies a short fixed list of hypervisor inspection commands to the shared provider base under
 * the XEN group, tagged either osenv or oshost|monitor. Unlike the OS provider it embeds no
 * process id, so init only passes the Globals on to the base class.
 */
package talbetia.commands;

import talbetia.utils.Globals;

final class XENCommandsProvider extends CommandsGroupProvider {

    private XENCommandsProvider(Globals env, String[][] cmds) {
        super(CommandsGroup.XEN, env, cmds);
    }

    public static XENCommandsProvider init(final Globals env) {
        String[][] cmds = new String[][]{
                {"osenv", "xm list"},
                {"osenv", "xm info"},
                {"osenv", "xm vcpu-list"},
                {"osenv", "xm network-list"},
                {"oshost|monitor", "top -b -d 2 -n 5"},
                {"oshost|monitor", "xentop -b -i 5"},
                {"oshost|monitor", "xm list"},
                {"oshost|monitor", "cat /proc/stat"}
        };

        return new XENCommandsProvider(env, cmds);
    }

}
