package com.tencent.wapgame.netgame.kjavaframe.common;

import com.tencent.wapgame.netgame.kjavaframe.communication.MessageSender;
import com.tencent.wapgame.netgame.kjavaframe.crypt.BlockCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Up to five accounts in parallel arrays, newest at slot 0. An id of 0 marks an empty slot. Every
 * change is saved to record 1 through RecordStorage.
 */
public final class RecentItems {
    private int[] ids = new int[5];
    private String[] passwords = new String[5];
    private int[] userIds = new int[5];
    private boolean[] flags = new boolean[5];
    private int currentIndex = 0;

    public RecentItems() {
        // Defaults come first, so a missing or unreadable record leaves empty passwords and flags
        // true. A read that fails midway keeps the slots read before the failure.
        for(int i = 0; i < 5; ++i) {
            this.passwords[i] = "";
            this.flags[i] = true;
        }

        this.load(RecordStorage.loadData());
    }

    /**
     * Out-of-range slots and slots whose id normalizeQQ maps to 0 are ignored.
     */
    public final void select(int slot) {
        if (slot >= 0 && slot < 5) {
            if (ByteCodec.normalizeQQ(this.ids[slot]) <= 0) {
                return;
            }

            this.currentIndex = slot;
        }

    }

    /**
     * Shifts later slots up one and clears slot 4. The selection follows its account up when an
     * earlier slot is removed; if the current slot is removed, it moves to the previous slot, or
     * stays at 0.
     */
    public final void remove(int slot) {
        if (slot >= 0 && slot < 5) {
            if (ByteCodec.normalizeQQ(this.ids[slot]) <= 0) {
                return;
            }

            if (slot < this.currentIndex || slot == this.currentIndex && this.currentIndex > 0) {
                --this.currentIndex;
            }

            for(int i = slot; i < 4; ++i) {
                this.ids[i] = this.ids[i + 1];
                this.passwords[i] = this.passwords[i + 1];
                this.userIds[i] = this.userIds[i + 1];
                this.flags[i] = this.flags[i + 1];
            }

            this.ids[4] = 0;
            this.passwords[4] = "";
            this.userIds[4] = 0;
            this.flags[4] = true;
            this.save();
        }
    }

    private int indexOfId(int id) {
        for(int i = 0; i < 5; ++i) {
            if (this.ids[i] == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Moves the account to slot 0 and selects it. With ids [A,B,C,0,0], adding C gives [C,A,B,0,0]
     * and adding D gives [D,A,B,C,0]. Adding to a full list drops slot 4. A null password or an
     * id normalizeQQ rejects is ignored.
     */
    public final void saveAccount(int id, String password, int userId, boolean flag) {
        if (password != null && ByteCodec.normalizeQQ(id) != 0) {
            this.currentIndex = 0;
            int index = indexOfId(id);
            int start;
            if (index >= 0) {
                start = index;
            } else {
                this.currentIndex = 0;
                start = 4;
            }

            for(int i = start; i > 0; --i) {
                this.ids[i] = this.ids[i - 1];
                this.passwords[i] = this.passwords[i - 1];
                this.userIds[i] = this.userIds[i - 1];
                this.flags[i] = this.flags[i - 1];
            }

            this.ids[0] = id;
            this.passwords[0] = password;
            this.userIds[0] = userId;
            this.flags[0] = flag;
            this.save();
        }
    }

    /**
     * Layout per slot, five times: int id, a length byte, encrypted password, int user id, boolean
     * flag. It must match save. The length byte is read signed, so an encrypted password over 127
     * bytes aborts the load.
     */
    private void load(byte[] data) {
        if (data != null && data.length > 0) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                for(int i = 0; i < 5; ++i) {
                    this.ids[i] = in.readInt();
                    byte[] buffer = new byte[in.readByte()];
                    in.read(buffer);
                    this.passwords[i] = decrypt(buffer);
                    this.userIds[i] = in.readInt();
                    this.flags[i] = in.readBoolean();
                }
            } catch (Exception ex) {
                ByteCodec.logDebug(ex.getMessage());
            }

        }
    }

    /**
     * Any exception is swallowed, leaving the previously stored record in place.
     */
    private void save() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buffer);

        try {
            for(int i = 0; i < 5; ++i) {
                dos.writeInt(this.ids[i]);
                byte[] buff = encrypt(this.passwords[i]);
                dos.writeByte(buff.length);
                dos.write(buff);
                dos.writeInt(this.userIds[i]);
                dos.writeBoolean(this.flags[i]);
            }

            RecordStorage.saveData(buffer.toByteArray());
        } catch (Exception ex) {
            ;
        }

    }

    /**
     * Uses ISO8859_1 when available, otherwise toUtf8. decrypt must use the same charset and
     * cryptKey.
     */
    private static byte[] encrypt(String text) {
        byte[] temp;
        try {
            temp = text.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            temp = ByteCodec.toUtf8(text);
        }

        BlockCipher blockCipher = new BlockCipher();
        return blockCipher.encrypt(temp, MessageSender.cryptKey);
    }

    /**
     * null or empty input gives "" without decrypting.
     */
    private static String decrypt(byte[] data) {
        if (data == null) {
            return "";
        } else if (data.length <= 0) {
            return "";
        } else {
            BlockCipher blockCipher = new BlockCipher();
            byte[] temp = blockCipher.decrypt(data, MessageSender.cryptKey);

            try {
                return new String(temp, "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
                return new String(temp);
            }
        }
    }

    public final String getSavedPassword() {
        return this.passwords[this.currentIndex];
    }

    public final int getCurrentUserId() {
        return this.userIds[this.currentIndex];
    }

    public final int getUserIdById(int id) {
        int index = indexOfId(id);
        return index >= 0 ? this.userIds[index] : 0;
    }

    public final int getCurrentId() {
        return this.ids[this.currentIndex];
    }

    public final boolean isCurrentFlag() {
        return this.flags[this.currentIndex];
    }

    /**
     * An unknown id gives true, the same default as an empty slot. getUserIdById gives 0.
     */
    public final boolean getFlagById(int id) {
        int index = indexOfId(id);
        return index >= 0 ? this.flags[index] : true;
    }

    /**
     * Non-zero ids in slot order with no gaps. The first pass counts them to size the array.
     */
    public final String[] listIds() {
        byte count = 0;

        int i;
        for(i = 0; i < 5; ++i) {
            if (this.ids[i] != 0) {
                ++count;
            }
        }

        String[] result = new String[count];
        i = 0;

        byte n;
        for(n = 0; i < 5; ++i) {
            if (this.ids[i] != 0) {
                result[n] = Integer.toString(this.ids[i]);
                ++n;
            }
        }

        return result;
    }
}
