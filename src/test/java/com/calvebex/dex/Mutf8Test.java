/*
 * Checks Mutf8 against the modified UTF-8 that DataOutputStream.writeUTF produces, and its lenient
 * decoding of malformed bytes.
 */
package com.calvebex.dex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class Mutf8Test {

    /**
     * Builds a byte array from ints with one extra trailing zero, the terminator at which decode
     * stops.
     */
    private static byte[] z(int... b) {
        byte[] out = new byte[b.length + 1];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    @Test
    public void encodesLikeClassFileUtf8AndDecodesBack() throws Exception {
        for (String s : new String[]{"", "plain", "a\0b", "\u00e9\u07ff\u0800\uffff", "\ud83d\ude00", "\ud800x", "mix\u00e9\0\ud83d\ude00"}) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            new DataOutputStream(bo).writeUTF(s);
            // Drops the 2-byte length prefix that writeUTF writes first.
            byte[] expected = Arrays.copyOfRange(bo.toByteArray(), 2, bo.size());
            assertArrayEquals(s, expected, Mutf8.encode(s));
            assertEquals(expected.length, Mutf8.encodedLength(s));
            // A zero byte is appended so that decode meets a terminator; the string's UTF-16
            // length goes in as the third argument.
            assertEquals(s, Mutf8.decode(Arrays.copyOf(expected, expected.length + 1), 0, s.length()));
        }
    }

    @Test
    public void malformedBytesAreKeptAsCharsAndFourByteFormsBecomePairs() {
        assertEquals("\ud83d\ude00", Mutf8.decode(z(0xf0, 0x9f, 0x98, 0x80), 0));
        assertEquals("a\u0080b", Mutf8.decode(z('a', 0x80, 'b'), 0));           // stray continuation
        assertEquals("\u00c3", Mutf8.decode(z(0xc3), 0));                       // truncated pair
        assertEquals("\u00e2\u0082", Mutf8.decode(z(0xe2, 0x82), 0));            // truncated triple
        assertEquals("\u00e2(\u0082", Mutf8.decode(z(0xe2, '(', 0x82), 0, 3));   // bad continuation
        assertEquals("ab", Mutf8.decode(new byte[]{'a', 'b', 0, 'c'}, 0));      // stops at the terminator
    }
}
