/*
 * Tests RedisClient's stream reads against Redis on localhost, each test on its own random key
 * that is deleted afterwards. Entries are stored under the single field "data" with explicit IDs
 * 1-1, 2-1 and 3-1, so results can be compared by ID order. The blocking reads rely on xaddLater,
 * which adds an entry from another connection after 300 ms.
 */
package ir.ac.torlavia.scs.birdslab.redis;

import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import ir.ac.torlavia.scs.birdslab.protocols.StreamEntrySingleField;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RedisClientTest {
    /**
     * A random UUID keeps repeated or concurrent runs from sharing a stream.
     */
    String stream = "test:RedisClientTest:" + UUID.randomUUID();
    RedisClient client = new RedisClient("127.0.0.1", 6379);

    @AfterEach
    void deleteStream() {
        jedis.del(stream);
    }

    void addThree() {
        xadd(stream, "1-1", new byte[]{1});
        xadd(stream, "2-1", new byte[]{2});
        xadd(stream, "3-1", new byte[]{3});
    }

    static List<String> ids(List<StreamEntrySingleField> entries) {
        return entries.stream().map(e -> e.id).collect(Collectors.toList());
    }

    @Test
    void xRangeReadsTheInclusiveRange() {
        addThree();
        // The start ID is inclusive, so 2-1 itself is returned, and "+" stands for the highest ID.
        var res = client.XRange(stream, "2-1", "+");
        assertEquals(List.of("2-1", "3-1"), ids(res));
        assertEquals(stream, res.get(0).key);
        assertEquals("data", res.get(0).field);
        assertArrayEquals(new byte[]{2}, res.get(0).value);
    }

    @Test
    void xRange2CapsByCountOrReadsAll() throws Exception {
        addThree();
        assertEquals(List.of("1-1", "2-1"), ids(client.XRange2(stream, "-", "+", 2)));
        // A count of -1 means no cap, and a missing key gives an empty list rather than null.
        assertEquals(List.of("1-1", "2-1", "3-1"), ids(client.XRange2(stream, "-", "+", -1)));
        assertEquals(List.of(), client.XRange2(stream + ":missing", "-", "+", -1));
    }

    @Test
    void xRevRangeLastEntryIsTheNewestOrNull() {
        // Before any add the key does not exist, and the result is null.
        assertNull(client.XRevRangeLastEntry(stream));
        addThree();
        StreamEntrySingleField last = client.XRevRangeLastEntry(stream);
        assertEquals("3-1", last.id);
        assertArrayEquals(new byte[]{3}, last.value);
    }

    @Test
    void xReadUpcommingWithTimeoutGivesNullOrTheNewEntry() {
        addThree();
        // With no new entry within 100 ms the result is null; the three existing entries are not
        // returned.
        assertNull(client.XReadUpcommingSingleField(stream, 100));
        xaddLater(stream, "5-1", new byte[]{5});
        // Entry 5-1 is added about 300 ms later, well within the 5000 ms timeout.
        StreamEntrySingleField e = client.XReadUpcommingSingleField(stream, 5000);
        assertEquals(stream, e.key);
        assertEquals("5-1", e.id);
        assertEquals("data", e.field);
        assertArrayEquals(new byte[]{5}, e.value);
    }

    @Test
    void blockingReadsReturnOnceAnEntryIsAdded() {
        xaddLater(stream, "5-1", new byte[]{5});
        // The overload without a timeout blocks until the entry is added; the preemptive timeout
        // fails the test instead of hanging it.
        assertEquals("5-1", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> client.XReadUpcommingSingleField(stream)).id);
        xaddLater(stream, "6-1", new byte[]{6});
        // XReadLastOneString is expected to return the stream key.
        assertEquals(stream, assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> client.XReadLastOneString(stream)));
    }
}
