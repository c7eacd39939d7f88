/*
 * Prints the chosen MBean attributes as a fixed-width text table. The constructor sizes every
 * column from the longest label. outHeader prints up to three header rows, and each outData call
 * reads current values over the JMX connection and prints one comma-separated row. Column order
 * comes from iterating the sorted MBeansList, so headers and data line up only while that list is
 * unchanged between calls. Optional caller-supplied extra columns precede the bean columns.
 */
package talbetia.mbeans;

import talbetia.TalbeTia;
import talbetia.monitor.MBeansMonitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class MBeansTable {

    private final MBeansList data;
    private final String dataFormat;
    private final String dataLabelFormat;
    private final String[] extraColumns;
    /**
     * One builder is reused for every line. outData resets it at its start, and outHeader resets
     * it between its rows.
     */
    private final StringBuilder buf = new StringBuilder();

    public MBeansTable(String[] extraColumns, MBeansList data) {
        this.data = data;
        this.extraColumns = extraColumns == null ? new String[0] : extraColumns;

        // The column width is the longest "name" key, "type" key or attribute name across all
        // beans. For example, type "Memory" with attribute "HeapMemoryUsage" gives 15. That yields
        // the label format "%15s%-3s" and the data format "%15s,%-2s", both 18 characters wide, so
        // labels and values align.
        int labelLength = 0;
        for (Map.Entry<ObjectName, Set<String>> entry : data.entrySet()) {
            String name = entry.getKey().getKeyProperty("name");
            String type = entry.getKey().getKeyProperty("type");

            if (name != null)
                labelLength = Math.max(labelLength, name.length());

            if (type != null)
                labelLength = Math.max(labelLength, type.length());

            for (String attr : entry.getValue())
                labelLength = Math.max(labelLength, attr.length());
        }

        dataLabelFormat = "%" + labelLength + "s%-3s";
        dataFormat = "%" + labelLength + "s,%-2s";
    }

    public void outHeader(boolean outMBeansType) {
        // 13 characters per extra column matches both the header cell "%8s%-5s" (8+5) and the data
        // cell "%8s,%-4s" (8+1+4).
        int extraColsLen = extraColumns.length * 13;
        // output type table name
        Iterator<String> it;
        // The type row is optional. It repeats the bean's type once per attribute so the label
        // sits above every column of that bean.
        if (outMBeansType) {
            buf.append(String.format("%" + extraColsLen + "s", " "));
            for (Map.Entry<ObjectName, Set<String>> entry : data.entrySet()) {
                it = entry.getValue().iterator();
                while (it.hasNext()) {
                    buf.append(String.format(dataLabelFormat, entry.getKey().getKeyProperty("type"), " "));
                    it.next();
                }
            }
            TalbeTia.out.println(buf.toString());
        }

        buf.setLength(0);

        // output data table name
        buf.append(String.format("%" + extraColsLen + "s", " "));
        for (Map.Entry<ObjectName, Set<String>> entry : data.entrySet()) {
            it = entry.getValue().iterator();
            while (it.hasNext()) {
                // A bean with no "name" key prints "null" here, because %s formats a null argument
                // that way.
                buf.append(String.format(dataLabelFormat, entry.getKey().getKeyProperty("name"), " "));
                it.next();
            }
        }

        TalbeTia.out.println(buf.toString());

        buf.setLength(0);

        // output data header
        for (String extraColumn : extraColumns)
            buf.append(String.format("%8s%-5s", extraColumn, " "));

        // Attribute names come in the same bean and attribute order as the two label rows and the
        // data rows.
        for (Map.Entry<ObjectName, Set<String>> entry : data.entrySet()) {
            for (String attr : entry.getValue())
                buf.append(String.format(dataLabelFormat, attr, " "));
        }

        TalbeTia.out.println(buf.toString());
    }

    /**
     * extraData is iterated directly, so it must be non-null, unlike extraColumns in the
     * constructor. It should match extraColumns in count for the columns to line up.
     */
    public void outData(String[] extraData) {
        buf.setLength(0);
        for (String v : extraData)
            buf.append(String.format("%8s,%-4s", v, " "));

        try {
            for (Map.Entry<ObjectName, Set<String>> entry : data
                    .entrySet()) {
                for (String attr : entry.getValue()) {
                    // One getAttribute round trip per attribute for every row printed.
                    Object value = data.mbs.getJMXConnection().getAttribute(entry.
                            getKey(), attr);
                    // A String[] value expands into one cell per element, so that attribute takes
                    // more cells than its single header column.
                    if (value instanceof String[]) {
                        String[] arr = (String[]) value;
                        for (String elem : arr)
                            buf.append(String.format(dataFormat, elem, " "));
                    } else {
                        buf.append(String.
                                format(dataFormat, String.valueOf(value), " "));
                    }

                }
            }
        } catch (InstanceNotFoundException ex) {
            // Any failure ends the row at the failing attribute. The cells gathered so far are
            // still printed below, under the monitor class's logger name.
            Logger.getLogger(MBeansMonitor.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (ReflectionException ex) {
            Logger.getLogger(MBeansMonitor.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MBeansMonitor.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (MBeanException ex) {
            Logger.getLogger(MBeansMonitor.class.getName()).
                    log(Level.SEVERE, null, ex);
        } catch (AttributeNotFoundException ex) {
            Logger.getLogger(MBeansMonitor.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        // drop the trailing separator
        int lastComma = buf.lastIndexOf(",");
        if (lastComma >= 0)
            buf.setLength(lastComma);

        TalbeTia.out.println(buf.toString());
    }

    /**
     * Returns the same list instance the table iterates, not a copy.
     */
    public MBeansList getMbeansList() {
        return data;
    }

}
