/*
 * Contract for an action: a description, its run step, and script output.
 */
package talbetia.actions;

import talbetia.output.PrefixedWriter;

public interface TalbeTiaAction {

    String getDescription();

    void run();

    void dumpScript(PrefixedWriter out);
}
