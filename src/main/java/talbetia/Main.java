/*
 * Prints a banner with the version, the start time and the full argument list, then builds the run
 * from the arguments through TalbeTia.initMain and starts it, printing any IOException to the
 * error writer.
 */
package talbetia;

import talbetia.utils.Utilities;
import talbetia.utils.Version;

import java.io.IOException;
import java.util.Date;

public final class Main
{
    public static void main(String[] args)
    {
        TalbeTia.out.println("TalbeTia (" + Version.VERSION + ")");
        TalbeTia.out.println("Started on " + new Date());
        TalbeTia.out.println("Arguments: " + Main.class.getName() + " " + Utilities.toString(args, " "));

        try
        {
            TalbeTia.initMain(args).start();
        }
        catch (IOException ex)
        {
            TalbeTia.err.println(ex.toString());
        }
    }
}
