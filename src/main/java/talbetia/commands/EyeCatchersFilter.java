/*
 * Limits a command group to chosen row indexes, taken from the Filter system property and applied
 * only to the OS group. Every other group, and OS without the property or with an empty list such
 * as "[]", gets an empty set, which lets every row through.
 */
package talbetia.commands;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class EyeCatchersFilter {
    private final Set<Integer> ids;

    private EyeCatchersFilter(final Set<Integer> ids) {
        this.ids = ids;
    }

    public static EyeCatchersFilter getFilterFor(final CommandsGroup grp) {
        Set<Integer> ids = null;

        if (CommandsGroup.OS.equals(grp)) {
            ids = initFilter();
        }

        if (ids == null) {
            ids = Collections.<Integer>emptySet();
        }

        return new EyeCatchersFilter(ids);
    }

    private static Set<Integer> initFilter() {
        final String flt = System.getProperty("Filter");
        if (flt == null) {
            return null;
        }

        final Set<Integer> result = new HashSet<Integer>();
        final StringBuilder sb = new StringBuilder(5);
        // Brackets and spaces are skipped and commas end a number, so "[3, 7,12]" gives {3, 7,
        // 12}. Any other character goes into the number, so non-integer text or an empty entry as
        // in "3,,4" makes parseInt throw NumberFormatException.
        for(final char c : flt.toCharArray()) {
            switch(c) {
                case ',': {
                    result.add(Integer.parseInt(sb.toString()));
                    sb.setLength(0);
                    break;
                }
                case '[':
                case ']':
                case ' ': {
                    break;
                }
                default: {
                    sb.append(c);
                }
            }
        }
        if (sb.length() > 0) {
            result.add(Integer.parseInt(sb.toString()));
        }
        return Collections.unmodifiableSet(result);
    }

    public boolean appliesTo(final int idx) {
        if (this.ids.isEmpty()) {
            return true;
        }
        return this.ids.contains(Integer.valueOf(idx));
    }
}
