/*
 * Runs one Redis check, chosen by name, against the configured host on port 6379. The three stream
 * checks each open a RedisClient and read the key st_1401_05_11_02. They decode the stored bytes
 * as a SimpleEvent or SignalChunk and drop the result, so a check passes when nothing throws. The
 * subscribe check uses Jedis directly and hands each message to MyListener.
 */
import ir.ac.torlavia.scs.birdslab.redis.RedisClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;

public class Main {
    // Redis host of every entry point, set with -Dredis.host=...
    static String host = System.getProperty("redis.host", "192.168.130.95");

    /**
     * Runs the entry point named by the first argument, TEST_XRange when none is given.
     */
    public static void main(String[] args) throws Exception {
        switch (args.length > 0 ? args[0] : "XRange") {
            case "XRange": TEST_XRange(); break;
            case "StreamReadLastEntry": TEST_StreamReadLastEntry(); break;
            case "XReadLastOneSingleField": TEST_XReadLastOneSingleField(); break;
            case "Subscribe": TEST_Subscribe(); break;
            // Any other name stops the run with an exception rather than doing nothing.
            default: throw new IllegalArgumentException("unknown entry point: " + args[0]);
        }
    }

    static public void TEST_XRange() throws IOException {
        RedisClient jedis = new RedisClient(host, 6379);
        // "-" and "+" are the Redis bounds for the lowest and highest stream IDs, so the whole
        // stream is requested; only the first returned entry is decoded.
        var res = jedis.XRange2("st_1401_05_11_02", "-", "+", -1);
        if (res != null) {
            res.get(0).GetValueAsSimpleEvent();
        }
    }
    static public void TEST_StreamReadLastEntry() throws IOException {
        RedisClient jedis = new RedisClient(host, 6379);
        var single_field = jedis.XRevRangeLastEntry("st_1401_05_11_02");
        if (single_field != null){
            single_field.GetValueAsSimpleEvent();
        }
    }
    static public void TEST_XReadLastOneSingleField() throws IOException {
        RedisClient jedis = new RedisClient(host, 6379);
        var single_field = jedis.XReadUpcommingSingleField("st_1401_05_11_02", 1000);
        if (single_field != null){
            single_field.GetValueAsSignalChunk();
        }
    }
    /**
     * Prints the channel name of every message published on the host; blocks until unsubscribed.
     */
    static public void TEST_Subscribe() {
        Jedis jedis = new Jedis(host, 6379);
        // The pattern is sent as ASCII bytes because MyListener is the binary pub/sub variant.
        jedis.psubscribe(new MyListener(), "*".getBytes(StandardCharsets.US_ASCII));
    }
}
