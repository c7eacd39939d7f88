/*
 * Exit code of a run; ERROR, code -1, marks a failed start or an interrupted wait.
 */
package talbetia.process;

public interface ExitStatus {

    ExitStatus ERROR = new ExitStatus() {

        @Override
        public int getExitCode() {
            return -1;
        }
    };

    int getExitCode();
}
