package ir.ac.torlavia.scs.birdslab.redis;

import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ScopeBufferedDataReaderTest {

    @Test
    void pushesEachChunkIntoTheScopes() throws Exception {
        String stream = "test:ScopeBufferedDataReaderTest:" + UUID.randomUUID();
        var reader = new ScopeBufferedDataReader(new RedisClient("127.0.0.1", 6379), 2, 5, 1000);
        try {
            assertTrue(reader.StartSubscription(stream));
            // The worker reads only entries added after its read began, so the chunk is added
            // until it arrives.
            for (int i = 0; i < 50 && reader.data_buffers.get(1).Peek()[4] == 0; i++) {
                xadd(stream, "*", chunk(3, 2, 3, 1000));
                Thread.sleep(100);
            }
            assertFalse(reader.StartSubscription(stream));
            float T = 1f / 1000;
            assertArrayEquals(new float[]{9 * T, 10 * T, 11 * T}, Arrays.copyOfRange(reader.time_stamp.Peek(), 2, 5));
            assertArrayEquals(new float[]{3000, 3001, 3002}, Arrays.copyOfRange(reader.data_buffers.get(0).Peek(), 2, 5));
            assertArrayEquals(new float[]{3100, 3101, 3102}, Arrays.copyOfRange(reader.data_buffers.get(1).Peek(), 2, 5));

            reader.UpdateScopeWidth(2);
            assertArrayEquals(new float[]{10 * T, 11 * T}, reader.time_stamp.Peek());
            assertArrayEquals(new float[]{3101, 3102}, reader.data_buffers.get(1).Peek());

            // The worker pushes a chunk under the reader's lock, the one UpdateScopeWidth takes.
            synchronized (reader) {
                xadd(stream, "*", chunk(5, 2, 3, 1000));
                Thread.sleep(300);
                assertArrayEquals(new float[]{3101, 3102}, reader.data_buffers.get(1).Peek());
            }

            // A chunk with another channel count ends the worker, so a new one can start.
            boolean restarted = false;
            for (int i = 0; i < 50 && !restarted; i++) {
                xadd(stream, "*", chunk(6, 3, 3, 1000));
                Thread.sleep(100);
                restarted = reader.StartSubscription(stream);
            }
            assertTrue(restarted);
        } finally {
            // The worker sees Stop after its next chunk.
            reader.Stop();
            xadd(stream, "*", chunk(4, 2, 3, 1000));
            Thread.sleep(100);
            jedis.del(stream);
        }
    }
}
