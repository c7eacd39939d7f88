package talbetia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a program in a child process, as its user starts it, in a working folder of
 * its own, and collects what it prints (standard output and error together).
 */
final class Child {

    static final String JAR = new File("target/TalbeTia.jar").getAbsolutePath();
    static final String TEST_CLASSES = new File("target/test-classes").getAbsolutePath();

    final Process process;
    private final StringBuffer output = new StringBuffer();

    private Child(File dir, List<String> command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
        process = pb.start();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream in = process.getInputStream()) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    output.append(new String(buf, 0, n));
                }
            } catch (IOException ex) {
                // the child was ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts java with these arguments in dir. */
    static Child java(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-DSafetyCheck=false", "-DCGR_SLEEP_SECONDS=0"));
        command.addAll(Arrays.asList(args));
        return new Child(dir, command);
    }

    static Child command(File dir, String... command) throws IOException {
        return new Child(dir, Arrays.asList(command));
    }

    /** Runs java with these arguments in a new folder until it ends, and returns what it printed. */
    static String run(String... args) throws Exception {
        return java(folder(), args).waitFor(120);
    }

    /** A JVM started with these settings that idles for five minutes, with a JMX port when jmxPort is not null. */
    static Child target(String jmxPort, String... settings) throws IOException, InterruptedException {
        List<String> all = new ArrayList<>(Arrays.asList(settings));
        if (jmxPort != null) {
            all.addAll(Arrays.asList("-Dcom.sun.management.jmxremote.port=" + jmxPort,
                    "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false"));
        }
        return idle(all.toArray(new String[0]));
    }

    /** A JVM started with these settings that idles for five minutes, once it says so. */
    static Child idle(String... settings) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList(settings));
        args.addAll(Arrays.asList("-cp", TEST_CLASSES, "talbetia.Child$Idle"));
        Child child = java(folder(), args.toArray(new String[0]));
        child.until("idle", 30);
        Thread.sleep(500);
        return child;
    }

    static String freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return Integer.toString(s.getLocalPort());
        }
    }

    static File folder() throws IOException {
        File dir = Files.createTempDirectory("talbetia").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /** A new folder holding copies of the files that the build puts beside TalbeTia.jar. */
    static File distFolder() throws IOException {
        File dir = folder();
        for (String name : new String[]{"TalbeTia.jar", "runAgentMode.sh", "talbeTia.cfg", "talbeTia.watch"}) {
            Files.copy(new File("target", name).toPath(), new File(dir, name).toPath());
        }
        return dir;
    }

    long pid() {
        return process.pid();
    }

    String output() {
        return output.toString();
    }

    /** Waits for the child to end, at most seconds, ends it if it has not, and returns its output. */
    String waitFor(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            stop();
        }
        process.waitFor();
        Thread.sleep(100);
        return output();
    }

    /** Waits until the output matches regex (at most seconds, or until the child ends). */
    String until(String regex, int seconds) throws InterruptedException {
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!pattern.matcher(output()).find() && process.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return output();
    }

    void stop() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /** Fails unless out holds each of texts. */
    static void assertHas(String out, String... texts) {
        for (String text : texts) {
            org.junit.Assert.assertTrue("missing: " + text + "\n" + out, out.contains(text));
        }
    }

    /**
     * The target JVM: starts -Dthreads=N parked application threads, says it is idle, then sleeps
     * for args[0] seconds (300 without it).
     */
    public static final class Idle {
        public static void main(String[] args) throws InterruptedException {
            for (int i = Integer.getInteger("threads", 0); i > 0; i--) {
                new Thread(java.util.concurrent.locks.LockSupport::park).start();
            }
            System.out.println("idle");
            Thread.sleep(1000L * (args.length > 0 ? Integer.parseInt(args[0]) : 300));
        }
    }
}
