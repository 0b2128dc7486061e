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
    
    /**
     * Creates the store if missing and deletes every record, so it holds just the new one. A null
     * array or a store error returns false.
     */
    public static boolean saveRecord(final String s, final byte[] array)
    {
        try
        {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            try
            {
                final RecordEnumeration enumeration = open.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement())
                {
                    open.deleteRecord(enumeration.nextRecordId());
                }
                open.setRecord(open.addRecord(array, 0, array.length), array, 0, array.length);
            }
            finally
            {
                // Closed on every path, so a failed delete or add leaves no open count behind.
                open.closeRecordStore();
            }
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


    /**
     * Returns the first enumerated record, or null for an empty store or on any error. Creates the
     * store if it is missing.
     */
    public static byte[] loadRecord(final String storeName) {
        byte[] data = null;
        try {
            final RecordStore open = RecordStore.openRecordStore(storeName, true);
            final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, true);
            if (enumerateRecords.hasNextElement()) {
                data = open.getRecord(enumerateRecords.nextRecordId());
            }
            if (open != null) {
                open.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return data;
    }
    
    /**
     * The size comes from available() and one read call. A missing resource or 0 available bytes
     * returns null.
     */
    public final byte[] readResource(final String s) {
        byte[] array = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            System.gc();
            int available;
            if ((available = resourceAsStream.available()) > 0) {
                array = new byte[available];
                resourceAsStream.read(array);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return array;
    }
}
