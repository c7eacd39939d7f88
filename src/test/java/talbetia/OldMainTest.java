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
        assertHas(Child.run("-cp", Child.JAR, "talbetia.Old_Main"), "Using Local Host", "BootClassPath: <unsupported>",
                "Memory Details", "\tHeap Usage: ", "Execution completed");
    }

    @Test
    public void jmxTargetWithCfgProbesOsRowAndDocker() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        String out = Child.java(Child.distFolder(), "-DPrintMBeans=true", "-DNetworkEnabled=true", "-DFilter=[0]",
                "-DDocker=true", "-cp", Child.JAR, "talbetia.Old_Main", "localhost", port).waitFor(120);
        assertHas(out, "Using Remote Host localhost:" + port, "\tName: " + target.pid() + "@", "Memory Details",
                "Adding probe for java.lang:type=Threading", "Name: ThreadCount Value: ",
                "Calling Operating System Command - [0] hostname", "[0] 0\n",
                "Calling Docker Command - [DOCKER 0] docker info", "[DOCKER 11] ", "Execution completed");
    }

    @Test
    public void trendSamplesTheTargetAndWritesItsLog() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        File dir = Child.folder();
        Child old = Child.java(dir, "-DTrend=true", "-DTrendSleep=100", "-cp", Child.JAR, "talbetia.Old_Main", "localhost", port);
        String out = old.until("(?m)^\\d+,\\t\\t\\d+,.*\\n\\d+,\\t\\t", 60);
        old.stop();
        assertHas(out, "Starting Trending analysis", "Time,\t\tRate,");
        assertTrue(out, out.matches("(?s).*\\n\\d+,\\t\\t\\d+,\\t\\t-?\\d+,.*\\n\\d+,\\t\\t.*"));
        assertHas(new String(Files.readAllBytes(new File(dir, "talbeTiaTrend.log").toPath())), "Starting Trend on");
    }
}
