package com.calvebex.dex;

import java.nio.charset.StandardCharsets;

/**
 * Decoder and encoder for Dalvik's Modified UTF-8 (MUTF-8) string data.
 *
 * <p>MUTF-8 differs from real UTF-8 in two ways relevant here:
 *
 * <ul>
 *   <li>the NUL character is encoded as the two-byte sequence {@code C0 80}, so the encoded string
 *       itself never contains a zero byte;</li>
 *   <li>supplementary (astral) characters are encoded as a UTF-16 surrogate pair, each surrogate
 *       written as a separate three-byte group (a CESU-8 style surrogate pair).</li>
 * </ul>
 *
 * <p>Decoding reads a zero-terminated byte range into a {@code String}.
 */
public final class Mutf8 {

    private Mutf8() {}

    /**
     * Decodes MUTF-8 bytes starting at {@code offset} up to (but not including) the terminating zero byte, decoding
     * into a {@code UTF-16} code-unit array sized so it never resizes.
     *
     * @param data     the buffer containing the MUTF-8 string
     * @param offset   the offset of the first byte of the string
     * @param utf16Len the string's UTF-16 code-unit length (a sizing hint for the decode buffer)
     * @return the decoded string
     */
    public static String decode(byte[] data, int offset, int utf16Len) {
        // Fast path: a pure-ASCII string (no MUTF-8 overlong NUL, no surrogate pair) is its bytes verbatim, so it is
        // decoded with ISO-8859-1 -- no per-char decode loop at all.
        int end = offset;
        // The scan stops at the first zero byte; with no terminator, the string runs to the end of
        // the array.
        int len = data.length;
        boolean ascii = true;
        while (end < len) {
            int b = data[end] & 0xff;
            if (b == 0) {
                break;
            }
            // Any byte of 0x80 or above, including both bytes of the C0 80 NUL form, sends the
            // string to the slow path.
            if (b >= 0x80) {
                ascii = false;
            }
            end++;
        }
        // Below 0x80, ISO-8859-1 maps each byte to the char of the same value, so this matches a
        // MUTF-8 decode. A zero byte at offset gives "".
        if (ascii) {
            return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
        }
        return decodeSlow(data, offset, end, utf16Len);
    }

    /**
     * Decodes MUTF-8 bytes starting at {@code offset} up to (but not including) the terminating zero byte.
     *
     * @param data   the buffer containing the MUTF-8 string
     * @param offset the offset of the first byte of the string
     * @return the decoded string
     */
    public static String decode(byte[] data, int offset) {
        return decode(data, offset, /* utf16Len= */ 16);
    }

    private static String decodeSlow(byte[] data, int offset, int end, int utf16Len) {
        // Each input byte yields at most one char (the four-byte form gives two chars from four
        // bytes), so end - offset is always enough. utf16Len can only enlarge the buffer.
        char[] chars = new char[Math.max(end - offset, Math.max(utf16Len, 1))];
        int i = offset;
        int n = 0;
        while (i < end) {
            int b1 = data[i++] & 0xff;
            if (b1 < 0x80) {
                // Single byte 0xxxxxxx. (0x00 cannot appear because the string terminator stops us before
                // it; the overlong NUL form C0 80 is handled by the two-byte branch below.)
                chars[n++] = (char) b1;
            } else if ((b1 & 0xE0) == 0xC0) {
                // Two bytes 110xxxxx 10xxxxxx -- covers the overlong NUL C0 80.
                if (i >= end || !isCont(data[i])) {
                    // A truncated or malformed sequence keeps its lead byte as a char, and the
                    // next byte is decoded again as a fresh lead.
                    chars[n++] = (char) b1;
                    continue;
                }
                int b2 = data[i++] & 0x3F;
                // For example, C0 80 gives 0 (NUL), and C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                chars[n++] = (char) (((b1 & 0x1F) << 6) | b2);
            } else if ((b1 & 0xF0) == 0xE0) {
                // Three bytes 1110xxxx 10xxxxxx 10xxxxxx -- includes UTF-16 surrogate halves.
                if (i + 1 >= end || !isCont(data[i]) || !isCont(data[i + 1])) {
                    chars[n++] = (char) b1;
                    continue;
                }
                int b2 = data[i++] & 0x3F;
                int b3 = data[i++] & 0x3F;
                chars[n++] = (char) (((b1 & 0x0F) << 12) | (b2 << 6) | b3);
            } else if ((b1 & 0xF8) == 0xF0) {
                // Four bytes 11110xxx -- a supplementary code point encoded directly rather than as a
                // surrogate pair; fold it back into a surrogate pair.
                if (i + 2 >= end || !isCont(data[i]) || !isCont(data[i + 1]) || !isCont(data[i + 2])) {
                    chars[n++] = (char) b1;
                    continue;
                }
                int cp = ((b1 & 0x07) << 18)
                        | ((data[i++] & 0x3F) << 12)
                        | ((data[i++] & 0x3F) << 6)
                        | (data[i++] & 0x3F);
                if (cp > 0xFFFF && cp <= 0x10FFFF) {
                    int off = cp - 0x10000;
                    // For example, U+1F600 gives off 0xF600, high 0xD800 + 0x3D = 0xD83D, and low
                    // 0xDC00 + 0x200 = 0xDE00.
                    chars[n++] = (char) (0xD800 + (off >> 10));
                    chars[n++] = (char) (0xDC00 + (off & 0x3FF));
                } else {
                    // A value of 0xFFFF or less fits one char; a value above 0x10FFFF keeps only
                    // its low 16 bits after the cast.
                    chars[n++] = (char) cp; // lone surrogates / out-of-range: keep as-is
                }
            } else {
                chars[n++] = (char) b1; // stray continuation byte -- keep as-is
            }
        }
        return new String(chars, 0, n); // drops any unused tail of the buffer
    }

    private static boolean isCont(byte b) {
        return (b & 0xC0) == 0x80;
    }

    /**
     * Returns the number of MUTF-8 bytes needed to encode {@code s}, excluding the terminating zero byte.
     * Inverse of {@link #encode}.
     */
    public static int encodedLength(String s) {
        int len = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c == 0 || c > 0x7F) {
                len += c <= 0x7FF ? 2 : 3;
            } else {
                len++;
            }
        }
        return len;
    }

    /** MUTF-8 encodes {@code s} into {@code dst} starting at {@code pos}, writing no terminating zero; returns the index just past the last byte. */
    public static int encode(byte[] dst, int pos, String s) {
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // dst must have room for encodedLength(s) bytes from pos; the two methods must
            // classify each char the same way.
            if (c != 0 && c <= 0x7F) {
                dst[pos++] = (byte) c;
            } else if (c <= 0x7FF) {
                dst[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                dst[pos++] = (byte) (0x80 | (c & 0x3F));
            } else {
                dst[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                dst[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                dst[pos++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return pos;
    }

    /**
     * The array holds exactly the encoded bytes, with no terminating zero.
     */
    public static byte[] encode(String s) {
        byte[] out = new byte[encodedLength(s)];
        encode(out, 0, s);
        return out;
    }
}
