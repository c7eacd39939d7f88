/*
 * Exercises OutputBuffer and PrefixedWriter. Each put on an OutputBuffer runs its filters in the
 * order they were added, and its limit is a character count. PrefixedWriter writes an indent, an
 * optional [W] or [E] tag and a prefix in front of every line.
 */
package talbetia.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The buffers that collect command output and the writer that prefixes and indents it.
 */
public class OutputTest {

    @Test
    public void bufferRunsItsFiltersInOrderAndKeepsWhatPasses() {
        // accept("a.*") has to match from the first character, so "xabc" and " a b " are rejected.
        // The trailing space of "a b " is gone from asString.
        OutputBuffer buffer = new OutputBuffer(100).accept("a.*").filter(String::toUpperCase);
        buffer.put("abc");
        buffer.put("xabc");
        buffer.put(" a b ");
        buffer.put("a b ");
        assertEquals(2, buffer.getLinesCount());
        assertEquals("ABC\nA B", buffer.asString());

        List<String> seen = new ArrayList<>();
        // Dispose comes first and drops the line, so the later filter never sees it.
        OutputBuffer dropped = new OutputBuffer(100).filter(new LineFilter.Dispose()).filter(line -> {
            seen.add(line);
            return line;
        });
        dropped.put("x");
        assertTrue(seen.isEmpty());
        assertEquals(0, dropped.getLinesCount());
    }

    @Test
    public void bufferLimitThrowsAndRedirectStoresNothing() {
        OutputBuffer buffer = new OutputBuffer(5);
        buffer.put("12345");
        try {
            // "12345" fills the limit of 5, so a sixth character throws, and the earlier line
            // stays counted.
            buffer.put("6");
            fail("past the limit");
        } catch (OutputBufferOverflowException expected) {
            assertEquals(1, buffer.getLinesCount());
        }

        StringWriter text = new StringWriter();
        // A redirected buffer writes each line to the writer with a line separator and stores none
        // of it, so its character count stays 0.
        OutputBuffer redirected = new OutputBuffer().redirect(new PrintWriter(text));
        redirected.put("a line longer than the limit");
        assertEquals("a line longer than the limit" + System.lineSeparator(), text.toString());
        assertEquals(0, redirected.getCharsCount());
    }

    @Test
    public void prefixedWriterIndentsAndPrefixesEachLine() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrefixedWriter out = new PrefixedWriter(bytes);
        out.setPrefix("[P] ");
        out.incOffset();
        // "a\nb" becomes two lines, each with indent and prefix. The two prints "c" and "d" join
        // into one line, "cd".
        out.println("a\nb");
        out.print("c");
        out.print("d");
        out.println();
        out.decOffset();
        // Decrementing past zero stays at zero, so "w" has no indent. With offset 6, "[E] " takes
        // four of the six columns and leaves two spaces. setOffset(100) yields only 26 columns.
        out.decOffset();
        out.warning("w");
        out.setOffset(6);
        out.error("e");
        out.setOffset(100);
        out.println("far");
        out.flush();
        assertEquals("  [P] a\n  [P] b\n  [P] cd\n[W] [P] w\n[E]   [P] e\n" + String.format("%26s", "") + "[P] far\n",
                bytes.toString());
    }
}
