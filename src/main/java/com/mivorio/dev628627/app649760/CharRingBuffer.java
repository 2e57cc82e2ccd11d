/*
 * Keeps a fixed-size queue of chars in a power-of-two array, used as a circular buffer that can be
 * filled from either end and tested for a suffix. head marks the first char and size holds the
 * count, and every index is wrapped with mask, so no char is ever moved. Adding to a full buffer
 * never grows it but overwrites a char at the other end.
 */
package com.mivorio.dev628627.app649760;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    @SuppressWarnings("WeakerAccess")
    int size;

    private int head;
    private final char[] buffer;
    private int mask;

    /**
     * Rounds the capacity up to a power of two, at least 4, so that mask can wrap indices: 5
     * becomes 8 (4 is smeared to 7, plus one), 8 stays 8, and 2 becomes 4.
     */
    public CharRingBuffer(int initialCapacity) {
        int initialSize = 4;
        if (initialCapacity >= initialSize) {
            int exactCapacity = initialCapacity - 1;
            exactCapacity |= exactCapacity >>> 1;
            exactCapacity |= exactCapacity >>> 2;
            exactCapacity |= exactCapacity >>> 4;
            exactCapacity |= exactCapacity >>> 8;
            exactCapacity |= exactCapacity >>> 16;
            exactCapacity++;
            initialSize = exactCapacity;
        }
        buffer = new char[initialSize];
        mask = buffer.length - 1;
    }

    public boolean addLast(char c) {
        // When the buffer is full, tail equals head, so the new char overwrites the oldest one and
        // head moves on while size stays at the capacity.
        int tail = (head + size) & mask;
        buffer[tail] = c;
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }
        return true;
    }

    public char peekFirst() {
        // Returns the char 0 on an empty buffer, which cannot be told apart from a stored 0.
        if (size == 0) {
            return 0;
        }
        return buffer[head];
    }

    @SuppressWarnings({"ImplicitArrayToString", "SpellCheckingInspection"})
    public String toString() {
        char[] bounce = new char[size];
        if (size > 0) {
            int tail = (head + size) & mask;
            // One copy is enough when the chars do not wrap, or when a full buffer starts at slot
            // 0; otherwise the chars from head to the array end are copied first, then the first
            // tail slots.
            if (head < tail) {
                System.arraycopy(buffer, head, bounce, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, bounce, 0, size);
            } else if (head >= tail) {
                int rightPartLength = buffer.length - head;
                System.arraycopy(buffer, head, bounce, 0, rightPartLength);
                System.arraycopy(buffer, 0, bounce, rightPartLength, tail);
            }
        }
        return new String(bounce);
    }

    public int available() {
        return buffer.length - size;
    }

    public void addFirst(char c) {
        // Stepping back from slot 0 wraps to the last slot through the mask; on a full buffer this
        // overwrites the last char and size stays the same.
        head = (head - 1) & mask;
        buffer[head] = c;
        if (size != buffer.length) {
            size++;
        }
    }

    public boolean endsWith(CharSequence sequence) {
        if (size < sequence.length()) {
            return false;
        }
        int seqLength = sequence.length();
        // startIndex may run past the array end because each index is masked: with length 4, head
        // 3, size 3 and a two-char suffix, slots 0 and 1 are checked. An empty sequence always
        // matches.
        int startIndex = head + (size - sequence.length());
        for (int i = 0; i < seqLength; i++) {
            if (buffer[(startIndex + i) & mask] != sequence.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(char[] chars) {
        if (size < chars.length) {
            return false;
        }
        int seqLength = chars.length;
        int startIndex = head + (size - chars.length);
        for (int i = 0; i < seqLength; i++) {
            if (buffer[(startIndex + i) & mask] != chars[i]) {
                return false;
            }
        }
        return true;
    }

    public char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        char value = buffer[head];
        head = (head + 1) & mask;
        size--;
        return value;
    }

    public char peekLast() {
        if (size == 0) {
            return 0;
        }
        return buffer[(head + size - 1) & mask];
    }
}
