import ir.ac.torlavia.scs.birdslab.redis.RedisClient;

import java.io.IOException;

/**
 * Test entry points; each one opens its own client and only decodes the returned value.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        TEST_XRange();
    }

    static public void TEST_XRange() throws IOException {
        RedisClient jedis = new RedisClient("192.168.130.95", 6379);
        // "-" and "+" are the lowest and highest stream ids, so the whole stream is requested.
        var res = jedis.XRange2("st_1401_05_11_02", "-", "+", -1);
        if (res != null) {
            res.get(0).GetValueAsSimpleEvent();
        }
    }
    static public void TEST_StreamReadLastEntry() throws IOException {
        RedisClient jedis = new RedisClient("192.168.130.95", 6379);
        var single_field = jedis.XRevRangeLastEntry("st_1401_05_11_02");
        if (single_field != null){
            single_field.GetValueAsSimpleEvent();
        }
    }
    /**
     * Decoding is skipped when nothing was returned (null).
     */
    static public void TEST_XReadLastOneSingleField() throws IOException {
        RedisClient jedis = new RedisClient("192.168.130.95", 6379);
        var single_field = jedis.XReadUpcommingSingleField("st_1401_05_11_02", 1000);
        if (single_field != null){
            single_field.GetValueAsSignalChunk();
        }
    }
}
