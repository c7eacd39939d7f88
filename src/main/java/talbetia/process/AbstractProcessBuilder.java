/*
 * Shared base of the launchers: stores the command followed by its arguments as one list, and the
 * flag asking that stderr be merged into stdout, for subclasses to read when starting.
 */
package talbetia.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class AbstractProcessBuilder implements ProcessBuilder {

    protected final List<String> cmdList;
    protected boolean redirectError = false;

    public AbstractProcessBuilder(String cmd, String... args) {        
        cmdList = new ArrayList<String>();
        cmdList.add(cmd);
        cmdList.addAll(Arrays.asList(args));
    }
    
    @Override
    public final ProcessBuilder redirectError(boolean redirectError) {
        this.redirectError = redirectError;
        return this;
    }

}
