/*
 * Collects text lines, sending each through a chain of filters before either storing it under a
 * character limit or, once a redirect writer is set, printing and flushing it there instead.
 * Filters and the redirect are set with chained calls, and stored lines are read back through
 * iterator, dump or asString. clear empties the store and its count; reset also removes the
 * filters but keeps any redirect.
 */
package talbetia.output;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class OutputBuffer implements Iterable<String> {

    /**
     * Limit on total stored characters, with newlines not counted; the no-arg constructor makes it
     * 0, so any non-empty line that reaches storage throws.
     */
    private final int sizelimit;
    private final List<String> data = new ArrayList<String>();
    private final List<LineFilter> filters = new ArrayList<LineFilter>();
    private final AtomicLong dataSize = new AtomicLong(0L);
    private PrintWriter redirect = null;

    public OutputBuffer(int sizelimit) {
        this.sizelimit = sizelimit;
    }

    public OutputBuffer() {
        this(0);
    }

    public final OutputBuffer reset() {
        filters.clear();
        clear();
        return this;
    }

    public final OutputBuffer clear() {
        data.clear();
        dataSize.set(0L);
        return this;
    }

    public void dump(PrintWriter out) {
        for (String line : data) {
            out.println(line);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return data.iterator();
    }

    public void put(String line) {
        for (LineFilter filter : filters) {
            line = filter.filter(line);
            if (line == null) {
                return;
            }
        }

        if (redirect != null) {
            redirect.println(line);
            redirect.flush();
        } else {
            // The count grows before the check: with limit 10 and 8 stored, a 3-character line
            // raises the count to 11 and throws without being stored.
            if (dataSize.addAndGet(line.length()) > sizelimit) {
                throw new OutputBufferOverflowException();
            }
            data.add(line);
        }
    }

    public int getLinesCount() {
        return data.size();
    }
    
    public int getCharsCount() {
        return dataSize.intValue();
    }    

    public OutputBuffer accept(String regexp) {
        return filter(new LineFilter.RegExpAcceptFilter(regexp));
    }

    public OutputBuffer filter(LineFilter filter) {
        filters.add(filter);
        return this;
    }

    public OutputBuffer redirect(PrintWriter redirect) {
        this.redirect = redirect;
        return this;
    }

    public OutputBuffer redirect(PrintStream stream) {
        return redirect(new PrintWriter(stream, true));
    }

    public String asString() {
        StringBuilder sb = new StringBuilder();
        for (String s : data) {
            sb.append(s).append('\n');
        }
        // trim drops the final newline, and also the leading whitespace of the first line and the
        // trailing whitespace of the last.
        return sb.toString().trim();
    }
}
