/*
 * Checks that a stream entry's value decodes both as a signal chunk and as a simple event, and
 * that a payload shorter than its header's M x N declares is rejected.
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StreamEntrySingleFieldTest {

    @Test
    void decodesSignalChunkAndSimpleEvent() throws Exception {
        var entry = new StreamEntrySingleField("s", "1-1", "data", chunk(7, 2, 3, 1000));
        SignalChunk sc = entry.GetValueAsSignalChunk();
        assertHeader(sc, 7, 2, 3, 1000);
        assertArrayEquals(new float[]{7000, 7001, 7002}, sc.data[0]);
        assertArrayEquals(new float[]{7100, 7101, 7102}, sc.data[1]);

        SimpleEvent ev = entry.GetValueAsSimpleEvent();
        assertEquals(1, ev.type);
        // The length field is taken from the header: 43 + 4 * 2 * 3 = 67.
        assertEquals(43 + 24, ev.length);
        assertEquals(10, ev.Ts1);
        assertEquals(20, ev.Ts2);
        // The event's id equals 7, the value chunk() writes in the seq position.
        assertEquals(7, ev.id);
    }

    @Test
    void rejectsDimensionsThatDoNotFitThePayload() {
        // The header still declares 2 x 3 = 6 floats, but only 5 follow it.
        byte[] short_payload = Arrays.copyOf(chunk(0, 2, 3, 1000), 43 + 5 * Float.BYTES);
        var entry = new StreamEntrySingleField("s", "1-1", "data", short_payload);
        assertEquals("invalid signal dimensions",
                assertThrows(IOException.class, entry::GetValueAsSignalChunk).getMessage());
    }
}
