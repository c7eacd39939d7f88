/*
 * Supplies the ESX group's command table: host, hardware, network and VM configuration dumps plus
 * timed performance samples.
 */
package talbetia.commands;

import talbetia.utils.Globals;

final class ESXCommandsProvider extends CommandsGroupProvider {

    private ESXCommandsProvider(final Globals env, final String[][] cmds) {
        super(CommandsGroup.ESX, env, cmds);
    }

    public static ESXCommandsProvider init(final Globals env) {
        // osenv rows run only while osenv is active and oshost rows only while oshost is; the tag
        // number is the row's position, counting both kinds. In script mode the find rows reach sh
        // -c, which reads the glob and the quoted ';'.
        final String[][] cmds = {
            { "osenv", "cat /etc/issue" },
            { "osenv", "cat /proc/cpuinfo" },
            { "osenv", "cat /proc/meminfo" },
            { "osenv", "sysctl -A" },
            { "osenv", "find ./vmfs/volumes -iname *.vmxf -print -exec cat {} ';'" },
            { "osenv", "find ./vmfs/volumes -iname *.vmx -print -exec cat {} ';'" },
            { "osenv", "esxcfg-nic -l" },
            { "osenv", "esxcfg-vswitch -l" },
            { "osenv", "esxcfg-vswif -l" },
            { "osenv", "esxcfg-info" },
            { "osenv", "vmkvsitools vmware -v -l" },

            { "oshost", "esxtop -b -d 2 -n 10 -a -l" },
            { "oshost", "vmksystemswap --stats" },
            { "oshost", "vmksystemswap --state" },
            { "oshost", "esxcfg-info -r" },
            { "oshost", "cat /proc/stat" },
        };
        return new ESXCommandsProvider(env, cmds);
    }
}
