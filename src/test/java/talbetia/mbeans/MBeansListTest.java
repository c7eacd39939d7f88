/*
 * Writes config text to a temporary file, loads it through addFromConfigFile against
 * MBeansSupport.init(), and compares the bean-to-attribute result as text. In that text a "!" line
 * names an attribute of the bean named before it. Unknown beans and attributes are dropped,
 * repeated bean names merge, and a misplaced or malformed line ends reading.
 */
package talbetia.mbeans;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.ObjectName;

import org.junit.Test;

/**
 * Reading talbeTia.cfg and talbeTia.watch: what is kept, what is skipped, where reading stops.
 */
public class MBeansListTest {

    private static String load(String config) throws Exception {
        File file = File.createTempFile("talbeTia", ".cfg");
        file.deleteOnExit();
        Files.write(file.toPath(), config.getBytes());
        MBeansList list = new MBeansList(MBeansSupport.init());
        list.addFromConfigFile(file.getPath());
        // A TreeMap keyed by the name's text makes the expected string independent of entrySet
        // order.
        Map<String, Set<String>> result = new TreeMap<>();
        for (Map.Entry<ObjectName, Set<String>> entry : list.entrySet()) {
            result.put(entry.getKey().toString(), entry.getValue());
        }
        return result.toString();
    }

    @Test
    public void keepsTheBeansAndAttributesThatExist() throws Exception {
        // A trailing "# note" does not stop HeapMemoryUsage from being kept. Threading drops out
        // because its only attribute is unknown. The two Runtime blocks merge into [Uptime,
        // VmName].
        assertEquals("{java.lang:type=Memory=[HeapMemoryUsage], java.lang:type=Runtime=[Uptime, VmName]}",
                load("# comment\njava.lang:type=Memory\n!HeapMemoryUsage\n!NoSuchAttribute  # note\n"
                        + "java.lang:type=Threading\n!NoSuchAttribute\njava.lang:type=NoSuchBean\n!Uptime\n\n"
                        + "java.lang:type=Runtime\n!Uptime\njava.lang:type=Runtime\n!VmName\n"));
    }

    @Test
    public void stopsAtAnAttributeBeforeAnyNameOrAtAMalformedName() throws Exception {
        // An attribute before any bean name ends reading, so even the valid Runtime block after it
        // is lost. Below, "not a name" ends reading, so Memory is lost.
        assertEquals("{}", load("!Uptime\njava.lang:type=Runtime\n!Uptime\n"));
        assertEquals("{java.lang:type=Runtime=[Uptime]}",
                load("java.lang:type=Runtime\n!Uptime\nnot a name\njava.lang:type=Memory\n!HeapMemoryUsage\n"));
    }
}
