/*
 * Checks that ContentRange parses a server reply of the form start-end/length into three longs and
 * writes the header as "bytes start-end/length". Replies without the slash, with non-digits or
 * with the "bytes " prefix must throw a RuntimeException.
 */
package cn.velmeria.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ContentRangeTest {
    @Test
    public void readsServerRangesAndWritesTheHeader() {
        ContentRange range = new ContentRange("65538-131073/200000");
        assertEquals(65538, range.getStart());
        assertEquals(131073, range.getEnd());
        assertEquals(200000, range.getLength());
        assertEquals("bytes 0-1/200000", new ContentRange(0, 1, 200000).toString());
        for (String reply : new String[] {"saved", "0-1", "a-1/2", "bytes 0-1/2"}) {
            try {
                new ContentRange(reply);
                fail(reply);
            } catch (RuntimeException expected) {
            }
        }
    }
}
