package talbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talbetia.Child.assertHas;

import talbetia.output.OutputBuffer;
import talbetia.process.ProcessUtils;
import talbetia.process.RemoteProcessBuilder;
import talbetia.remote.PasswordBasedAuth;
import talbetia.remote.RemoteConnectionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that reach other hosts over SSH, run against the local SSH server that stands in for
 * them (LocalSshd).
 */
public class RemoteTest {

    private Child target;

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns at once when a server already exists, so it runs only once per test JVM.
        LocalSshd.start();
    }

    @After
    public void stopTarget() {
        if (target != null) {
            target.stop();
        }
    }

    /**
     * The settings come first so the -D options precede -jar or -cp. For example, the RMT settings
     * plus -jar and the jar give five arguments.
     */
    private static String[] args(String[] settings, String... rest) {
        List<String> all = new ArrayList<>(Arrays.asList(settings));
        all.addAll(Arrays.asList(rest));
        return all.toArray(new String[0]);
    }

    @Test
    public void commandGroupsRunOnRmtHostWhenTheTargetIsNotLocal() throws Exception {
        target = Child.target(null);
        // The count is taken before the run, so the difference counts only this run's connections.
        int connections = LocalSshd.connections.get();
        String out = Child.run(args(LocalSshd.settings("RMT"), "-DJCMD=true", "-DJCMDPid=" + target.pid(),
                "-DNetworkEnabled=true", "-DFilter=[0]", "-jar", Child.JAR));
        assertHas(out, "Calling Remote Java System Command: [RJCMD 0] ", "[RJCMD 0] Loaded", "[RJCMD 0] ExitCode: 0",
                "Calling Remote Operating System Command: [0] hostname", "[0] ExitCode: 0");
        // Every command of both groups goes through one SSH connection.
        assertEquals(1, LocalSshd.connections.get() - connections);
    }

    @Test
    public void scriptsModeRunsTheGroupInOneRemoteShell() throws Exception {
        target = Child.target(null);
        String out = Child.run(args(LocalSshd.settings("RMT"), "-DJCMD=true", "-DJCMDPid=" + target.pid(),
                "-DCGR_USE_SCRIPTS=true", "-DNetworkEnabled=true", "-DFilter=[0]", "-jar", Child.JAR));
        assertHas(out, "; Calling Remote Operating System Command: [0] hostname", "[0] ExitCode: 0", "[RJCMD 0] Loaded");
    }

    @Test
    public void hypervisorGroupsRunOnTheirHosts() throws Exception {
        // The nested calls flatten the ESX, KVM and XEN settings into one array of nine -D
        // options.
        String[] hosts = args(LocalSshd.settings("ESX"), args(LocalSshd.settings("KVM"), LocalSshd.settings("XEN")));
        String out = Child.run(args(hosts, "-DESXProbe=true", "-DKVMProbe=true", "-DXENProbe=true",
                "-DEnvironmentEnabled=true", "-DFilter=[1]", "-jar", Child.JAR));
        // Status 127 is what /bin/sh -c returns when a command can't be found, and the test
        // expects it for these rows.
        assertHas(out, "Calling Remote ESX System Command: [RESX 0] cat /etc/issue", "[RESX 2] MemTotal:",
                "[RESX 6] ExitCode: 127", "Calling Remote KVM System Command: [RKVM 1] cat /proc/cpuinfo",
                "[RKVM 2] ExitCode: 0", "Calling Remote XEN System Command: [RXEN 0] xm list", "[RXEN 0] ExitCode: 127",
                "Calling Local Operating System Command: [1] uname -a");
    }

    @Test
    public void latencyMonitorReadsSchedDebugOfRmtHost() throws Exception {
        Child main = Child.java(Child.folder(), args(LocalSshd.settings("RMT"), "-DLatency=true", "-DLatencyTime=300",
                "-jar", Child.JAR));
        // The run keeps collecting, so the test waits for Control + C followed by two sched debug
        // readings, then stops it.
        String out = main.until("(?s)Control \\+ C.*(?i:sched.?debug).*(?i:sched.?debug)", 60);
        main.stop();
        assertHas(out, "-- Latency Monitor", "[LAT] Connecting to tester@127.0.0.1", "[LAT] Collection frequency: 300");
        assertTrue(out, out.matches("(?s).*Control \\+ C.*(?i:sched.?debug).*(?i:sched.?debug).*"));
    }

    @Test
    public void envCheckInspectsAPidOnRmtHost() throws Exception {
        target = Child.target(null);
        String out = Child.run(args(LocalSshd.settings("RMT"), "-DJustPid=" + target.pid(), "-DFilter=[0]",
                "-cp", Child.JAR, "talbetia.EnvCheck"));
        assertHas(out, "[EnvCheck] Inspecting process " + target.pid() + ": java ",
                "[EnvCheck] CALL TalbeTia via Java Commands " + target.pid(), "[RJCMD 0] Loaded",
                "Calling Remote Operating System Command: [0] hostname", "[EnvCheck] END");
    }

    @Test
    public void oldMainProbesTheRemoteHosts() throws Exception {
        target = Child.target(null);
        String[] hosts = args(LocalSshd.settings("RMT"), args(LocalSshd.settings("ESX"),
                args(LocalSshd.settings("KVM"), LocalSshd.settings("XEN"))));
        // Old_Main is given JAVA_HOME set to the bin folder of the test's own Java.
        List<String> command = new ArrayList<>(Arrays.asList("env", "JAVA_HOME=" + System.getProperty("java.home") + "/bin", "java"));
        command.addAll(Arrays.asList(args(hosts, "-DRMTProbe=true", "-DEnvironmentEnabled=true", "-DFilter=[1]",
                "-DRJCMD=true", "-DRJCMDPid=" + target.pid(), "-DESXProbe=true", "-DKVMProbe=true", "-DXENProbe=true",
                "-DLatency=true", "-DLatencyTime=300", "-cp", Child.JAR, "talbetia.Old_Main")));
        Child old = Child.command(Child.folder(), command.toArray(new String[0]));
        // Waiting for two [LAT 0] lines means at least two latency samples were read before
        // stopping.
        String out = old.until("\\[LAT 0\\][^\\n]*\\n(.|\\n)*\\[LAT 0\\]", 120);
        old.stop();
        assertHas(out, "Calling ESX System Command - [ESX 0] cat /etc/issue", "[ESX 2]MemTotal:",
                "Calling Remote System Command - [RMT 1] uname -a", "[RMT 1]Linux",
                "[RJCMD 0]Loaded", "Calling KVM System Command - [KVM 2] cat /proc/meminfo", "[KVM 2]MemTotal:",
                "Calling XEN System Command - [XEN 0] xm list", "Connecting to 127.0.0.1 as tester", "[LAT 0]");
    }

    @Test
    public void remoteCommandsGetTheirArgumentsUnchanged() throws Exception {
        RemoteConnectionInfo host = new RemoteConnectionInfo("127.0.0.1", new PasswordBasedAuth(LocalSshd.USER, LocalSshd.PASS));
        OutputBuffer out = new OutputBuffer(1024);
        // The arguments hold a quote, a double space, $, a semicolon and backticks. The output
        // equals them joined by bars only if none was split or expanded on the way.
        assertEquals(0, ProcessUtils.execute(new RemoteProcessBuilder(host, "printf", "%s|", "it's", "a  b", "$HOME;`x`"),
                out, null).getExitCode());
        assertEquals("it's|a  b|$HOME;`x`|", out.asString());

        OutputBuffer merged = new OutputBuffer(1024);
        // redirectError(true) sends the standard error into the same buffer, and the remote exit
        // status 3 comes back as the exit code.
        assertEquals(3, ProcessUtils.execute(new RemoteProcessBuilder(host, "sh", "-c", "echo oops >&2; exit 3")
                .redirectError(true), merged, null).getExitCode());
        assertEquals("oops", merged.asString());
    }

    @Test
    public void aRefusedLoginGivesAProcessInfoWithoutCommandLine() throws Exception {
        RemoteConnectionInfo host = new RemoteConnectionInfo("127.0.0.1", new PasswordBasedAuth(LocalSshd.USER, "wrong"));
        // A refused login yields process info with an empty command line instead of an exception.
        assertTrue(ProcessUtils.getProcessInfo(host, "1").getCmd().isEmpty());
    }
}
