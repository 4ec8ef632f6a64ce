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
    private String[] names = new String[5];
    private int[] levels = new int[5];
    private boolean[] flags = new boolean[5];
    private int currentIndex = 0;

    public RecentItems() {
        // Defaults come first, so a missing or unreadable record leaves empty names and flags
        // true. A read that fails midway keeps the slots read before the failure.
        for(int grade = 0; grade < 5; ++grade) {
            this.names[grade] = "";
            this.flags[grade] = true;
        }

        this.load(RecordStorage.loadData());
    }

    /**
     * Out-of-range slots and slots whose id normalizeQQ maps to 0 are ignored.
     */
    public final void select(int grade) {
        if (grade >= 0 && grade < 5) {
            if (ByteCodec.normalizeQQ(this.ids[grade]) <= 0) {
                return;
            }

            this.currentIndex = grade;
        }

    }

    /**
     * Shifts later slots up one and clears slot 4. The selection follows its account up when an
     * earlier slot is removed; if the current slot is removed, it moves to the previous slot, or
     * stays at 0.
     */
    public final void remove(int grade) {
        if (grade >= 0 && grade < 5) {
            if (ByteCodec.normalizeQQ(this.ids[grade]) <= 0) {
                return;
            }

            if (grade < this.currentIndex || grade == this.currentIndex && this.currentIndex > 0) {
                --this.currentIndex;
            }

            for(int offset = grade; offset < 4; ++offset) {
                this.ids[offset] = this.ids[offset + 1];
                this.names[offset] = this.names[offset + 1];
                this.levels[offset] = this.levels[offset + 1];
                this.flags[offset] = this.flags[offset + 1];
            }

            this.ids[4] = 0;
            this.names[4] = "";
            this.levels[4] = 0;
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
     * and adding D gives [D,A,B,C,0]. Adding to a full list drops slot 4. A null qqAccount or an
     * id normalizeQQ rejects is ignored.
     */
    public final void saveAccount(int grade, String qqAccount, int offset, boolean flag) {
        if (qqAccount != null && ByteCodec.normalizeQQ(grade) != 0) {
            this.currentIndex = 0;
            int index = indexOfId(grade);
            int start;
            if (index >= 0) {
                start = index;
            } else {
                this.currentIndex = 0;
                start = 4;
            }

            for(int i = start; i > 0; --i) {
                this.ids[i] = this.ids[i - 1];
                this.names[i] = this.names[i - 1];
                this.levels[i] = this.levels[i - 1];
                this.flags[i] = this.flags[i - 1];
            }

            this.ids[0] = grade;
            this.names[0] = qqAccount;
            this.levels[0] = offset;
            this.flags[0] = flag;
            this.save();
        }
    }

    /**
     * Layout per slot, five times: int id, a length byte, encrypted name, int level, boolean flag.
     * It must match save. The length byte is read signed, so an encrypted name over 127 bytes
     * aborts the load.
     */
    private void load(byte[] grade) {
        if (grade != null && grade.length > 0) {
            try {
                DataInputStream e = new DataInputStream(new ByteArrayInputStream(grade));

                for(int offset = 0; offset < 5; ++offset) {
                    this.ids[offset] = e.readInt();
                    byte[] buffer = new byte[e.readByte()];
                    e.read(buffer);
                    this.names[offset] = decrypt(buffer);
                    this.levels[offset] = e.readInt();
                    this.flags[offset] = e.readBoolean();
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
            for(int e = 0; e < 5; ++e) {
                dos.writeInt(this.ids[e]);
                byte[] buff = encrypt(this.names[e]);
                dos.writeByte((byte)buff.length);
                dos.write(buff);
                dos.writeInt(this.levels[e]);
                dos.writeBoolean(this.flags[e]);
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
    private static byte[] encrypt(String owner) {
        byte[] temp;
        try {
            temp = owner.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            temp = ByteCodec.toUtf8(owner);
        }

        BlockCipher blockCipher = new BlockCipher();
        return blockCipher.encrypt(temp, MessageSender.cryptKey);
    }

    /**
     * null or empty input gives "" without decrypting.
     */
    private static String decrypt(byte[] owner) {
        if (owner == null) {
            return "";
        } else if (owner.length <= 0) {
            return "";
        } else {
            BlockCipher blockCipher = new BlockCipher();
            byte[] temp = blockCipher.decrypt(owner, MessageSender.cryptKey);

            try {
                return new String(temp, "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
                return new String(temp);
            }
        }
    }

    public final String getSavedPassword() {
        return this.names[this.currentIndex];
    }

    public final int getCurrentAccount() {
        return this.levels[this.currentIndex];
    }

    public final int getLevelById(int id) {
        int index = indexOfId(id);
        return index >= 0 ? this.levels[index] : 0;
    }

    public final int getCurrentId() {
        return this.ids[this.currentIndex];
    }

    public final boolean isCurrentFlag() {
        return this.flags[this.currentIndex];
    }

    /**
     * An unknown id gives true, the same default as an empty slot. getLevelById gives 0.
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

        byte grade;
        for(grade = 0; i < 5; ++i) {
            if (this.ids[i] != 0) {
                result[grade] = Integer.toString(this.ids[i]);
                ++grade;
            }
        }

        return result;
    }
}
