package ir.ac.torlavia.scs.birdslab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ir.ac.torlavia.scs.birdslab.protocols.SignalChunk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.XAddParams;

/**
 * Test data: signal chunks in the little-endian wire format, written to the local Redis.
 */
public class Chunks {
    public static final Jedis jedis = new Jedis("127.0.0.1", 6379);

    /**
     * A 43-byte header (type 1, Ts1 10, Ts2 20, data_type 2, units 3, coeff 0.5), then M x N
     * interleaved floats; sample i of channel ch is sample(seq, ch, i).
     */
    public static byte[] chunk(int seq, int M, int N, int fs) {
        ByteBuffer b = ByteBuffer.allocate(43 + 4 * M * N).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putInt(b.capacity()).putLong(10).putLong(20).putInt(seq).put((byte) 2).put((byte) 3)
                .putInt(fs).putInt(M).putInt(N).putFloat(0.5f);
        for (int i = 0; i < N; i++) {
            for (int ch = 0; ch < M; ch++) {
                b.putFloat(sample(seq, ch, i));
            }
        }
        return b.array();
    }

    /**
     * Asserts that sc carries the header chunk(seq, M, N, fs) wrote.
     */
    public static void assertHeader(SignalChunk sc, int seq, int M, int N, int fs) {
        assertEquals(1, sc.type);
        assertEquals(43 + 4 * M * N, sc.length);
        assertEquals(10, sc.Ts1);
        assertEquals(20, sc.Ts2);
        assertEquals(seq, sc.seq);
        assertEquals(2, sc.data_type);
        assertEquals(3, sc.units);
        assertEquals(fs, sc.fs);
        assertEquals(M, sc.M);
        assertEquals(N, sc.N);
        assertEquals(0.5f, sc.coeff);
    }

    public static float sample(int seq, int ch, int i) {
        return seq * 1000 + ch * 100 + i;
    }

    public static void xadd(String stream, String id, byte[] value) {
        xadd(jedis, stream, id, value);
    }

    static void xadd(Jedis jedis, String stream, String id, byte[] value) {
        jedis.xadd(stream.getBytes(StandardCharsets.US_ASCII), XAddParams.xAddParams().id(id),
                Map.of("data".getBytes(StandardCharsets.US_ASCII), value));
    }

    /**
     * Adds the entry from another thread and connection after a pause, while the caller blocks
     * on a read.
     */
    public static void xaddLater(String stream, String id, byte[] value) {
        new Thread(() -> {
            try (Jedis own = new Jedis("127.0.0.1", 6379)) {
                Thread.sleep(300);
                xadd(own, stream, id, value);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }
}
