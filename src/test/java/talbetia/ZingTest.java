/*
 * Starts a target child JVM, then runs the packaged jar, or the talbetia.Old_Main class from it,
 * with MonitorZing enabled, and checks that the output reports that child's pid. Each test creates
 * its own target and stopTarget ends it after the test.
 */
package talbetia;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * -DMonitorZing=true with stubs/zing-ps first on PATH (Child puts it there).
 */
public class ZingTest {

    private Child target;

    @After
    public void stopTarget() {
        target.stop();
    }

    @Test
    public void mainFindsTheJavaProcessesThroughZingPs() throws Exception {
        target = Child.target(Child.freePort());
        String out = Child.run("-DMonitorZing=true", "-jar", Child.JAR);
        // Needs a line "Found = [n] " whose comma-separated fields hold the target pid, followed
        // by a path ending in /bin/java and a space.
        assertTrue(out, out.matches("(?s).*Found = \\[\\d+\\] [^,]+," + target.pid() + ",\\S*/bin/java .*"));
        assertTrue(out, out.contains("-- Environment dump"));
    }

    @Test
    public void oldMainFindsTheJavaProcessesThroughZingPs() throws Exception {
        target = Child.target(Child.freePort());
        Child old = Child.java(Child.folder(), "-DMonitorZing=true", "-DFilter=[0]", "-cp", Child.JAR, "talbetia.Old_Main");
        // Old_Main keeps running, so output is read only until the second ZCMD call, waiting at
        // most 60, and then the process is stopped.
        String out = old.until("Calling Zing Command - \\[ZCMD\\] 1", 60);
        old.stop();
        assertTrue(out, out.contains("[ZCMD] - Found Zing Java Instance " + target.pid() + "\n"));
    }
}
