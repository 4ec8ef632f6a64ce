/*
 * Builds a 64-byte-aligned padded buffer from the UTF-8 bytes, then folds each 64-byte block into
 * four state words through 64 steps. The output is the four words, written low byte first. TABLE
 * is filled once, in the static block, before any digest runs.
 */
package com.tencent.wapgame.netgame.kjavaframe.crypt;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

/**
 * MD5 (RFC 1321) of a string's UTF-8 bytes, 16 bytes. CLDC has no java.security.
 */
public final class Digest {
    private static final int[] SHIFTS = new int[] { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static final int[] TABLE = new int[64];

    public static byte[] digest(String text) {
        byte[] msg = ByteCodec.toUtf8(text);
        // The message, the 0x80 byte and the 64-bit bit count, rounded up to 64-byte blocks.
        byte[] buf = new byte[(msg.length + 8) / 64 * 64 + 64];
        System.arraycopy(msg, 0, buf, 0, msg.length);
        buf[msg.length] = (byte)0x80;
        // The message length in bits, stored low byte first in the last 8 bytes of the buffer.
        long bits = (long)msg.length << 3;
        for(int i = 0; i < 8; ++i) {
            buf[buf.length - 8 + i] = (byte)(bits >>> (i << 3));
        }

        int[] state = new int[] { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476 };
        int[] word = new int[16];
        for(int off = 0; off < buf.length; off += 64) {
            for(int j = 0; j < 16; ++j) {
                word[j] = readIntLE(buf, off + (j << 2));
            }

            int a = state[0];
            int b = state[1];
            int c = state[2];
            int d = state[3];
            for(int i = 0; i < 64; ++i) {
                int f;
                int g;
                // i >> 4 picks the round of 16 steps, which sets the mixing function and the order
                // in which message words are read.
                switch(i >> 4) {
                case 0:
                    f = b & c | ~b & d;
                    g = i;
                    break;
                case 1:
                    f = d & b | ~d & c;
                    g = 5 * i + 1 & 15;
                    break;
                case 2:
                    f = b ^ c ^ d;
                    g = 3 * i + 5 & 15;
                    break;
                default:
                    f = c ^ (b | ~d);
                    g = 7 * i & 15;
                }

                int x = a + f + TABLE[i] + word[g];
                // Four shifts per round, cycling by i & 3. For example, i = 21 is round 1 and
                // position 1, so SHIFTS[5] = 9.
                int s = SHIFTS[(i >> 4 << 2) + (i & 3)];
                a = d;
                d = c;
                c = b;
                // Rotates x left by s and adds b, while the other words move down one place.
                b += x << s | x >>> 32 - s;
            }

            state[0] += a;
            state[1] += b;
            state[2] += c;
            state[3] += d;
        }

        byte[] result = new byte[16];
        for(int i = 0; i < 16; ++i) {
            // Byte i is byte (i & 3) of state word i >> 2, low byte first.
            result[i] = (byte)(state[i >> 2] >>> ((i & 3) << 3));
        }

        return result;
    }

    private static int readIntLE(byte[] buf, int off) {
        return buf[off] & 255 | (buf[off + 1] & 255) << 8 | (buf[off + 2] & 255) << 16 | (buf[off + 3] & 255) << 24;
    }

    static {
        // TABLE[i] is the integer part of 2^32 * |sin(i + 1)|.
        for(int i = 0; i < 64; ++i) {
            TABLE[i] = (int)(long)(Math.abs(Math.sin(i + 1)) * 4294967296.0D);
        }
    }
}
