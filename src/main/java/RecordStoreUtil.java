/*
 * Stores one byte-array record per named MIDP record store and reads it back, and also reads whole
 * resource files into memory. saveRecord deletes every existing record, then adds the data as the
 * only record. loadRecord returns the first record it enumerates, or null. Both record methods are
 * static; readResource runs on the lazily created shared instance.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil
{
    private static RecordStoreUtil instance;
    
    public static RecordStoreUtil getInstance()
    {
        if (instance == null)
        {
            instance = new RecordStoreUtil();
        }
        return instance;
    }
    
    public static boolean saveRecord(final String storeName, final byte[] data)
    {
        try
        {
            // Passing true creates the store when it does not exist.
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            try
            {
                // Every existing record is deleted first, so after a successful save the store
                // holds only this data.
                final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement())
                {
                    store.deleteRecord(enumeration.nextRecordId());
                }
                // addRecord returns the new record id, and setRecord writes the same bytes to that
                // id.
                store.setRecord(store.addRecord(data, 0, data.length), data, 0, data.length);
            }
            finally
            {
                // Closed on every path, so a failed delete or add leaves no open count behind.
                store.closeRecordStore();
            }
            // true is returned only when open, delete, add and close all completed.
            return true;
        }
        catch (RecordStoreException ex)
        {
            System.out.println(" save error1");
            ex.printStackTrace();
            return false;
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
            System.out.println(" save error1");
            return false;
        }
    }


    public static byte[] loadRecord(final String storeName) {
        byte[] data = null;
        try {
            // Opening with true means a missing store is created empty, and the method then
            // returns null.
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Only the first enumerated record is read; in a store written by saveRecord that is
            // the single record.
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            if (enumeration.hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return data;
    }
    
    public final byte[] readResource(final String path) {
        byte[] data = null;
        try {
            final InputStream stream = this.getClass().getResourceAsStream(path);
            System.gc();
            // The buffer is sized from available(); when that reports 0, the method returns null.
            final int available = stream.available();
            if (available > 0) {
                data = new byte[available];
                stream.read(data);
            }
            stream.close();
        }
        catch (Exception ex) {
            // A missing resource gives a null stream, so the NullPointerException lands here and
            // null is returned.
            ex.printStackTrace();
        }
        System.gc();
        return data;
    }
}
