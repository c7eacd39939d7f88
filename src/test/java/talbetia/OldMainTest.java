/*
 * Runs talbetia.Old_Main from TalbeTia.jar in child JVMs through Child and matches its output and
 * trend log. Tests that probe over JMX start an idle target JVM, and stopTarget ends it after each
 * test. The Trend and Watch runs don't end by themselves, so they are read with until() and
 * stopped.
 */
package talbetia;

import static org.junit.Assert.assertTrue;
import static talbetia.Child.assertHas;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of talbetia.Old_Main on this host, each run in a child JVM as its user runs it.
 */
public class OldMainTest {

    private Child target;

    @After
    public void stopTarget() {
        if (target != null) {
            target.stop();
        }
    }

    @Test
    public void oneArgumentPrintsUsage() throws Exception {
        assertHas(Child.run("-cp", Child.JAR, "talbetia.Old_Main", "x"), "No parameters passed.", "Usage: java");
    }

    @Test
    public void noArgumentProbesItsOwnJvm() throws Exception {
        // With no arguments, Old_Main probes its own JVM and prints BootClassPath as unsupported.
        assertHas(Child.run("-cp", Child.JAR, "talbetia.Old_Main"), "Using Local Host", "BootClassPath: <unsupported>",
                "Memory Details", "\tHeap Usage: ", "Execution completed");
    }

    @Test
    public void jmxTargetWithCfgProbesOsRowAndDocker() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        // distFolder supplies the cfg file that PrintMBeans uses. Filter limits the operating
        // system rows to row 0, and Docker adds its group.
        String out = Child.java(Child.distFolder(), "-DPrintMBeans=true", "-DNetworkEnabled=true", "-DFilter=[0]",
                "-DDocker=true", "-cp", Child.JAR, "talbetia.Old_Main", "localhost", port).waitFor(120);
        assertHas(out, "Using Remote Host localhost:" + port, "\tName: " + target.pid() + "@", "Memory Details",
                "Adding probe for java.lang:type=Threading", "Name: ThreadCount Value: ",
                "Calling Operating System Command - [0] hostname", "[0] 0\n",
                "Calling Docker Command - [DOCKER 0] docker info", "[DOCKER 11] ", "Execution completed");
    }

    @Test
    public void trendSamplesTheTargetAndWritesItsLog() throws Exception {
        // With many idle application threads the average rate soon falls to 0, and sampling goes on.
        String port = Child.freePort();
        // 2000 parked threads are started before the target prints idle.
        target = Child.target(port, "-Dthreads=2000");
        File dir = Child.folder();
        Child old = Child.java(dir, "-DTrend=true", "-DTrendSleep=250", "-cp", Child.JAR, "talbetia.Old_Main", "localhost", port);
        // This matches a row whose third and fourth columns are 0, followed by the start of a
        // further row. That shows sampling goes on after the average reaches 0.
        String zeroAverage = "(?m)^\\d+,\\t\\t\\d+,\\t\\t0,\\t\\t0,.*\\n\\d+,\\t\\t";
        String out = old.until(zeroAverage, 60);
        old.stop();
        assertHas(out, "Starting Trending analysis", "Time,\t\tRate,");
        assertTrue(out, java.util.regex.Pattern.compile(zeroAverage).matcher(out).find());
        assertHas(new String(Files.readAllBytes(new File(dir, "talbeTiaTrend.log").toPath())), "Starting Trend on");
    }

    @Test
    public void watchSamplesTheWatchFileAttributesAfterGeneratedBeans() throws Exception {
        // Watch runs together with GenerateMBeans, and the watched attributes come from the
        // talbeTia.watch file copied by distFolder.
        Child old = Child.java(Child.distFolder(), "-DWatch=true", "-DGenerateMBeans=true", "-cp", Child.JAR, "talbetia.Old_Main");
        String out = old.until("(?m)^1, \\d+,", 30);
        old.stop();
        assertHas(out, "Sample, Time, Uptime, ThreadCount, LoadedClassCount\n");
        // Row 0 must hold the sample index and at least three more numbers, the first two
        // separated by a comma alone.
        assertTrue(out, out.matches("(?s).*\\n0, \\d+,\\d+(,\\d+)+\\n.*"));
    }
}
