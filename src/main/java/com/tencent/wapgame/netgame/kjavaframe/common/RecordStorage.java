/*
 * Persists small byte records in MIDP record stores, opening and closing the store on each read or
 * write. The game store, named from GAME_ID, keeps account data in record 1 and a one-byte flag in
 * record 2. A separate qgdb_global store keeps one writeUTF string in record 1. An exception that
 * escapes readRecord or writeRecord, or the parsing after a read, is logged and deletes the whole
 * store, so the next read starts from empty.
 */
package com.tencent.wapgame.netgame.kjavaframe.common;

import com.tencent.wapgame.netgame.kjavaframe.FrameState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
    /**
     * Set once, when the class is first initialized, by the static block at the end.
     */
    public static final String dbName;

    public static byte[] loadData() {
        byte[] result = null;

        try {
            // Returns null when the store has no records yet. readRecord catches
            // RecordStoreException itself and returns null for it too, so those errors never reach
            // the delete below.
            result = readRecord(dbName, 1);
        } catch (Exception e) {
            ByteCodec.logDebug("load data error");
            ByteCodec.logDebug(e.getMessage());
            deleteStore(dbName);
        }

        return result;
    }

    public static void saveData(byte[] data) {
        try {
            writeRecord(data, dbName, 1);
        } catch (Exception e) {
            ByteCodec.logDebug("load data error");
            ByteCodec.logDebug(e.getMessage());
            deleteStore(dbName);
        }

    }

    public static boolean loadFlag() {
        boolean result = false;

        try {
            byte[] record;
            if ((record = readRecord(dbName, 2)) == null) {
                return false;
            }

            // After the first write of either record, both records exist. A record not yet set
            // still holds the single 0 byte that writeRecord seeded, and that reads as false here.
            result = record[0] == 1;
        } catch (Exception ex) {
            ByteCodec.logDebug("load data error");
            ByteCodec.logDebug(ex.getMessage());
            deleteStore(dbName);
        }

        return result;
    }

    public static void saveFlag(boolean flag) {
        try {
            byte[] data;
            (data = new byte[1])[0] = (byte)(flag ? 1 : 0);
            writeRecord(data, dbName, 2);
        } catch (Exception e) {
            ByteCodec.logDebug("load data error");
            ByteCodec.logDebug(e.getMessage());
            deleteStore(dbName);
        }

    }

    public static String loadGlobalString() {
        String tmpStr = null;

        try {
            byte[] record;
            if ((record = readRecord("qgdb_global", 1)) == null) {
                return null;
            }

            ByteArrayInputStream data = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(data);
            // The record must be in DataOutputStream.writeUTF form, which is how saveGlobalString
            // writes it.
            tmpStr = dis.readUTF();
            data.close();
            dis.close();
        } catch (Exception ex) {
            ByteCodec.logDebug("load data error");
            ByteCodec.logDebug(ex.getMessage());
            deleteStore("qgdb_global");
        }

        return tmpStr;
    }

    public static void saveGlobalString(String value) {
        // A null value is ignored and leaves any stored string in place.
        if (value != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(buffer);
                data.writeUTF(value);
                byte[] bytes = buffer.toByteArray();
                data.close();
                buffer.close();
                writeRecord(bytes, "qgdb_global", 1);
            } catch (Exception ex) {
                ByteCodec.logDebug("load data error");
                ByteCodec.logDebug(ex.getMessage());
                deleteStore("qgdb_global");
            }

        }
    }

    private static synchronized byte[] readRecord(String dbName, int index) {
        RecordStore recordStore = null;
        byte[] result = null;

        try {
            // Opening with create set to true means reading a missing store creates it empty, and
            // the empty case then returns null.
            recordStore = RecordStore.openRecordStore(dbName, true);
            if (recordStore.getNumRecords() != 0) {
                result = recordStore.getRecord(index);
            }
        } catch (RecordStoreException e) {
            ByteCodec.logDebug("load record error: recordDBName = " + dbName + " recordID = " + index);
            ByteCodec.logDebug(e.getMessage());
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    ;
                }
            }

        }

        return result;
    }

    private static synchronized int writeRecord(byte[] buff, String dbName, int index) {
        RecordStore recordStore = null;
        byte[] dummy = new byte[1];
        int result = -1;

        try {
            recordStore = RecordStore.openRecordStore(dbName, true);
            if (recordStore.getNumRecords() == 0) {
                // create records 1 and 2 so either can be set
                recordStore.addRecord(dummy, 0, dummy.length);
                recordStore.addRecord(dummy, 0, dummy.length);
            }

            // setRecord needs the record id to exist already. Ids 1 and 2 are the only ones
            // seeded, so any other index fails with a RecordStoreException and the method returns
            // -1.
            recordStore.setRecord(index, buff, 0, buff.length);
            result = index;
        } catch (RecordStoreException e) {
            ByteCodec.logDebug("save record error: recordDBName = " + dbName + " recordID = " + index);
            ByteCodec.logDebug(e.toString());
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    ;
                }
            }

        }

        return result;
    }

    private static void deleteStore(String dbName) {
        try {
            // Deleting a store that does not exist throws RecordStoreNotFoundException, which is
            // only logged, so callers can run this after any failure without checking first.
            RecordStore.deleteRecordStore(dbName);
        } catch (RecordStoreNotFoundException e) {
            ByteCodec.logDebug(e.getMessage());
        } catch (RecordStoreException e) {
            ByteCodec.logDebug(e.getMessage());
        } catch (Exception e) {
            ByteCodec.logDebug(e.getMessage());
        }

    }

    static {
        // Runs when RecordStorage is first used and reads FrameState.midlet, so FrameState.midlet
        // must be set before then or class initialization fails. A missing GAME_ID makes the name
        // qgdb_null.
        dbName = "qgdb_" + FrameState.midlet.getAppProperty("GAME_ID");
    }
}
