/*
 * Captures the identity of the running JVM. getDefault reads the runtime name, info, version and
 * specification version from system properties, and the process ID from /proc. The accessors then
 * return those captured values unchanged.
 */
package talbetia.utils;

import talbetia.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Information about a JVM.
 *
 */
public final class JVMInfo {
    private final String pid;
    private final String vmName;
    private final String vmInfo;
    private final String vmVersion;
    private final Float vmSpecVersion;

    private JVMInfo(String pid, String vmName, String vmInfo, String vmVersion, Float vmSpecVersion) {
        this.pid = pid;
        this.vmName = vmName;
        this.vmInfo = vmInfo;
        this.vmVersion = vmVersion;
        this.vmSpecVersion = vmSpecVersion;
    }

    /**
     * Float.valueOf turns "1.8" into 1.8 and "11" into 11.0; it throws on a missing or non-numeric
     * value.
     */
    public static final JVMInfo getDefault(){
        return new JVMInfo(getSelfPID(),
                System.getProperty("java.runtime.name"),
                System.getProperty("java.vm.info"),
                System.getProperty("java.runtime.version"),
                Float.valueOf(System.getProperty("java.vm.specification.version"))
        );
    }
    
    private static String getSelfPID() {
        try {
            // The canonical form of /proc/self is /proc/<pid>, so the last path element is this
            // process's ID. On an IOException the error is logged and the method returns null.
            return new File("/proc/self").getCanonicalFile().getName();
        } catch (IOException ex) {
            Logger.getLogger(ProcessUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    
    public String getPID() {
        return pid;
    }
    public String displayName() {
        return "(name): " + vmName
                    + " (version): " + vmVersion
                    + " (rel): " + vmInfo
                    + " (spec):" + vmSpecVersion;                    
    }
    
    /**
     * Unboxing cannot fail for instances built by getDefault, since Float.valueOf either returns a
     * value or throws.
     */
    public float getSpecVersion() {
        return vmSpecVersion;
    }
    
    public String getVersion() {
        return vmVersion;
    }

}
