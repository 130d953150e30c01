/*
 * Checks StatusDatabase on a Robolectric device. Its status, time and burst tables each keep no
 * more than the record limit set through preferences, and drop the oldest time first. Storing
 * burst 7 a second time returns -1. Clearing the status table deletes only the records that a send
 * thread has already read. The column helper turns the first column of a query into a
 * space-separated string of longs for compact assertions.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nl.caltarex.bevingmeter.Host;

@RunWith(RobolectricTestRunner.class)
public class StatusDatabaseTest {

    /**
     * Reads every row's first column as a long; an empty result gives an empty string.
     * Try-with-resources closes the cursor even if reading throws.
     */
    private static String column(Device device, String sql) {
        StringBuilder values = new StringBuilder();
        try (Cursor cursor = StatusDatabase.getInstance(device.app).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.append(cursor.getLong(0)).append(' ');
            }
        }
        return values.toString().trim();
    }

    @Test
    public void aFullTableLosesItsOldestRecordsFirst() throws Exception {
        Device device = new Device();
        RegistrationUtils.setPreferences(device.app, new Intent().putExtra("max_no_of_status_records", "3")
                .putExtra("max_no_of_time_records", "2").putExtra("max_no_of_burst_records", "2"));
        StatusDatabase database = StatusDatabase.getInstance(device.app);
        // The times are inserted out of order to show that eviction goes by Time and not by
        // insertion: with a limit of 3, time 1 is dropped once 2 makes four rows, leaving 2 3 4.
        for (long time : new long[] {4, 1, 3, 2}) {
            database.insertStatus(device.app, new Status(time, 1, 0, 0, 0));
        }
        assertEquals("2 3 4", column(device, "SELECT Time FROM StatusTable ORDER BY Time"));

        // With a limit of 2, start time 10 is dropped even though it was inserted second, because
        // it is the smallest start time; this leaves 20 30.
        for (long start : new long[] {20, 10, 30}) {
            database.saveStartAndEndTime(device.app, start, 0, start + 1, 1);
        }
        assertEquals("20 30", column(device, "SELECT StartTime FROM TimeTable ORDER BY StartTime"));

        float[] offsets = {0, 0, 1};
        // With a limit of 2 here as well, timestamp 500 drops out when 700 is stored.
        database.storeBurst(device.app, 5, 500, 53f, 6f, offsets, offsets);
        database.storeBurst(device.app, 6, 600, 53f, 6f, offsets, offsets);
        database.storeBurst(device.app, 7, 700, 53f, 6f, offsets, offsets);
        assertEquals("600 700", column(device, "SELECT Timestamp FROM BurstTable ORDER BY Timestamp"));
        // A burst is stored once.
        assertEquals(-1, database.storeBurst(device.app, 7, 800, 53f, 6f, offsets, offsets));
    }

    @Test
    public void clearingRemovesOnlyTheRecordsThatWereReadForSending() throws Exception {
        Device device = new Device();
        StatusDatabase database = StatusDatabase.getInstance(device.app);
        List<Integer> cleared = new ArrayList<>();
        List<Integer> sent = new ArrayList<>();
        // Each handler records one field of the message it gets: the clear thread's arg1, which
        // the assertions compare with the number of rows removed, and the send thread's what.
        Handler clearHandler = new Handler(Looper.getMainLooper(), message -> cleared.add(message.arg1));
        Handler sendHandler = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));
        database.insertStatus(device.app, new Status(1, 1, 0, 0, 0));
        database.insertStatus(device.app, new Status(2, 1, 0, 0, 0));

        // Nothing has been read yet.
        database.new ClearStatusTableThread(clearHandler).execute();
        // Waits until the handler has recorded the thread's result before the assertion reads it.
        Host.runUntil(() -> cleared.size() == 1);
        assertEquals(0, (int) cleared.get(0));

        database.new SendAllStatusRecordsThread(device.app, sendHandler, "unregistered").execute();
        Host.runUntil(() -> sent.size() == 1);
        // Record 3 arrives after the send read records 1 and 2. The next clear therefore removes
        // only those two, reports 2 and leaves 3 in the table.
        database.insertStatus(device.app, new Status(3, 1, 0, 0, 0));
        database.new ClearStatusTableThread(clearHandler).execute();
        Host.runUntil(() -> cleared.size() == 2);
        assertEquals(2, (int) cleared.get(1));
        assertEquals("3", column(device, "SELECT Time FROM StatusTable"));
    }
}
