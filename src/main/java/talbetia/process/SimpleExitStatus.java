/*
 * Holds the code returned by Process.waitFor, as wrapped by ProcessUtils.execute on a normal exit.
 */
package talbetia.process;

final class SimpleExitStatus implements ExitStatus {

    private final int exitCode;

    public SimpleExitStatus(int exitCode) {
        this.exitCode = exitCode;
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }
}
