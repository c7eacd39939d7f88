/*
 * Dumps the Globals built from this JVM's own process info and checks that several expected lines
 * appear. It also checks that every line with a colon after its first character pads with spaces
 * so the value starts at index 21.
 */
package talbetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import talbetia.process.ProcessUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The Environment dump's layout.
 */
public class GlobalsTest {

    @Test
    public void dumpStartsEveryValueInOneColumn() {
        Globals env = new Globals(ProcessUtils.getLocalProcessInfo(JVMInfo.getDefault().getPID()), null);
        StringWriter text = new StringWriter();
        env.dump(new PrintWriter(text, true));
        List<String> lines = Arrays.asList(text.toString().split("\n"));
        assertTrue(text.toString(), lines.containsAll(Arrays.asList("SafetyCheck:         true", "[none]",
                "JMX Connection", "--------------", "NativeCallsEnabled:  false",
                "ESXProbe:            false; ESXHost: null; ESXUser: null")));
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // For "SafetyCheck:", the colon is at index 11, so nine spaces fill indexes 12 to
                // 20. A colon at index 21 or later would make substring throw.
                assertEquals(line, "", line.substring(colon + 1, 21).trim());
                assertTrue(line, line.charAt(21) != ' ');
            }
        }
    }
}
