/*
 * Builds the fixed table of operating-system diagnostic shell commands for the OS command group
 * and hands it to the shared group-provider base class. The static init is the only way to get an
 * instance. It reads the JVM process id from the shared Globals once and splices it into the
 * per-process entries. Each row is a string array: one or more group tags joined by '|', then the
 * command line, then sometimes a third value. This class only builds the table and passes it on;
 * it neither runs nor filters the commands.
 */
package talbetia.commands;

import talbetia.utils.Globals;

/**
 * Final, and its only constructor is private, so instances come only from init.
 */
final class OSCommandsProvider extends CommandsGroupProvider {

    private OSCommandsProvider(Globals env, String[][] cmds) {
        super(CommandsGroup.OS, env, cmds);
    }

    // each entry: {groups, command[, release pattern or extra option]}
    public static OSCommandsProvider init(final Globals env) {
        // Read once, before the table is built, so every per-process entry targets the same
        // process. These entries are lsof, the /proc/<pid> files, ps -p, numastat -p and pidstat
        // -p. The strings are fixed when init runs and do not follow a later change of the value.
        String jvmpid = env.getJVMPID();
        // A row has two or three elements. A group field such as "osenv|osagent" tags the command
        // for both groups, and a few rows carry an empty group field. The third element is either
        // a release regex such as ".*el7.*" or a plain value such as "default", "debian" or "-ec2
        // ". The order of rows is the order in which they are listed here.
        String[][] cmds = new String[][]{
                {"osnet|osagent", "hostname"},
                {"osenv|osagent", "uname -a"},
                {"osenv", "cat /etc/system-release"},
                {"osenv", "cat /etc/redhat-release", ".*el5.*|.*el6.*|.*el7.*"},
                {"osenv|osagent", "sysctl -A"},

                {"ospid", "lsof -p " + jvmpid},
                {"ospid", "cat /proc/" + jvmpid + "/net/dev"},
                {"ospid", "cat /proc/" + jvmpid + "/net/arp"},
                {"ospid", "cat /proc/" + jvmpid + "/net/sockstat"},
                {"ospid", "cat /proc/" + jvmpid + "/net/tcp"},
                {"ospid", "cat /proc/" + jvmpid + "/limits"},
                {"oshost", "cat /proc/cpuinfo"},
                {"oshost|osagent", "cat /proc/meminfo"},
                {"oshost|osagent", "zing-ps --acct2"},
                {"oshost", "dmidecode"},
                {"ospid", "ps -fp " + jvmpid + " -LP"},
                {"ospid", "ps -p " + jvmpid + " -o pcpu,pmem,rss,size,vsz,minflt,majflt,psr"},
                {"", "ps -a -o pcpu,pmem,rss,size,vsz,args --sort=-pcpu"},
                {"osnet", "netstat -ntap"},
                {"osenv", "cat /etc/SuSE-release /etc/os-release", "default"},
                {"osenv", "ec2-describe-instances", "-ec2 "},
                {"osenv", "ec2-describe-images", "-ec2 "},
                {"osenv", "ec2-describe-availability-zones", "-ec2 "},
                {"ospid|osagent", "cat /proc/swaps"},
                {"ospid|osagent", "vmstat 5 5"},
                {"osenv", "lsmod"},
                {"osenv", "ulimit -a"},
                {"osenv", "dmesg"},
                {"osenv", "mcelog"},
                {"osenv", "numactl --hardware"},
                {"osenv", "cat /proc/interrupts"},
                {"osenv", "chkconfig --list"},
                {"ospid", "numastat"},
                {"osenv", "rpm -qa"},
                {"osenv", "df -k"},
                {"ospid", "mpstat -P ALL 1 1"},
                {"osenv", "lsb_release -a"},
                {"oshost", "cat /proc/acpi/processor/CPU0/info"},
                {"ospid", "cat /proc/" + jvmpid + "/sched"},        // most interest information about thread migration inside numa-node
                {"ospid", "cat /proc/sched_debug"},                // may be much stuff not related to java process
                {"oshost", "cat /proc/sched"},
                {"osenv", "tuned-adm active"},
                {"osenv", "uptime"},
                {"osenv", "cat /etc/inittab"},
                {"osenv|osagent", "cat /sys/kernel/mm/transparent_hugepage/enabled"},
                {"osenv|osagent", "cat /boot/grub/menu.lst", ".*el5.*|.*el6.*|.*default.*"},
                {"osenv", "dpkg -l"}, // debian
                {"ospid|osagent", "numastat -p " + jvmpid},
                {"osenv", "ifconfig"},
                {"ospid", "pidstat -p " + jvmpid + " -dhurwIt"},
                {"osenv|osagent", "cat /sys/kernel/mm/redhat_transparent_hugepage/enabled"},  // rhel
                {"osenv", "cat /proc/buddyinfo"},   // information about not-used page chunks (2^zone_order) per each numa node
                {"ospid", "cat /proc/zoneinfo"},    // memory state per each numa node
                {"osenv", "free -lm"},
                {"osenv|osagent", "lscpu"},         // cpu architecture
              {"osenv", "find /boot -iname config-* -print | xargs -r egrep -e 'INTEL_IDLE|CONFIG_KPROBES'"},
                {"osenv", "cat /proc/vmstat"},
                {"osenv|osagent", "cat /sys/kernel/mm/redhat_transparent_hugepage/defrag"},  // rhel
                {"osenv|osagent", "cat /sys/kernel/mm/transparent_hugepage/defrag"},  // others
                { "osenv", "cat /etc/modprobe.d/onload.conf" },             // nics info
                { "osenv", "cat /etc/modprobe.d/mlx4_en" },                 // nics info
                {"", "ps -a -o pcpu,pmem,rss,size,vsz,args --sort=-rss"},
                {"", "cat /proc/stat"},
                {"osenv", "whoami"},
                {"osenv",
                        "cat /sys/devices/system/clocksource/clocksource0/available_clocksource"},
                {"osenv", "zing-ps -s"}, {"osenv", "cat /etc/zing/license"},
                {"osenv", "cat /etc/zing/pmem.conf"},
                {"osenv", "tail -v /etc/zing/pmem.conf.[0-99]"},
                {"osenv", "cat /etc/debian_version", "debian"},
                {"osenv", "zing-licensed --display_system_info"},
                {"osenv|osagent", "cat /etc/default/grub", ".*el7.*"},  // Grub2 (el7)
                {"osenv", "zing-ps -V"},  //zing-ps version
                {"osenv", "systemctl list-unit-files"},
                {"osenv", "systemctl list-dependencies runlevel5.target"},
                {"osenv", "cat /boot/grub2/grub.cfg", ".*el7.*"},  // Grub2 (el7)
                {"osenv", "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", ".*el7.*"},  // cpufreq driver
                {"osenv", "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_driver", ".*el7.*"},  // cpufreq driver
                {"osenv", "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", ".*el7.*"},  // cpufreq driver
                {"osenv", "cat /proc/sys/kernel/numa_balancing"},
                {"osenv", "find /sys/devices/system/node -name numastat -print -exec cat {} \\;"},
                {"osenv", "cat /proc/cmdline"},
        };

        // A new table and provider are built on every call and nothing is cached, so two calls
        // give two independent providers.
        return new OSCommandsProvider(env, cmds);
    }

}
