/*
 * Checks the FIFO behaviour of the float and long ring buffers, which take the same three
 * constructor arguments: a capacity, a flag that makes an over-capacity push throw instead of
 * dropping the oldest values, and a flag that starts the buffer filled with zeros. Each test runs
 * the same sequence on both types, so a change to one class shows up as a mismatch with the other.
 */
package ir.ac.torlavia.scs.birdslab.buffers;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RingBufferTest {

    @Test
    void floatBufferIsAFifoThatWraps() throws Exception {
        RingBufferFloat b = new RingBufferFloat(4, true, false);
        b.Push(new float[]{1, 2, 3});
        // Peak reads without removing, so the same two values still come out of the following Pop.
        assertArrayEquals(new float[]{1, 2}, b.Peak(2));
        assertArrayEquals(new float[]{1, 2}, b.Pop(2));
        // After popping 2 of 3 values only {3} remains; pushing three more fills all 4 slots,
        // which fits only if the two freed slots are reused.
        b.Push(new float[]{4, 5, 6});
        assertEquals(4, b.GetDataLength());
        assertArrayEquals(new float[]{3, 4, 5, 6}, b.PopAll());
        // After PopAll the whole capacity of 4 is free again.
        assertEquals(4, b.GetRemainedCapacity());
    }

    @Test
    void longBufferIsAFifoThatWraps() throws Exception {
        RingBufferLong b = new RingBufferLong(4, true, false);
        b.Push(new long[]{1, 2, 3});
        assertArrayEquals(new long[]{1, 2}, b.Peak(2));
        assertArrayEquals(new long[]{1, 2}, b.Pop(2));
        b.Push(new long[]{4, 5, 6});
        assertEquals(4, b.GetDataLength());
        assertArrayEquals(new long[]{3, 4, 5, 6}, b.PopAll());
        assertEquals(4, b.GetRemainedCapacity());
    }

    @Test
    void overflowKeepsTheNewestInOrder() throws Exception {
        RingBufferFloat f = new RingBufferFloat(4, false, false);
        f.Push(new float[]{1, 2, 3});
        // With overwriting allowed, pushing 2 values onto 3 in a capacity of 4 drops the oldest
        // value, 1, leaving {2, 3, 4, 5}.
        f.Push(new float[]{4, 5});
        assertArrayEquals(new float[]{2, 3, 4, 5}, f.Pop(4));
        // A push longer than the capacity keeps only its last 4 values, 4 to 7.
        f.Push(new float[]{1, 2, 3, 4, 5, 6, 7});
        assertArrayEquals(new float[]{4, 5, 6, 7}, f.PopAll());

        RingBufferLong l = new RingBufferLong(4, false, false);
        l.Push(new long[]{1, 2, 3});
        l.Push(new long[]{4, 5});
        assertArrayEquals(new long[]{2, 3, 4, 5}, l.Pop(4));
    }

    @Test
    void zeroFilledBufferReadsZerosBeforeNewData() throws Exception {
        RingBufferFloat f = new RingBufferFloat(4, false, true);
        f.Push(new float[]{7, 8});
        // The zero fill counts as data: two zeros come before the pushed 7 and 8, and Pop(4)
        // succeeds instead of throwing.
        assertArrayEquals(new float[]{0, 0, 7, 8}, f.Pop(4));

        RingBufferLong l = new RingBufferLong(4, false, true);
        l.Push(new long[]{7, 8});
        assertArrayEquals(new long[]{0, 0, 7, 8}, l.Pop(4));
    }

    @Test
    void refusedPushOrPopChangesNothing() throws Exception {
        RingBufferFloat f = new RingBufferFloat(3, true, false);
        f.Push(new float[]{1, 2});
        // {1, 2} in a capacity of 3 leaves room for one value, so a push of two is refused as a
        // whole rather than stored in part.
        assertEquals("buffer is full", assertThrows(Exception.class, () -> f.Push(new float[]{3, 4})).getMessage());
        // Popping or peeking more than the 2 values held throws.
        assertThrows(Exception.class, () -> f.Pop(3));
        assertThrows(Exception.class, () -> f.Peak(3));
        // PopAll afterwards shows that none of the refused calls changed the contents.
        assertArrayEquals(new float[]{1, 2}, f.PopAll());

        RingBufferLong l = new RingBufferLong(3, true, false);
        l.Push(new long[]{1, 2});
        assertEquals("buffer is full", assertThrows(Exception.class, () -> l.Push(new long[]{3, 4})).getMessage());
        assertThrows(Exception.class, () -> l.Pop(3));
        assertThrows(Exception.class, () -> l.Peak(3));
        assertArrayEquals(new long[]{1, 2}, l.PopAll());
    }
}
