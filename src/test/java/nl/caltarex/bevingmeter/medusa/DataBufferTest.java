/*
 * Exercises the status buffer between the writer and a reader thread that stores statuses in the
 * database. Messages to the handler are recorded as what/arg1 strings. finish() posts 4/11 at once
 * on an empty buffer, but with statuses pending it posts nothing until a reader has drained the
 * buffer. A second test fills the buffer past its capacity to check which status is dropped.
 */
package nl.caltarex.bevingmeter.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import nl.caltarex.bevingmeter.Host;

@RunWith(RobolectricTestRunner.class)
public class DataBufferTest {

    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), this::record);

    private boolean record(Message message) {
        messages.add(message.what + "/" + message.arg1);
        return true;
    }

    @Test
    public void theReaderStoresTheStatusesAndFinishesOnceTheBufferIsEmpty() throws Exception {
        Device device = new Device();
        DataBuffer buffer = new DataBuffer(device.app, handler);
        buffer.finish();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("4/11"), messages);

        messages.clear();
        buffer.writeBuffer(new Status(1, 1, 0.1f, 0.2f, 0.3f));
        buffer.writeBuffer(new Status(2, 1, 0.1f, 0.2f, 0.3f));
        buffer.finish();
        ShadowLooper.idleMainLooper();
        assertTrue(messages.isEmpty());

        // A daemon thread, so a reader that is still waiting cannot keep the test JVM alive.
        Thread reader = new Thread(buffer::emptyBuffer);
        reader.setDaemon(true);
        reader.start();
        Host.runUntil(() -> !messages.isEmpty());
        assertEquals(List.of("4/11"), messages);
        assertEquals(2, device.rows("StatusTable"));
    }

    @Test
    public void aFullBufferDropsNewStatuses() throws Exception {
        Device device = new Device();
        DataBuffer buffer = new DataBuffer(device.app, handler);
        Status first = new Status(0, 1, 0, 0, 0);
        buffer.writeBuffer(first);
        // MAX_PLACES + 1 statuses in all: the count stays at capacity, the write position has
        // wrapped to 0 and the first status is still there, so the last one was dropped.
        for (int i = 1; i <= buffer.MAX_PLACES; i++) {
            buffer.writeBuffer(new Status(i, 1, 0, 0, 0));
        }
        assertEquals(buffer.MAX_PLACES, buffer.count);
        assertSame(first, buffer.buffer[0]);
        assertEquals(0, buffer.writeLocation);
    }
}
