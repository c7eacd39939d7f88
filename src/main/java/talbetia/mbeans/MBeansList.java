/*
 * Collects which MBeans, and which of their attributes, should be read, keyed by object name in a
 * sorted map so iteration order is stable. Entries come from explicit name strings, from a
 * wildcard query of everything the connection exposes, or from a config file. Each of these routes
 * goes through put, which checks the bean against the live connection of the shared MBeansSupport
 * and keeps only attributes the bean really has. The public single-attribute add stores without
 * that check. Repeated adds for one name merge into a single attribute set.
 */
package talbetia.mbeans;

import talbetia.TalbeTia;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class MBeansList {

    /**
     * Package-visible because MBeansTable reaches through it to read attribute values over the
     * same connection.
     */
    final MBeansSupport mbs;
    /**
     * Keys compare by canonical name, so names whose key properties are written in different
     * orders map to one entry. For example, "d:type=A,name=B" and "d:name=B,type=A" share the
     * canonical form "d:name=B,type=A".
     */
    private final Map<ObjectName, Set<String>> mbeans
            = new TreeMap<ObjectName, Set<String>>(new ObjectNameComparator());

    public MBeansList(MBeansSupport mbs) {
        this.mbs = mbs;
    }

    /**
     * Each name is checked with an empty attribute request, so an existing bean is stored with no
     * attribute columns. A malformed name is logged and skipped, and the remaining names are still
     * processed.
     */
    public void addAll(String[] names) {
        for (String name : names) {
            try {
                put(new ObjectName(name), Collections.<String>emptySet());
            } catch (MalformedObjectNameException ex) {
                Logger.getLogger(MBeansList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void addAllAvailable() {
        try {
            // A bean that is gone or fails introspection is logged and skipped. A connection
            // failure stops processing of the remaining names; beans already put stay in the map.
            Set<ObjectName> names =
                    mbs.getJMXConnection().queryNames(ObjectName.WILDCARD, null);
            for (ObjectName name : names) {
                try {
                    // put queries MBeanInfo again during validation. A bean that vanishes between
                    // these two calls is therefore dropped with a warning rather than an
                    // exception.
                    MBeanInfo info = mbs.getJMXConnection().getMBeanInfo(name);
                    Set<String> attrs = new TreeSet<String>();
                    for (MBeanAttributeInfo attr : info.getAttributes()) {
                        attrs.add(attr.getName());
                    }
                    // Requests every attribute the bean reports. A bean with no attributes is
                    // still kept, with an empty set.
                    put(name, attrs);
                } catch (InstanceNotFoundException ex) {
                    Logger.getLogger(MBeansList.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IntrospectionException ex) {
                    Logger.getLogger(MBeansList.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ReflectionException ex) {
                    Logger.getLogger(MBeansList.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(MBeansList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Skips validation entirely. The set is created on the first attribute for a name, and a
     * repeated attribute name is absorbed by the set.
     */
    public void add(ObjectName name, MBeanAttributeInfo attr) {
        Set<String> attrs = mbeans.get(name);
        if (attrs == null) {
            attrs = new TreeSet<>();
            mbeans.put(name, attrs);
        }
        attrs.add(attr.getName());
    }

    /**
     * A null collection means validation rejected the bean, so no entry is created. An empty
     * collection still creates an entry with no attributes.
     */
    private void add(ObjectName name, Collection<String> attrs) {
        if (attrs == null)
            return;

        Set<String> set = mbeans.get(name);
        if (set == null) {
            set = new TreeSet<>();
            mbeans.put(name, set);
        }
        set.addAll(attrs);
    }

    /**
     * A line not starting with '!' names a new bean, and each following "!Attr" line adds an
     * attribute to it. For example, "java.lang:type=Memory" then "!HeapMemoryUsage" requests one
     * attribute. A bean is flushed through put only when the next name line arrives or the file
     * ends.
     */
    public void addFromConfigFile(String filename) {
        TalbeTia.out.println("Processing " + filename + " configuration file.");

        BufferedReader br = null;
        ObjectName name = null;
        Set<String> attrs = null;
        try {
            br = new BufferedReader(new FileReader(filename));
            String line;
            while ((line = br.readLine()) != null) {
                // Strips from the first '#' to the end of the line, then whitespace, so
                // comment-only and blank lines are skipped.
                line = line.replaceFirst("#.*", "").trim();
                if (line.isEmpty())
                    continue;

                if (!line.startsWith("!")) {
                    // On the first name line both name and attrs are still null, so this put
                    // stores nothing.
                    put(name, attrs);
                    // A malformed name jumps to the catch below, so the remaining lines and the
                    // bean being collected are not stored. Beans already flushed stay in the map.
                    name = new ObjectName(line);
                    attrs = new TreeSet<String>();
                    continue;
                }

                line = line.substring(1);
                // attrs is null only before any name line. Breaking here therefore leaves nothing
                // from this file stored, because the final put receives nulls.
                if (attrs == null) {
                    TalbeTia.err.println("Wrong config file format. Expected to find " +
                            "mbean name before attributes");
                    break;
                }

                attrs.add(line);
            }
            // Flushes the last bean. On an empty file name is still null and this does nothing.
            put(name, attrs);
        } catch (MalformedObjectNameException ex) {
            TalbeTia.err.println(ex.toString());
        } catch (FileNotFoundException ex) {
            TalbeTia.err.println(ex.toString());
        } catch (IOException ex) {
            TalbeTia.err.println(ex.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        // Reports the whole map size, which includes beans added before this file was read.
        TalbeTia.out.println("Total mbeans loaded from file: " + mbeans.size());
    }

    private void put(ObjectName name, Set<String> attrs_names) {
        add(name, validateMBeanData(name, attrs_names));
    }

    // check that specified MBean and all its properties are available
    // return a collection of valid MBean's attributes
    private Collection<String> validateMBeanData(ObjectName name, Collection<String> attr_names) {
        // Returning null tells add to skip the entry.
        if (name == null || attr_names == null) {
            return null;
        }

        MBeanInfo info = null;

        try {
            // Any lookup failure leaves info null, which is reported below as a skipped entry.
            info = mbs.getJMXConnection().getMBeanInfo(name);
        } catch (InstanceNotFoundException e) {
            // nothing to do, this is normal case
        } catch (IntrospectionException e) {
            // nothing to do, this is normal case
        } catch (ReflectionException e) {
            // nothing to do, this is normal case
        } catch (IOException e) {
            // nothing to do, this is normal case
        }

        if (info == null) {
            TalbeTia.out.warning("Failed to instantiate MXBean named '"
                    + name.toString() + "'. Entry skipped.");
            return null;
        }

        // An empty request means "bean only" and returns an empty set, so the entry is kept. This
        // differs from the null returned when the bean is missing.
        if (attr_names.isEmpty()) {
            return Collections.emptySet();
        }


        // Insertion order does not matter here because add copies the names into a sorted TreeSet.
        Set<String> result = new HashSet<String>();

        MBeanAttributeInfo[] allAttrs = info.getAttributes();

        Set<String> allAttrNames = new HashSet<String>(allAttrs.length);
        for (MBeanAttributeInfo attr : allAttrs) {
            allAttrNames.add(attr.getName());
        }

        // For example, a request for {HeapMemoryUsage, Foo} on the Memory bean keeps
        // HeapMemoryUsage and warns about Foo.
        for (String attr : attr_names) {
            if (allAttrNames.contains(attr)) {
                result.add(attr);
            } else {
                TalbeTia.out.warning("MXBean '" + name.getCanonicalName()
                        + "' has no attribure '" + attr + "'. Attribute skipped.");
            }
        }

        // If every requested attribute was missing, null drops the bean entirely, unlike an empty
        // request.
        return result.isEmpty() ? null : result;
    }

    public boolean isEmpty() {
        return mbeans.isEmpty();
    }

    /**
     * Returns the live map view in canonical-name order. MBeansTable depends on every pass over it
     * visiting entries and attributes in the same order.
     */
    public Iterable<Map.Entry<ObjectName, Set<String>>> entrySet() {
        return mbeans.entrySet();
    }


    private static class ObjectNameComparator implements Comparator<ObjectName> {

        @Override
        public int compare(ObjectName o1, ObjectName o2) {
            // Plain lexicographic comparison of canonical names, so both names must be non-null.
            return o1.getCanonicalName().compareTo(o2.getCanonicalName());
        }

    }

}
