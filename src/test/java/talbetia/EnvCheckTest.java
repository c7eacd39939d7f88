/*
 * Starts two idle JVMs, one with a JMX port and one without, then runs talbetia.EnvCheck with only
 * row 0. It checks that EnvCheck inspects the first over JMX and the second through the Java
 * commands. The output must end with the END line.
 */
package talbetia;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * talbetia.EnvCheck on this host, run in a child JVM as its user runs it.
 */
public class EnvCheckTest {

    private Child target, plain;

    @After
    public void stop() {
        target.stop();
        plain.stop();
    }

    @Test
    public void inspectsEachJavaProcessOverJmxOrTheCommands() throws Exception {
        target = Child.target(Child.freePort());
        plain = Child.target(null);
        String out = Child.run("-DFilter=[0]", "-cp", Child.JAR, "talbetia.EnvCheck");
        // (?s) lets .* cross lines, and [^\n]*\n requires the CALL line to follow right after that
        // pid's Inspecting line.
        assertTrue(out, out.matches("(?s).*Inspecting process " + target.pid() + ": [^\n]*\n\\[EnvCheck\\] CALL TalbeTia via JMX\n.*"));
        assertTrue(out, out.contains("Name:            " + target.pid() + "@"));
        assertTrue(out, out.matches("(?s).*Inspecting process " + plain.pid() + ": [^\n]*\n\\[EnvCheck\\] CALL TalbeTia via Java Commands " + plain.pid() + " .*"));
        assertTrue(out, out.contains("-class " + plain.pid()));
        assertTrue(out, out.contains("Calling Local Operating System Command: [0] hostname"));
        // endsWith requires END to be the very last line printed.
        assertTrue(out, out.contains("Found myself, no need to inspect") && out.endsWith("[EnvCheck] END\n"));
    }
}
