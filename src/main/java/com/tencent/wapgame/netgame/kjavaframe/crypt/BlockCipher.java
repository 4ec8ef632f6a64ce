/*
 * Encrypts and decrypts byte arrays with a 16-byte key, using the cipher and padding described
 * below. Both methods read the key as four ints and walk the buffer 8 bytes at a time, each block
 * being two ints run through 32 rounds. Encrypt XORs each plain block with the previous cipher
 * block before its rounds. Decrypt XORs after undoing them, so the chaining values start at zero
 * on both sides.
 */
package com.tencent.wapgame.netgame.kjavaframe.crypt;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;

/**
 * TEA (64-bit blocks, 128-bit key of 16 bytes, 32 cycles) chained block to block (CBC, zero IV).
 * encrypt pads the data with 1 to 8 bytes that each hold the pad count, so decrypt gives back the
 * exact original length. decrypt answers null when the length is not a positive multiple of 8 or
 * the pad is wrong.
 */
public final class BlockCipher {
    private static final int DELTA = 0x9E3779B9;

    public BlockCipher() {
    }

    public byte[] encrypt(byte[] data, byte[] key) {
        int k0 = ByteCodec.readInt(key, 0);
        int k1 = ByteCodec.readInt(key, 4);
        int k2 = ByteCodec.readInt(key, 8);
        int k3 = ByteCodec.readInt(key, 12);
        // A length that is already a multiple of 8 still gets 8 pad bytes. For example, 13 bytes
        // get 3 and 16 bytes get 8.
        int pad = 8 - data.length % 8;
        byte[] out = new byte[data.length + pad];
        System.arraycopy(data, 0, out, 0, data.length);
        for(int i = data.length; i < out.length; ++i) {
            out[i] = (byte)pad;
        }

        int prevY = 0;
        int prevZ = 0;
        for(int off = 0; off < out.length; off += 8) {
            // Chaining: the previous block's ciphertext (zero for the first) is mixed in before
            // the rounds.
            int y = ByteCodec.readInt(out, off) ^ prevY;
            int z = ByteCodec.readInt(out, off + 4) ^ prevZ;
            int sum = 0;
            for(int n = 0; n < 32; ++n) {
                sum += DELTA;
                y += (z << 4) + k0 ^ z + sum ^ (z >>> 5) + k1;
                z += (y << 4) + k2 ^ y + sum ^ (y >>> 5) + k3;
            }

            // The assignments keep this ciphertext as the chaining value for the next block.
            ByteCodec.writeInt(out, off, prevY = y);
            ByteCodec.writeInt(out, off + 4, prevZ = z);
        }

        return out;
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            return null;
        }

        int k0 = ByteCodec.readInt(key, 0);
        int k1 = ByteCodec.readInt(key, 4);
        int k2 = ByteCodec.readInt(key, 8);
        int k3 = ByteCodec.readInt(key, 12);
        byte[] out = new byte[data.length];
        int prevY = 0;
        int prevZ = 0;
        for(int off = 0; off < data.length; off += 8) {
            int cipherY = ByteCodec.readInt(data, off);
            int cipherZ = ByteCodec.readInt(data, off + 4);
            int y = cipherY;
            int z = cipherZ;
            // This is DELTA times 32 (wrapping), the sum reached after the 32 encryption rounds,
            // so the rounds can run backwards.
            int sum = DELTA << 5;
            for(int n = 0; n < 32; ++n) {
                z -= (y << 4) + k2 ^ y + sum ^ (y >>> 5) + k3;
                y -= (z << 4) + k0 ^ z + sum ^ (z >>> 5) + k1;
                sum -= DELTA;
            }

            ByteCodec.writeInt(out, off, y ^ prevY);
            ByteCodec.writeInt(out, off + 4, z ^ prevZ);
            // Chaining uses the ciphertext read before decryption, not the plain output.
            prevY = cipherY;
            prevZ = cipherZ;
        }

        // The last byte is read as a signed byte. Any value outside 1..8, negatives included, is
        // rejected as bad padding.
        int pad = out[out.length - 1];
        if (pad < 1 || pad > 8) {
            return null;
        }

        for(int i = out.length - pad; i < out.length; ++i) {
            if (out[i] != pad) {
                return null;
            }
        }

        byte[] result = new byte[out.length - pad];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }
}
