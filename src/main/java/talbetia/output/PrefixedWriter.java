/*
 * A PrintWriter that begins each output line with an indentation and an optional prefix, and can
 * tag single messages as warnings or errors. write splits text at newlines. println marks a line
 * start, and the next write emits the indent, then clears the mark. Changing the prefix or offset
 * also marks a line start.
 */
package talbetia.output;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PrefixedWriter extends PrintWriter {

    private final AtomicInteger offset = new AtomicInteger(0);
    private final AtomicBoolean line_start = new AtomicBoolean();
    private String prefix = null;
    private final String s_offset = "                          ";
    private String super_prefix = null;

    public PrefixedWriter(OutputStream out) {
        super(out, true);
    }

    @Override
    public void write(String s, int off, int len) {
        final int pos = s.indexOf('\n', off);
        // A newline in range splits the write into the part before it, a line break, and the rest
        // handled recursively; an empty part still passes the line-start check, so blank lines get
        // the indent and prefix.
        if (pos >= 0 && pos < off + len) {
            write(s, off, pos-off);
            println();
            write(s, pos+1, len-(pos-off)-1);
        } else {
            if (line_start.compareAndSet(true, false)) {
                indent();
            }
            super.write(s, off, len);
        }
    }

    @Override
    public void println() {
        super.println();
        line_start.set(true);
    }

    public String setPrefix(final String prefix) {
        final String old = this.prefix;
        this.prefix = prefix;
        line_start.set(true);
        return old;
    }

    public void incOffset() {
        setOffset(offset.get() + 2);
    }
    
    public void decOffset() {
        setOffset(offset.get() - 2);

    }
    
    public void setOffset(int offset) {
        this.offset.set(Math.max(0, Math.min(offset, s_offset.length())));
        line_start.set(true);
    }

    private void indent() {
        if (super_prefix != null) {
            super.write(super_prefix, 0, super_prefix.length());
            // The tag fills part of the indentation: offset 6 with "[W] " writes the tag and 2
            // spaces, keeping text aligned; with offset 0 the tag still prints and shifts the text
            // 4 right.
            super.write(s_offset, 0, Math.max(0, offset.get()-super_prefix.length()));
        } else {
            super.write(s_offset, 0, offset.get());
        }
        if (prefix != null) {
            super.write(prefix, 0, prefix.length());
        }
    }

    public void warning(String msg) {
        super_prefix = "[W] ";
        line_start.set(true);
        println(msg);
        super_prefix = null;
    }
    
    public void error(String msg) {
        super_prefix = "[E] ";
        line_start.set(true);
        println(msg);
        super_prefix = null;
    }
}
