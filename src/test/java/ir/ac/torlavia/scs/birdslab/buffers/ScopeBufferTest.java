/*
 * Checks that the scope buffer always holds exactly its width in samples, padded with zeros in
 * front and with the newest sample last. Pushes shift older samples out, and SetWidth pads or
 * trims at the front.
 */
package ir.ac.torlavia.scs.birdslab.buffers;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScopeBufferTest {

    @Test
    void pushKeepsTheNewestSamplesAtTheEnd() {
        ScopeBuffer b = new ScopeBuffer(4);
        b.Push(new float[]{1, 2});
        assertArrayEquals(new float[]{0, 0, 1, 2}, b.Peek());
        b.Push(new float[]{3});
        assertArrayEquals(new float[]{0, 1, 2, 3}, b.Peek());
        // A push of 6 values into a width of 4 keeps only the last 4.
        b.Push(new float[]{4, 5, 6, 7, 8, 9});
        assertArrayEquals(new float[]{6, 7, 8, 9}, b.Peek());
    }

    @Test
    void setWidthPadsInFrontOrKeepsTheNewest() {
        ScopeBuffer b = new ScopeBuffer(3);
        b.Push(new float[]{1, 2, 3});
        b.SetWidth(5);
        assertArrayEquals(new float[]{0, 0, 1, 2, 3}, b.Peek());
        // Shrinking to 2 drops the oldest values; the next push then shifts within the new width,
        // leaving {3, 4}.
        b.SetWidth(2);
        assertArrayEquals(new float[]{2, 3}, b.Peek());
        b.Push(new float[]{4});
        assertArrayEquals(new float[]{3, 4}, b.Peek());
    }
}
