/*
 * Reads /proc/meminfo through a local cat process and checks its AnonHugePages and HugePages_Total
 * lines. Each matching line with a nonzero value is warned about and counted, and when the count
 * reaches two the JVM exits. dumpScript writes shell commands that run the same kind of check with
 * a cat, egrep and awk pipeline.
 */
package talbetia.actions;

import talbetia.TalbeTia;
import talbetia.output.LineFilter;
import talbetia.output.OutputBuffer;
import talbetia.output.PrefixedWriter;
import talbetia.process.ExitStatus;
import talbetia.process.LocalProcessBuilder;
import talbetia.process.ProcessUtils;

import java.util.concurrent.atomic.AtomicInteger;

public final class SafetyCheckAction implements TalbeTiaAction {

    @Override
    public String getDescription() {
        return "Critical safety settings validation [SafetyCheck]";
    }

    @Override
    public void run() {
        final OutputBuffer output = new OutputBuffer(1024);
        final OutputBuffer error = new OutputBuffer().redirect(TalbeTia.err);
        // An AtomicInteger gives the anonymous filter a counter it can change, since captured
        // locals must be effectively final.
        final AtomicInteger safetyViolators = new AtomicInteger(0);
        final ExitStatus status = ProcessUtils.execute(
                new LocalProcessBuilder("cat", "/proc/meminfo"),
                output.accept("AnonHugePages.*|HugePages_Total.*").filter(new LineFilter() {
                    @Override
                    public String filter(String line) {
                        // For example "AnonHugePages:   2048 kB" splits into "AnonHugePages:",
                        // "2048" and "kB"; tokens[1] is not "0", so two warnings are printed and
                        // the counter rises.
                        final String[] tokens = line.split("\\s+");
                        if (tokens.length > 1 && !("0".equals(tokens[1]))) {
                            TalbeTia.out.warning("Found invalid " + tokens[0]);
                            TalbeTia.out.warning("\t" + line);
                            safetyViolators.incrementAndGet();
                        }
                        return null;
                    }
                }), error);
        output.dump(TalbeTia.out);
        TalbeTia.out.println("ExitCode: " + status.getExitCode());
        if (status.getExitCode() != 0) {
            TalbeTia.err.println("Failed to read /proc/meminfo");
        }
        // When each name appears once, two violations mean both values were nonzero; System.exit
        // ends the whole JVM, not just this action.
        if (safetyViolators.get() == 2) {
            TalbeTia.err.println("A dangerous combination of AnonHugePages and HugePages_Total - program terminating");
            System.exit(-1);
        }
    }

    @Override
    public void dumpScript(final PrefixedWriter out) {
        out.println("GRP=\"Critical safety settings validation [SafetyCheck]\"");
        out.println("line started");
        out.println("cat /proc/meminfo | egrep \"^AnonHugePages|^HugePages_Total\" | awk '{if ($2 != 0) {print \"Warning: Found invalid \" $0; c++;}} END {if (c>1) {print \"A dangerous combination of AnonHugePages and HugePages_Total - program terminating\"; exit 1}}'");
        out.println("echo \"ExitCode: $?\"");
        out.println("echo");
        out.println("line complete\n");
    }
}
