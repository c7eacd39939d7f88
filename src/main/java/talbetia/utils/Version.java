/*
 * Holds the build label as a single static string.
 */
package talbetia.utils;

public final class Version {
    public static String VERSION = "Development version from 04/12/22 (9fc7db410a71+)";
}
