/*
 * Static byte helpers for the network and storage code: big-endian writes and reads of shorts and
 * ints at an offset in a byte array, raw byte copies, string encoding and decoding, QQ number
 * checks and debug logging. The array methods do no bounds checks, so a short array or a bad
 * offset throws ArrayIndexOutOfBoundsException to the caller.
 */
package com.tencent.wapgame.netgame.kjavaframe.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteCodec {
    public static void logDebug(String message) {
        System.out.println("[debug info]:" + message);
    }

    public static int parseQQNum(String text) {
        try {
            // Null text, text under 5 characters, non-numeric text and values below 10001 all give
            // 0. "10000" gives 0 and "12345" gives 12345; "abc12" throws in parseInt, and the
            // exception is caught.
            return text.length() < 5 ? 0 : (Integer.parseInt(text) < 10001 ? 0 : Integer.parseInt(text));
        } catch (Exception e) {
            logDebug("error in isQQNum(): wrong numberformat");
            logDebug(e.getMessage());
            return 0;
        }
    }

    public static int normalizeQQ(int qq) {
        // Keeps only values above 10001; 10001 itself and anything lower, negatives included, give
        // 0.
        return qq > 10001 ? qq : 0;
    }

    public static void writeBytes(byte[] packet, int baseIndex, byte[] messageBody, int messageLen) {
        for(int i = 0; i < messageLen; ++i) {
            packet[baseIndex + i] = messageBody[i];
        }

    }

    public static void writeInt(byte[] packet, int baseIndex, int messageBody) {
        // Big-endian: 258 is written as 00 00 01 02 from baseIndex on.
        packet[baseIndex] = (byte)(messageBody >> 24);
        packet[baseIndex + 1] = (byte)(messageBody >> 16);
        packet[baseIndex + 2] = (byte)(messageBody >> 8);
        packet[baseIndex + 3] = (byte)(messageBody >> 0);
    }

    public static void writeShort(byte[] packet, int baseIndex, short messageBody) {
        packet[baseIndex] = (byte)(messageBody >> 8);
        packet[baseIndex + 1] = (byte)(messageBody >> 0);
    }

    public static short readShort(byte[] buffer, int offset) {
        long value = 0L;
        // Each byte is lifted to 0..255 before shifting, so sign extension cannot spill into the
        // high byte. Bytes FF FE give 65534, and the cast to short turns that into -2.
        long value1 = buffer[offset] >= 0 ? buffer[offset] : 256L + buffer[offset];
        value = value1 << 8;
        value1 = buffer[offset + 1] >= 0 ? buffer[offset + 1] : 256L + buffer[offset + 1];
        value += value1;
        return (short)value;
    }

    public static int readInt(byte[] buffer, int offset) {
        long value = 0L;
        long value1 = buffer[offset] >= 0 ? buffer[offset] : 256L + buffer[offset];
        value = value1 << 8;
        value1 = buffer[offset + 1] >= 0 ? buffer[offset + 1] : 256L + buffer[offset + 1];
        value += value1;
        value <<= 8;
        value1 = buffer[offset + 2] >= 0 ? buffer[offset + 2] : 256L + buffer[offset + 2];
        value += value1;
        value <<= 8;
        value1 = buffer[offset + 3] >= 0 ? buffer[offset + 3] : 256L + buffer[offset + 3];
        value += value1;
        // Bytes FF FF FF FF build 4294967295 in the long, and the cast back to int gives -1.
        return (int)value;
    }

    public static void readBytes(byte[] buffer, int packetOffset, byte[] messageBodyBuffer, int count) {
        for(int i = 0; i < count; ++i) {
            messageBodyBuffer[i] = buffer[packetOffset + i];
        }

    }

    private static void printError(Exception e) {
        e.printStackTrace();
    }

    public static String readUTF2(byte[] packet, int offset, int length) {
        String tmpStr = "";
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // prepend the two-byte length prefix that readUTF expects
            byte[] bytes = new byte[length + 2];
            bytes[0] = (byte)(length >> 8);
            bytes[1] = (byte)length;
            System.arraycopy(packet, offset, bytes, 2, length);
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);
            // readUTF decodes Java's modified UTF-8. With length 3 and bytes 61 62 63, the buffer
            // is 00 03 61 62 63 and the result is "abc". A bad encoding or an out-of-range offset
            // is caught, and the caller gets an empty string.
            tmpStr = dis.readUTF();
            dis.close();
            // The streams are set to null after closing so the finally block skips them; finally
            // closes them only when an exception jumped past these lines.
            dis = null;
            bais.close();
            bais = null;
        } catch (IOException ex) {
            printError(ex);
        } catch (Exception ex) {
            printError(ex);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                    ;
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ex) {
                    ;
                }
            }

        }

        return tmpStr;
    }

    public static byte[] toUtf8(String input) {
        if (input == null) {
            return null;
        } else {
            int totlen = input.length();
            // No branch writes more than 4 bytes per char, so this buffer cannot overflow. The
            // result is then copied down to the bytes actually written.
            byte[] tmp = new byte[totlen << 2];
            int valid = 0;

            int code;
            for(int i = 0; i < totlen; ++i) {
                code = input.charAt(i);
                if (code < 128) {
                    tmp[valid++] = (byte)code;
                } else if (code < 2048) {
                    // Two-byte form for 128..2047. For 'é' (233), 233>>6 = 3, and 3 | 0xC0 gives
                    // C3. Then 233 & 63 = 41, and 41 | 0x80 gives A9.
                    tmp[valid++] = (byte)(code >> 6 & 31 | 192);
                    tmp[valid++] = (byte)(code & 63 | 128);
                } else if (code < 65536) {
                    tmp[valid++] = (byte)(code >> 12 & 15 | 224);
                    tmp[valid++] = (byte)(code >> 6 & 63 | 128);
                    tmp[valid++] = (byte)(code & 63 | 128);
                } else if (code < 2097152) {
                    tmp[valid++] = (byte)(code >> 18 & 7 | 240);
                    tmp[valid++] = (byte)(code >> 12 & 63 | 128);
                    tmp[valid++] = (byte)(code >> 6 & 63 | 128);
                    tmp[valid++] = (byte)(code & 63 | 128);
                }
            }

            byte[] bytes = new byte[valid];

            for(code = 0; code < valid; ++code) {
                bytes[code] = tmp[code];
            }

            return bytes;
        }
    }
}
