/*
 * Creates one shared script writer the first time it is requested. init opens the target file,
 * copies the bundled script resource into it, marks it executable and registers a shutdown hook.
 * close is ignored, so the file stays open for the whole run. At exit the hook writes a DONE
 * marker, really closes the file and prints instructions.
 */
package talbetia.utils;

import talbetia.output.PrefixedWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides access to the {@link PrefixedWriter} used for script generation.
 *
 */
public final class ScriptWriterSupport {

    /**
     * An instance field read at construction; an unset property leaves script mode off.
     */
    public final boolean scriptGenerateMode = Boolean.parseBoolean(System.getProperty("GenerateScript", "false"));

    private static final AtomicReference<PrefixedWriter> scriptWriter = new AtomicReference<>();

    private static PrefixedWriter init() throws FileNotFoundException {
        String filename = System.getProperty("TalbeTiaScript", "TalbeTiaScript.sh");
        File f = new File(filename);
        // FileOutputStream truncates any existing file of that name.
        final PrefixedScriptWriter w = new PrefixedScriptWriter(new FileOutputStream(f));

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
               w.closeit();
            }
        }));

        Utilities.outResourceFile(w, "TalbeTiaScript.sh");
        f.setExecutable(true);

        return w;
    }

    public static PrefixedWriter getOutputStream() throws FileNotFoundException {
        PrefixedWriter w = scriptWriter.get();
        if (w == null) {
            // The second read inside the lock stops two racing threads from both calling init. If
            // init throws, the reference stays null and the next call tries again.
            synchronized (scriptWriter) {
                w = scriptWriter.get();
                if (w == null) {
                    w = init();
                    scriptWriter.set(w);
                }
            }
        }
        return w;
    }

    private final static class  PrefixedScriptWriter extends PrefixedWriter  {

        public PrefixedScriptWriter(OutputStream s) {
            super(s);
        }

        @Override
        public void close() {
            /* do nothing - closed by the shutdown hook */
        }

        // called from the shutdown hook
        private void  closeit() {
            println("\nDONE=yes\n");
            // super.close is the only path that closes the underlying stream.
            super.close();
            System.out.println("A script has been generated based on the current parameters and currently executing JVM's");
            System.out.println("Please ask the System Admin to execute the script (TalbeTiaScript.sh)");
            System.out.println("and return the file TalbeTiaScript.log for analysis.");
            System.out.println();
        }
    }


}
