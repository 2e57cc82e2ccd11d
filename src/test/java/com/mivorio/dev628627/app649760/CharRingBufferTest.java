/*
 * Checks that the char ring buffer overwrites the opposite end when full, that its queries match
 * its contents, and how it handles being empty.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;
import org.junit.Test;

public class CharRingBufferTest {

    @Test
    public void addingPastCapacityOverwritesTheOppositeEnd() {
        CharRingBuffer buffer = new CharRingBuffer(3); // rounded up to 4
        // Six chars into four slots push a and b off the front, leaving "cdef" and no free slot.
        for (char c : "abcdef".toCharArray()) buffer.addLast(c);
        assertEquals("cdef", buffer.toString());
        assertEquals(0, buffer.available());
        assertTrue(buffer.endsWith("ef"));
        assertTrue(buffer.endsWith(new char[] {'d', 'e', 'f'}));
        assertFalse(buffer.endsWith("cdefg"));

        // addFirst on a full buffer drops the last char, so f falls off and z goes in front.
        buffer.addFirst('z');
        assertEquals("zcde", buffer.toString());
        assertEquals('z', buffer.peekFirst());
        assertEquals('e', buffer.peekLast());
        assertEquals('z', buffer.removeFirst());
        assertEquals("cde", buffer.toString());
        // Removing a char frees exactly one slot.
        assertEquals(1, buffer.available());
    }

    @Test(expected = NoSuchElementException.class)
    public void removingFromAnEmptyBufferThrows() {
        CharRingBuffer buffer = new CharRingBuffer(8);
        // peekFirst on an empty buffer returns 0 instead of throwing; only removeFirst throws.
        assertEquals(0, buffer.peekFirst());
        buffer.removeFirst();
    }
}
