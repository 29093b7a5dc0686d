/*
 * Wraps one Jedis connection, borrowed from a pool at construction, and turns Redis stream replies
 * into StreamEntrySingleField records holding stream name, entry id, one field name and its raw
 * value bytes. Range reads (XRange, XRange2, XRevRangeLastEntry) return entries already stored,
 * while the XRead methods block until an entry newer than the call arrives. Each reply is walked
 * by casting its nested lists: an entry is a list of id bytes followed by a list of field/value
 * pairs, and only the first pair is read. Every method shares the single connection field.
 */
package ir.ac.torlavia.scs.birdslab.redis;

import ir.ac.torlavia.scs.birdslab.protocols.StreamEntrySingleField;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.params.XReadParams;
import redis.clients.jedis.resps.StreamEntry;

public class RedisClient {

    /**
     * Pool created by the constructor; only one resource is ever taken from it.
     */
    JedisPool pool;
    /**
     * Connection used by every command in this class, taken once and held for the object's
     * lifetime.
     */
    Jedis jedis;

    /**
     * Connects to a Redis server on the local host at the standard port 6379.
     */
    public RedisClient(){
        pool = new JedisPool("127.0.0.1", 6379);
        jedis = pool.getResource();
  }

    public RedisClient(String ip, int port){
        pool = new JedisPool(ip, port);
        jedis = pool.getResource();
  }

    public ArrayList<StreamEntrySingleField> XRange(String stream_name, String from_id, String to_id){
        // Keys and ids are sent as US-ASCII bytes, so the reply holds raw byte arrays that
        // process_single_entry decodes.
        ArrayList records = (ArrayList) jedis.xrange(stream_name.getBytes(StandardCharsets.US_ASCII),
                                                     from_id.getBytes(StandardCharsets.US_ASCII),
                                                     to_id.getBytes(StandardCharsets.US_ASCII));
        int nof_records = records.size();
        ArrayList<StreamEntrySingleField> res = new ArrayList<StreamEntrySingleField>(nof_records);
        for (int i = 0; i < nof_records; i++) {
            // Each element is one stream entry, converted with the requested stream name, since
            // the range reply carries no name.
            res.add(process_single_entry(stream_name, (ArrayList) records.get(i)) );
        }
        return res;
    }

    /**
     * Reads element 0 as the entry id (for example "1500-4") and element 1 as the field/value
     * list, keeping only index 0 (field) and index 1 (value); any further pairs are ignored.
     */
    private StreamEntrySingleField process_single_entry(String stream_name, ArrayList stream_entry){
        ArrayList entry_content = (ArrayList) stream_entry.get(1);
        // The value stays as raw bytes so callers can decode binary payloads such as signal
        // chunks.
        byte[] value = (byte[]) entry_content.get(1);
        String time_stamp = "";
        String field = "";
        try {
            time_stamp  = new String((byte[]) stream_entry.get(0), "US-ASCII");
            field = new String((byte[]) entry_content.get(0), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return new StreamEntrySingleField(stream_name, time_stamp, field, value);
    }

    /**
     * Same conversion as XRange but done inline; a count of -1 means no limit, any other count
     * caps the number of entries returned.
     */
    public List<StreamEntrySingleField> XRange2(String stream_key, String from, String to, int count) throws UnsupportedEncodingException {
        List<byte[]> redis_res;
        if (count == -1) {
            redis_res = jedis.xrange(stream_key.getBytes(StandardCharsets.US_ASCII),
                    from.getBytes(StandardCharsets.US_ASCII),
                    to.getBytes(StandardCharsets.US_ASCII));
        }
        else{
            redis_res = jedis.xrange(stream_key.getBytes(StandardCharsets.US_ASCII),
                    from.getBytes(StandardCharsets.US_ASCII),
                    to.getBytes(StandardCharsets.US_ASCII),
                    count);
        }
        // A null reply is passed on as null rather than an empty list.
        if (redis_res == null){
            return null;
        }
        List<StreamEntrySingleField> res = new ArrayList<StreamEntrySingleField>(redis_res.size());
        StreamEntrySingleField current_entry;
        ArrayList an_entry;
        String time_stamp;
        String field = "";
        byte[] value;
        for (int i = 0; i < redis_res.size(); i++) {
            an_entry = (ArrayList) ((ArrayList) redis_res).get(i);
            time_stamp = new String((byte[]) an_entry.get(0), "US-ASCII");
            // Only the first field/value pair of each entry is used.
            field = new String((byte[]) ((ArrayList) an_entry.get(1)).get(0), "US-ASCII");
            value = (byte[]) ((ArrayList) an_entry.get(1)).get(1);
            current_entry = new StreamEntrySingleField(stream_key, time_stamp, field, value);
            res.add(current_entry);
        }

        return res;

    }

    /**
     * Asks for the range from "+" down to "-" with a count of 1, which yields only the newest
     * entry of the stream.
     */
    public StreamEntrySingleField XRevRangeLastEntry(String stream_key){
        List<byte[]> redis_res = jedis.xrevrange(stream_key.getBytes(StandardCharsets.US_ASCII),
                "+".getBytes(StandardCharsets.US_ASCII),
                "-".getBytes(StandardCharsets.US_ASCII),
                1);
        // An empty or missing stream gives null.
        if (redis_res == null || redis_res.isEmpty()){
            return null;
        }
        ArrayList the_only_entry = (ArrayList) ((ArrayList) redis_res).get(0);
        byte[] value = (byte[]) ((ArrayList) the_only_entry.get(1)).get(1);
        String time_stamp = "";
        String field = "";
        try {
            time_stamp  = new String((byte[]) the_only_entry.get(0), "US-ASCII");
            field = new String((byte[]) ((ArrayList) the_only_entry.get(1)).get(0), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return new StreamEntrySingleField(stream_key, time_stamp, field, value);
    }

    /**
     * Blocks up to block_milliseconds waiting for one entry added after the call, because "$" as
     * the start id means only new entries.
     */
    public StreamEntrySingleField XReadUpcommingSingleField(String stream_name, int block_milliseconds){
        Map.Entry<byte[], byte[]> entry = new AbstractMap.SimpleEntry<byte[], byte[]>(
                stream_name.getBytes(StandardCharsets.US_ASCII), "$".getBytes(StandardCharsets.US_ASCII));
        List<byte[]> read = jedis.xread(XReadParams.xReadParams().block(block_milliseconds).count(1), entry);
        // A null reply, as when the wait ends with nothing read, is returned as null.
        if (read == null){
            return null;
        }
        // The XREAD reply nests one level deeper than a range reply: element 0 is the stream name,
        // element 1 the list of entries, of which the first is taken.
        ArrayList the_only_entry = (ArrayList) ((ArrayList) read).get(0);
        ArrayList entry_content = (ArrayList) ((ArrayList) the_only_entry.get(1)).get(0);
        ArrayList field_value_pairs = (ArrayList) entry_content.get(1);
        byte[] value = (byte[]) field_value_pairs.get(1);
        String time_stamp = "";
        String field = "";
        String stream = "";

        try {
            // The stream name comes from the reply itself, not from the argument.
            stream = new String((byte[]) the_only_entry.get(0), "US-ASCII");
            time_stamp  = new String((byte[]) entry_content.get(0), "US-ASCII");
            field = new String((byte[]) field_value_pairs.get(0), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return new StreamEntrySingleField(stream, time_stamp, field, value);

    }

    /**
     * Like the timed overload but with a block of 0, which waits with no timeout, and with no null
     * check on the reply.
     */
    public StreamEntrySingleField XReadUpcommingSingleField(String stream_name){
        Map.Entry<byte[], byte[]> entry = new AbstractMap.SimpleEntry<byte[], byte[]>(
        stream_name.getBytes(StandardCharsets.US_ASCII), "$".getBytes(StandardCharsets.US_ASCII));
        List<byte[]> read = jedis.xread(XReadParams.xReadParams().block(0).count(1), entry);
        ArrayList the_only_entry = (ArrayList) ((ArrayList) read).get(0);
        ArrayList entry_content = ( ArrayList) ((ArrayList) the_only_entry.get(1)).get(0);
        ArrayList field_value_pairs = (ArrayList) entry_content.get(1);
        byte[] value = (byte[]) field_value_pairs.get(1);
        String time_stamp = "";
        String field = "";
        String stream = "";

        try {
            stream = new String((byte[]) the_only_entry.get(0), "US-ASCII");
            time_stamp  = new String((byte[]) entry_content.get(0), "US-ASCII");
            field = new String((byte[]) field_value_pairs.get(0), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return new StreamEntrySingleField(stream, time_stamp, field, value);

    }

    /**
     * Waits with no timeout for one new entry and discards the reply, so the call returns only
     * once something has arrived.
     */
    public void RegisterXReadLastOneString(String stream_name){
        jedis.xread(XReadParams.xReadParams().block(0).count(1),
                Collections.singletonMap(stream_name, StreamEntryID.LAST_ENTRY));
    }

    public String XReadLastOneString(String stream_name){
        // Uses the typed xread overload, so the reply is a list of stream-name to entries pairs.
        List<Map.Entry<String, List<StreamEntry>>> read = jedis.xread(XReadParams.xReadParams().block(0).count(1),
                Collections.singletonMap(stream_name, StreamEntryID.LAST_ENTRY));
        // Returns the key of the first pair, which is the stream name, not the entry contents.
        return read.get(0).getKey();
    }

}
