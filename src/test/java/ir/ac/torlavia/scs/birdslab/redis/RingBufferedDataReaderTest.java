/*
 * Tests that the ring-buffered reader copies stream entries into its stream_entries queue from a
 * worker thread. StartSubscription returns false while a subscription is running, and both Stop
 * and a failed read end it so that a new one can start. queuedIds polls for up to 5 s because the
 * worker fills the queue asynchronously.
 */
package ir.ac.torlavia.scs.birdslab.redis;

import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RingBufferedDataReaderTest {
    String stream = "test:RingBufferedDataReaderTest:" + UUID.randomUUID();
    RingBufferedDataReader reader = new RingBufferedDataReader(new RedisClient("127.0.0.1", 6379), 10);

    @AfterEach
    void deleteStream() {
        jedis.del(stream);
    }

    List<String> queuedIds(int size) throws InterruptedException {
        // Polls up to 50 times at 100 ms intervals and then returns whatever is queued, so a
        // failed assertion shows the actual contents.
        for (int i = 0; i < 50 && reader.stream_entries.size() < size; i++) {
            Thread.sleep(100);
        }
        // The queue is copied first so that the IDs are read from a snapshot while the worker may
        // still be adding entries.
        return new ArrayList<>(reader.stream_entries).stream().map(e -> e.id).collect(Collectors.toList());
    }

    @Test
    void startSubscriptionQueuesEveryEntryUntilStopped() throws Exception {
        xadd(stream, "1000-1", new byte[]{1});
        // Reading from "-" includes the existing 1000-1; the second call returns false because the
        // first subscription is still running.
        assertTrue(reader.StartSubscription(stream, "-"));
        assertFalse(reader.StartSubscription(stream, "-"));
        Thread.sleep(300);
        xadd(stream, "1000-2", new byte[]{2});
        xadd(stream, "2000-0", new byte[]{3});
        assertEquals(List.of("1000-1", "1000-2", "2000-0"), queuedIds(3));

        // After Stop nothing more is queued, so 3000-0 never appears.
        reader.Stop();
        assertFalse(reader.IsReceiving());
        Thread.sleep(100);
        xadd(stream, "3000-0", new byte[]{4});
        Thread.sleep(300);
        assertEquals(List.of("1000-1", "1000-2", "2000-0"), queuedIds(3));
    }

    @Test
    void aFailedPollEndsReceiving() throws Exception {
        // A string value makes the stream read fail; the worker then ends, IsReceiving turns
        // false, and a new StartSubscription succeeds.
        jedis.set(stream, "not a stream");
        assertTrue(reader.StartSubscription(stream, "-"));
        for (int i = 0; i < 50 && reader.IsReceiving(); i++) {
            Thread.sleep(100);
        }
        assertFalse(reader.IsReceiving());
        assertTrue(reader.StartSubscription(stream, "-"));
    }

    @Test
    void blockedSubscriptionQueuesEntriesAfterFromId() throws Exception {
        xadd(stream, "1000-1", new byte[]{1});
        // Runs on its own thread because the call blocks while it reads; it ends with an exception
        // once the key is no longer a stream.
        Thread worker = new Thread(() -> {
            try {
                reader.BlockedSubscription(stream, "1000-1");
            } catch (Exception e) {
                // ends when the key below stops being a stream
            }
        });
        worker.start();
        Thread.sleep(300);
        xadd(stream, "1000-2", new byte[]{2});
        xadd(stream, "2000-0", new byte[]{3});
        // The start ID is exclusive, so 1000-1 itself is not queued.
        assertEquals(List.of("1000-2", "2000-0"), queuedIds(2));
        // Replacing the stream with a string makes the next read fail, which ends the worker; join
        // waits at most 5 s for it.
        jedis.del(stream);
        jedis.set(stream, "not a stream");
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
