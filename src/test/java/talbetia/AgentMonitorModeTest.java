/*
 * Runs the talbetia.Agent and talbetia.MonitorMode entry points of TalbeTia.jar in child JVMs
 * through Child and matches what they print. Tests that need JVMs to inspect keep them in target
 * and plain. After each test, stop ends those JVMs and forcibly ends every process whose command
 * line names talbetia.MonitorMode. The agent's MonitorMode option starts such a JVM, and no Child
 * holds it.
 */
package talbetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talbetia.Child.assertHas;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of talbetia.Agent and talbetia.MonitorMode, each run in a child JVM as its user runs it.
 */
public class AgentMonitorModeTest {

    private Child target, plain;

    @After
    public void stop() {
        for (Child child : new Child[]{target, plain}) {
            if (child != null) {
                child.stop();
            }
        }
        // This catches the Monitor Mode JVM launched by the agent, which can outlive the child
        // that started it.
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("talbetia.MonitorMode"))
                .forEach(ProcessHandle::destroyForcibly);
    }

    @Test
    public void agentMainPrintsItsUsage() throws Exception {
        assertHas(Child.run("-cp", Child.JAR, "talbetia.Agent"),
                "[TalbeTia] Usage: java -javaagent:TalbeTia.jar[=MonitorMode]", "TalbeTia.jar must be");
    }

    @Test
    public void monitorModeWithOneArgumentPrintsItsUsage() throws Exception {
        assertHas(Child.run("-cp", Child.JAR, "talbetia.MonitorMode", "x"),
                "[MonMode] Usage: java [-DSetting=value ...] -cp TalbeTia.jar talbetia.MonitorMode", "NumIterations");
    }

    @Test
    public void agentInspectsItsApplicationJvmBeforeMain() throws Exception {
        // The Idle argument 0 makes the application end right after printing idle, so waitFor
        // returns soon.
        Child app = Child.java(Child.folder(), "-javaagent:" + Child.JAR, "-cp", Child.TEST_CLASSES, "talbetia.Child$Idle", "0");
        String out = app.waitFor(60);
        assertHas(out, "[TalbeTia] java.class.path = " + Child.TEST_CLASSES, "[TalbeTia] pid for this process " + app.pid(),
                "-- Dump VM Details", "Using Local Host", "Name:            " + app.pid() + "@");
        assertFalse(out, out.contains("Failed to connect"));
        // The agent's closing line must come before the application's idle line, which shows the
        // agent ran before main. The leading newline anchors idle at the start of a line.
        assertTrue(out, out.indexOf("[TalbeTia] End of Agent execution") < out.indexOf("\nidle"));
    }

    @Test
    public void agentMonitorModeOptionStartsMonitorModeBesideTheJar() throws Exception {
        // The MonitorMode option starts Monitor Mode beside the jar, and Monitor Mode writes
        // runAgentMode.log there. So the jar, its script and its settings files are copied into a
        // folder of their own.
        File dir = Child.distFolder();
        String jar = new File(dir, "TalbeTia.jar").getPath();
        String out = Child.java(Child.folder(), "-javaagent:" + jar + "=MonitorMode", "-cp", jar + ":" + Child.TEST_CLASSES,
                "talbetia.Child$Idle", "0").waitFor(60);
        assertHas(out, "Starting seperate TalbeTia JVM in Monitor Mode", "New process started", "End of Agent execution", "idle");
        File log = new File(dir, "runAgentMode.log");
        // The Monitor Mode JVM goes on after the agent's JVM has ended. The log is polled every
        // 200 ms for up to 30 seconds, and a log that doesn't exist yet reads as empty.
        long end = System.currentTimeMillis() + 30_000;
        String text = "";
        while (!text.contains("Locating Java instances") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        assertHas(text, "[MonMode] Starting execution using", "[MonMode] Locating Java instances");
    }

    @Test
    public void monitorModeInspectsJvmsWithAndWithoutAJmxPort() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        plain = Child.target(null);
        // NumIterations=1 and SleepTime=100 make Monitor Mode finish after one short pass, and
        // JustPid limits it to the JVM with the JMX port.
        String out = Child.run("-DNumIterations=1", "-DSleepTime=100", "-DJustPid=" + target.pid(), "-cp", Child.JAR, "talbetia.MonitorMode");
        assertHas(out, "[MonMode] Port is " + port, "Name:            " + target.pid() + "@", "Monitor Mode Completed");
        // The JVM without a port is expected to report port 0 and to be inspected through the Java
        // commands, limited to row 0, without any JMX dump.
        out = Child.run("-DNumIterations=1", "-DSleepTime=100", "-DJustPid=" + plain.pid(), "-DFilter=[0]",
                "-cp", Child.JAR, "talbetia.MonitorMode");
        assertHas(out, "[MonMode] Port is 0", "-class " + plain.pid(), "[JCMD 0] Loaded", "[0] ExitCode: 0");
        assertFalse(out, out.contains("Failed to connect") || out.contains("-- Dump VM Details"));
    }
}
