/*
 * Checks each mode of java -jar TalbeTia.jar by running it in a child JVM through Child, then
 * matching its printed text, exit status and the log files it writes. Each run gets a fresh
 * temporary folder, or a distFolder copy holding talbeTia.cfg and talbeTia.watch. Tests that
 * inspect another JVM keep an idle one in target, and stopTarget ends it after every test. Trend,
 * TrendLocal and Watch keep sampling, so those tests read output with until() and then stop the
 * child.
 */
package talbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talbetia.Child.assertHas;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of talbetia.Main (java -jar TalbeTia.jar), each run in a child JVM as its user runs it.
 */
public class MainTest {

    private Child target;

    @After
    public void stopTarget() {
        if (target != null) {
            target.stop();
        }
    }

    @Test
    public void oneArgumentPrintsUsageAndEndsWithStatusOne() throws Exception {
        Child main = Child.java(Child.folder(), "-jar", Child.JAR, "x");
        assertHas(main.waitFor(60), "Usage: java [-DSetting=value ...] -jar TalbeTia.jar", "PrintMBeans");
        // waitFor has returned, so the process has ended and exitValue can be read.
        assertEquals(1, main.process.exitValue());
    }

    @Test
    public void noArgumentInspectsItsOwnJvm() throws Exception {
        // Child.command skips the -DSafetyCheck=false that Child.java adds, so the safety check
        // section runs and is printed.
        Child main = Child.command(Child.folder(), "java", "-jar", Child.JAR);
        String out = main.waitFor(60);
        assertHas(out, "-- Environment dump", "-- Critical safety settings validation [SafetyCheck]",
                "  ExitCode: 0", "-- Dump VM Details", "Using Local Host", "Name:            " + main.pid() + "@");
    }

    @Test
    public void hostAndPortInspectThatJvm() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        // ShowDeadlocks and ForceGC add the thread dump of the target's main thread and the remote
        // GC line to the usual JVM details.
        String out = Child.run("-DShowDeadlocks=true", "-DForceGC=true", "-jar", Child.JAR, "localhost", port);
        assertHas(out, "Using Local Host", "Name:            " + target.pid() + "@",
                "java.class.path:", Child.TEST_CLASSES, "[ThreadDump] ID: 1; Name: main",
                "Remote GC invoked");
    }

    @Test
    public void jmxUserAndPassLogInToAProtectedPort() throws Exception {
        File password = new File(Child.folder(), "jmxremote.password");
        Files.write(password.toPath(), "monitorRole s3cret\n".getBytes());
        // The JDK's JMX agent refuses a password file that others can read, so the file is made
        // readable and writable by its owner only.
        Files.setPosixFilePermissions(password.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        String port = Child.freePort();
        target = Child.idle("-Dcom.sun.management.jmxremote.port=" + port,
                "-Dcom.sun.management.jmxremote.password.file=" + password, "-Dcom.sun.management.jmxremote.ssl=false");
        // Without credentials the connection must fail and print the hint. The second run supplies
        // the role and password written above.
        assertHas(Child.run("-jar", Child.JAR, "localhost", port), "Failed to connect to: service:jmx:rmi:",
                "Add the parameter -DJMXUser and -DJMXPass to the script.");
        assertHas(Child.run("-DJMXUser=monitorRole", "-DJMXPass=s3cret", "-jar", Child.JAR, "localhost", port),
                "Name:            " + target.pid() + "@");
    }

    @Test
    public void portThatNobodyListensOnIsReported() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connection must fail.
        String port = Child.freePort();
        assertHas(Child.run("-jar", Child.JAR, "localhost", port),
                "Failed to connect to: service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
    }

    @Test
    public void printMBeansPrintsTheAttributesOfTalbeTiaCfg() throws Exception {
        // distFolder supplies talbeTia.cfg. The test expects ThreadCount with an Integer value,
        // and no LoadedClassCount, in the dump.
        String out = Child.java(Child.distFolder(), "-DPrintMBeans=true", "-jar", Child.JAR).waitFor(60);
        assertHas(out, "-- Dumping MBeans State", "Name: java.lang:type=Memory", "Attribute: HeapMemoryUsage",
                "Name: java.lang:type=Threading");
        assertTrue(out, out.matches("(?s).*Attribute: ThreadCount +\\[Integer\\] +\\d+.*"));
        assertFalse(out, out.contains("Attribute: LoadedClassCount"));
    }

    @Test
    public void generateMBeansDumpsEveryMBeanWithoutAMode() throws Exception {
        // Reading BootClassPath fails; the attributes after it keep their indentation.
        assertHas(Child.run("-DGenerateMBeans=true", "-jar", Child.JAR),
                "-- Dumping MBeans State", "Name: java.lang:type=ClassLoading", "Attribute: LoadedClassCount",
                "[W] java.lang.UnsupportedOperationException", "\n    Attribute: Uptime ");
    }

    @Test
    public void safetyCheckEndsTheRunWhenBothHugePageKindsAreInUse() throws Exception {
        File bin = Child.folder();
        File cat = new File(bin, "cat");
        // This script stands in for cat and prints both huge page kinds as in use. Placed first on
        // PATH, it makes the safety check see a dangerous combination.
        Files.write(cat.toPath(), "#!/bin/sh\necho 'AnonHugePages:    2048 kB'\necho 'HugePages_Total:       4'\n".getBytes());
        assertTrue(cat.setExecutable(true));
        // The check is enabled here because env and Child.command add no -DSafetyCheck=false.
        Child main = Child.command(Child.folder(), "env", "PATH=" + bin + ":" + System.getenv("PATH"),
                "java", "-jar", Child.JAR);
        assertHas(main.waitFor(60), "Found invalid AnonHugePages:", "Found invalid HugePages_Total:",
                "A dangerous combination of AnonHugePages and HugePages_Total - program terminating");
        // The terminating run is expected to end with status 255.
        assertEquals(255, main.process.exitValue());
    }

    @Test
    public void categoriesAndFilterChooseTheOperatingSystemRows() throws Exception {
        // Filter names rows 0 and 10, but only row 0 is expected. Row 10 must stay out, so Filter
        // only narrows the rows of the categories turned on.
        String out = Child.run("-DNetworkEnabled=true", "-DFilter=[0,10]", "-jar", Child.JAR);
        assertHas(out, "-- Operating System Commands", "Calling Local Operating System Command: [0] hostname",
                "[0] ExitCode: 0", "NetworkEnabled:     true");
        assertFalse(out, out.contains("[10] ") || out.contains("[18] "));
    }

    @Test
    public void distroKeepsTheRowsWhosePatternMatches() throws Exception {
        // With Distro=debian, rows 1 and 69 run while rows 3 and 19 are dropped, although all four
        // are named in Filter.
        String out = Child.run("-DEnvironmentEnabled=true", "-DDistro=debian", "-DFilter=[1,3,19,69]", "-jar", Child.JAR);
        assertHas(out, "[1] ExitCode: 0", "[69] ExitCode:");
        assertFalse(out, out.contains("[3] ") || out.contains("[19] "));
    }

    @Test
    public void scriptsModeRunsTheGroupInOneShell() throws Exception {
        String out = Child.run("-DCGR_USE_SCRIPTS=true", "-DNetworkEnabled=true", "-DFilter=[0]", "-jar", Child.JAR);
        // The leading semicolon marks the command as echoed from the one shell that runs the whole
        // group.
        assertHas(out, "; Calling Local Operating System Command: [0] hostname", "[0] ExitCode: 0");
    }

    @Test
    public void jcmdRunsTheJavaToolsOnThePid() throws Exception {
        target = Child.target(null);
        String out = Child.run("-DJCMD=true", "-DJCMDPid=" + target.pid(), "-jar", Child.JAR);
        // Rows 0 and 13 must both show the target pid, and no JMX dump is expected because no host
        // or port is given.
        assertHas(out, "-- Java System Commands", "Calling Local Java System Command: [JCMD 0] ",
                "-class " + target.pid(), "[JCMD 0] Loaded", "[JCMD 0] ExitCode: 0",
                "[JCMD 13] " + target.pid() + ":");
        assertFalse(out, out.contains("-- Dump VM Details"));
    }

    @Test
    public void jcmdWithoutAPidIsAnError() throws Exception {
        Child main = Child.java(Child.folder(), "-DJCMD=true", "-jar", Child.JAR);
        assertHas(main.waitFor(60), "JCMD mode is enabled, but none of JCMDPid, MonitorJava/MonitorZing was specified. Exiting.");
        // JCMD without any pid source ends the run with status 1.
        assertEquals(1, main.process.exitValue());
    }

    @Test
    public void dockerRunsItsGroup() throws Exception {
        String out = Child.run("-DDocker=true", "-jar", Child.JAR);
        // Row 0 may end with any status, while row 12 must end with 0.
        assertHas(out, "-- Docker Commands", "Calling Local Docker Command: [DOCKER 0] docker info",
                "[DOCKER 0] ExitCode: ", "[DOCKER 12] ExitCode: 0");
    }

    @Test
    public void monitorJavaFindsTheRunningJavaProcesses() throws Exception {
        target = Child.target(Child.freePort());
        String out = Child.run("-DMonitorJava=true", "-jar", Child.JAR);
        // The Found line must list the target's pid after a bracketed index and one more field.
        assertTrue(out, out.matches("(?s).*Found = \\[\\d+\\] \\S+ +" + target.pid() + " .*"));
        assertHas(out, "-- Environment dump");
    }

    @Test
    public void trendPrintsGcRowsAndWritesItsLog() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        File dir = Child.folder();
        Child main = Child.java(dir, "-DTrend=true", "-jar", Child.JAR, "localhost", port);
        // The pattern needs a number row followed by the start of another, so at least one full
        // sample line has been printed before stopping.
        String out = main.until("(?m)^ +\\d+, +[\\d.-]+, .*\\n +\\d+, ", 30);
        main.stop();
        assertHas(out, "-- GC Monitor", "Local Trend Monitor [CPU/Memory/GC]", "CollectionCount");
        // The trend log is written into the child's working folder.
        assertHas(new String(Files.readAllBytes(new File(dir, "talbeTiaTrend.log").toPath())), "Local Trend Monitor");
    }

    @Test
    public void trendLocalPrintsPerformanceRowsAndWritesItsLog() throws Exception {
        File dir = Child.folder();
        Child main = Child.java(dir, "-DTrendLocal=true", "-jar", Child.JAR);
        String out = main.until("(?m)^ +\\d+, +\\d+, .*\\n +\\d+, ", 30);
        main.stop();
        assertHas(out, "-- Performance Monitor", "Rate        Churn");
        assertHas(new String(Files.readAllBytes(new File(dir, "performanceMonitor.log").toPath())), "Performance Trend Monitor");
    }

    @Test
    public void watchSamplesTheTalbeTiaWatchAttributes() throws Exception {
        Child main = Child.java(Child.distFolder(), "-DWatch=true", "-jar", Child.JAR);
        // Waiting for sample 2 guarantees that sample 1's line is complete.
        String out = main.until("(?m)^ +2, +\\d+, ", 30);
        main.stop();
        assertHas(out, "-- MBeans Monitor", "LoadedClassCount", "Uptime", "ThreadCount");
        // Sample 1 must carry four numeric values after its index: one for each of the three
        // watched attributes named above, plus one more.
        assertTrue(out, out.matches("(?s).*\\n +1, +\\d+, +\\d+, +\\d+, +\\d+\\n.*"));
    }

    @Test
    public void latencyWithoutRemoteSettingsIsAnError() throws Exception {
        // Latency needs the RMT host settings, and this run gives none.
        assertHas(Child.run("-DLatency=true", "-jar", Child.JAR), "[E] Latency monitor requires remote connection!");
    }

    @Test
    public void modeTurnsOnItsCategoriesAndMBeanDumps() throws Exception {
        String port = Child.freePort();
        target = Child.target(port);
        // The third argument JVMCheck picks a mode, which turns on the process and monitor
        // categories and MBean dumps. Filter then limits the rows to 10.
        String out = Child.java(Child.distFolder(), "-DFilter=[10]", "-jar", Child.JAR, "localhost", port, "JVMCheck")
                .waitFor(120);
        assertHas(out, "ProcessEnabled:      true", "Monitor:             true", "Attribute: HeapMemoryUsage",
                "Name: java.lang:type=ClassLoading", "[10] Max open files");
        // Counts dump headers by splitting: two headers give three pieces, and 3 - 1 = 2, so
        // exactly two dumps are expected.
        assertEquals(2, out.split("-- Dumping MBeans State -+  \\[started").length - 1);
    }

    @Test
    public void generateScriptWritesAScriptThatBashRuns() throws Exception {
        File dir = Child.folder();
        // GenerateScript writes probe.sh instead of inspecting, so no environment dump is printed.
        String out = Child.java(dir, "-DGenerateScript=true", "-DTalbeTiaScript=probe.sh", "-DNetworkEnabled=true",
                "-DFilter=[0]", "-jar", Child.JAR).waitFor(60);
        assertHas(out, "Please ask the System Admin to execute the script");
        assertFalse(out, out.contains("-- Environment dump"));
        // bash runs the generated script in the same folder, as the system admin would.
        String script = Child.command(dir, "bash", "probe.sh").waitFor(60);
        assertHas(script, "NetworkEnabled:     true", "-- Local Operating System Commands ",
                "; Calling Local Operating System Command: [0] hostname", "[0] ExitCode: 0");
        // The script must write to TalbeTiaScript.log exactly what it prints.
        assertEquals(script, new String(Files.readAllBytes(new File(dir, "TalbeTiaScript.log").toPath())));
    }
}
