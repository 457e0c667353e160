/*
 * The transactions table: what RecordConsumer writes through a Scanner comes back through collect
 * under the ordinal it was given, and a row moved to another ordinal or opened with another key
 * fails instead of yielding an entry.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Every one of the 32 key bytes is set to seed, so seeds 1 and 2 give different keys, and
     * otherKeyFails relies on that.
     */
    static FrameCipher cipher(int seed) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) seed);
        return new FrameCipher(key);
    }

    /**
     * Stores one entry through RecordConsumer with the shared counter at 5; the entry lands under
     * ordinal 5 and the counter moves to 6.
     */
    static Scanner storeOne(SQLiteDatabase db) {
        Scanner scanner = new Scanner(db, cipher(1));
        long[] counter = {5L};
        new RecordConsumer(scanner, counter, 0).accept(new LedgerEntry("Mellat", "1234", 1000L, -250000L, 750000L, "s1", "body"));
        assertEquals(6L, counter[0]);
        return scanner;
    }

    @Test public void entryWrittenByConsumerIsReadBack() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Scanner scanner = storeOne(db);
        LedgerEntry[] slot = new LedgerEntry[1];
        // Reads the stored rows back into the one-element slot array.
        scanner.collect(256, new TransactionSlotStore(slot, 2));
        assertEquals("1234", slot[0].account);
        assertEquals(-250000L, slot[0].amount);
        assertEquals(Long.valueOf(750000L), slot[0].balance);
        // begin gives the next free ordinal, one past the row stored at 5.
        assertEquals(6L, scanner.begin());
    }

    @Test(expected = AEADBadTagException.class) public void rowMovedToAnotherOrdinalFails() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        Scanner scanner = storeOne(db);
        // Only the ordinal column changes and the encrypted row is left as written, so the row no
        // longer opens under its new ordinal.
        db.execSQL("UPDATE transactions SET ordinal = 9 WHERE ordinal = 5");
        scanner.collect(256, new TransactionSlotStore(new LedgerEntry[1], 2));
    }

    @Test(expected = AEADBadTagException.class) public void otherKeyFails() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        storeOne(db);
        // The same database is read by a second Scanner whose key has every byte set to 2 instead
        // of 1.
        new Scanner(db, cipher(2)).collect(256, new TransactionSlotStore(new LedgerEntry[1], 2));
    }
}
