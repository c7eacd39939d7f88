/*
 * Supplies the KVM group's table: environment dumps under osenv, and sampling tools that run when
 * either oshost or monitor is active.
 */
package talbetia.commands;

import talbetia.utils.Globals;

final class KVMCommandsProvider extends CommandsGroupProvider {

    private KVMCommandsProvider(final Globals env, final String[][] cmds) {
        super(CommandsGroup.KVM, env, cmds);
    }

    public static KVMCommandsProvider init(final Globals env) {
        // Rows 0 to 4 and 5 to 9 give the numbers shown in the output tags, e.g. "[RKVM 6] " for
        // virt-top run remotely.
        final String[][] cmds = {
            { "osenv", "cat /etc/issue" },
            { "osenv", "cat /proc/cpuinfo" },
            { "osenv", "cat /proc/meminfo" },
            { "osenv", "sysctl -A" },
            { "osenv", "lsmod" },
            { "oshost|monitor", "top -b -d 2 -n 5" },
            { "oshost|monitor", "virt-top -b -n 5" },
            { "oshost|monitor", "kvm_stat" },
            { "oshost|monitor", "kvm_memstat" },
            { "oshost|monitor", "cat /proc/stat" }
        };
        return new KVMCommandsProvider(env, cmds);
    }
}
