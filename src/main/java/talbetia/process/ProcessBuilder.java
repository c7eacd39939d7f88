/*
 * Launcher contract: set whether stderr merges into stdout, then start the process.
 */
package talbetia.process;

import java.io.IOException;

public interface ProcessBuilder {
    ProcessBuilder redirectError(boolean redirectError);
    Process start() throws IOException;    
}
