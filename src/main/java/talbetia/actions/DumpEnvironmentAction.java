/*
 * Action that prints the Globals it holds to TalbeTia.out when run, and writes those same Globals
 * as script lines through the given PrefixedWriter in dumpScript.
 */
package talbetia.actions;

import talbetia.TalbeTia;
import talbetia.output.PrefixedWriter;
import talbetia.utils.Globals;

public final class DumpEnvironmentAction implements TalbeTiaAction {

    private final Globals env;

    public DumpEnvironmentAction(final Globals env) {
        this.env = env;
    }

    @Override
    public String getDescription() {
        return "Environment dump";
    }

    @Override
    public void run() {
        env.dump(TalbeTia.out);
    }

    @Override
    public void dumpScript(final PrefixedWriter out) {
        env.dumpScript(out);
    }
}
