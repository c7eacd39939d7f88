/*
 * Dumps the current value of each attribute listed in an MBeansList to TalbeTia.out. For each
 * MBean it prints a name line and raises the indent. It then prints one line per attribute: the
 * label and attribute name padded to a fixed column, a bracketed type tag, then the value, with
 * arrays expanded. Attributes are read one at a time through the MBeansSupport JMX connection, and
 * one counter shared across all MBeans stops the dump once the limit is passed. Instances come
 * only from the init factory, and dumpScript writes nothing.
 */
package talbetia.mbeans;

import talbetia.TalbeTia;
import talbetia.actions.TalbeTiaAction;
import talbetia.output.PrefixedWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class PrintMBeansAction implements TalbeTiaAction {

    private final MBeansSupport mbs;
    private final MBeansList mbeans;

    /**
     * Maximum number of attribute reads across the whole dump. It is taken once at class load from
     * the system property PrintMBeansAction.limit, defaulting to 10000; with the default, the
     * 10001st attribute triggers the truncation warning.
     */
    private static final int limit = Integer.getInteger("PrintMBeansAction.limit", 10000);
    /**
     * Column where the type tag starts, counted from the start of the line including the
     * 'Attribute: ' label; longer names push the tag to the right instead of being cut.
     */
    private static final int offset = 50;

    private PrintMBeansAction(MBeansSupport mbs, MBeansList mbeans) {
        this.mbs = mbs;
        this.mbeans = mbeans;
    }

    public static PrintMBeansAction init(MBeansSupport mbs, MBeansList mbeans) {
        return new PrintMBeansAction(mbs, mbeans);
    }

    @Override
    public String getDescription() {
        return "Dumping MBeans State";
    }

    @Override
    public void run() {
        // One builder is reused for every attribute line, and each use truncates it back to the
        // label, so only the label survives from the previous line.
        StringBuilder sb = new StringBuilder("Attribute: ");
        int prefix_len = sb.length();
        // A run of offset spaces, enough to pad any shorter line out to the column.
        String filler = String.format("%" + offset + "s", " ");

        int count = 0;
        for (Map.Entry<ObjectName, Set<String>> entry : mbeans.entrySet()) {
            ObjectName name = entry.getKey();
            Set<String> attrs = entry.getValue();
            TalbeTia.out.println("Name: " + name.toString());
            TalbeTia.out.incOffset();
            try {
                for (String attr : attrs) {
                    // The counter rises before the read is tried, so attributes whose read fails
                    // still count toward the limit.
                    if (count++ >= limit) {
                        TalbeTia.out.warning("MBeans dump is truncated. Use -DPrintMBeansAction.limit=NUM to increase number of lines to dump.");
                        return;
                    }
                    // Set once the inner indent is taken, so a failed read leaves the offset alone.
                    boolean indented = false;
                    try {
                        // Each attribute is fetched by its own call, and a failure on one is
                        // reported as a warning before the loop moves on to the next attribute.
                        Object value = mbs.getJMXConnection().getAttribute(name, attr);
                        sb.setLength(prefix_len);
                        sb.append(attr);
                        int pos = sb.length();
                        // Example: 'Attribute: ' (11 chars) plus 'HeapMemoryUsage' (15) gives 26,
                        // so 50 spaces are appended and the length is cut back to 50, putting the
                        // type tag at column 50.
                        if (pos < offset) {
                            sb.append(filler);
                            sb.setLength(offset);
                        }
                        // The tag is left-justified in 20 characters plus a space, e.g. '[Long]'
                        // followed by 15 spaces; a null value has no class, so it gets '[<null>]'.
                        String type = String.format("%-20s ", value == null ? "[<null>]" : "[" + value.getClass().getSimpleName() + "]");
                        sb.append(type);
                        // Printed without a line end, so the value printed below completes this
                        // same line.
                        TalbeTia.out.print(sb.toString());
                        TalbeTia.out.incOffset();
                        indented = true;

                        // Primitive arrays are not Object[] and their own toString shows no
                        // contents, so each primitive array type is matched first and printed with
                        // Arrays.toString.
                        if (value instanceof boolean[]) {
                            TalbeTia.out.println(Arrays.toString((boolean[]) value));
                        } else if (value instanceof byte[]) {
                            TalbeTia.out.println(Arrays.toString((byte[]) value));
                        } else if (value instanceof char[]) {
                            TalbeTia.out.println(Arrays.toString((char[]) value));
                        } else if (value instanceof double[]) {
                            TalbeTia.out.println(Arrays.toString((double[]) value));
                        } else if (value instanceof float[]) {
                            TalbeTia.out.println(Arrays.toString((float[]) value));
                        } else if (value instanceof int[]) {
                            TalbeTia.out.println(Arrays.toString((int[]) value));
                        } else if (value instanceof long[]) {
                            TalbeTia.out.println(Arrays.toString((long[]) value));
                        } else if (value instanceof short[]) {
                            TalbeTia.out.println(Arrays.toString((short[]) value));
                        } else if (value instanceof Object[]) {
                            TalbeTia.out.println();
                            for (Object data : (Object[]) value) {
                                TalbeTia.out.println(data == null ? "<null>" : data.toString());
                            }
                        } else {
                            TalbeTia.out.println(value == null ? "<null>" : value.toString());
                        }
                    } catch (MBeanException ex) {
                        TalbeTia.out.warning(ex.getMessage());
                    } catch (AttributeNotFoundException ex) {
                        TalbeTia.out.warning(ex.getMessage());
                    } catch (InstanceNotFoundException ex) {
                        TalbeTia.out.warning(ex.getMessage());
                    } catch (ReflectionException ex) {
                        TalbeTia.out.warning(ex.getMessage());
                    } catch (IOException ex) {
                        TalbeTia.out.warning(ex.getMessage());
                    } catch (RuntimeException ex) {
                        TalbeTia.out.warning(ex.getMessage());
                    } finally {
                        if (indented) {
                            TalbeTia.out.decOffset();
                        }
                    }
                }
            } finally {
                // This runs for every MBean, including when the limit return fires, so the
                // indentation set for the MBean is always undone.
                TalbeTia.out.decOffset();
                TalbeTia.out.println();
            }
        }
    }

    @Override
    public void dumpScript(PrefixedWriter out) {
        // Nop
    }
}
