/*
 * Starts the command on this machine with java.lang.ProcessBuilder, passing on the flag that
 * merges stderr into the stdout stream.
 */
package talbetia.process;

import java.io.IOException;

public final class LocalProcessBuilder extends AbstractProcessBuilder {

    public LocalProcessBuilder(String cmd, String... args) {
        super(cmd, args);
    }
        
    @Override
    public Process start() throws IOException {
        java.lang.ProcessBuilder pb = new java.lang.ProcessBuilder(cmdList);
        pb.redirectErrorStream(redirectError);
        return pb.start();
    }
}
