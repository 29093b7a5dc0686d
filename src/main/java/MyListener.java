/*
 * Pub/sub listener on raw bytes that prints the channel name, decoded as ASCII, for each plain or
 * pattern-matched message; the payload and pattern are never read.
 */
import java.nio.charset.StandardCharsets;

import redis.clients.jedis.BinaryJedisPubSub;

class MyListener extends BinaryJedisPubSub {
    public MyListener() {
        super();
    }

    @Override
    public void onMessage(byte[] channel, byte[] message) {
        System.out.println(new String(channel, StandardCharsets.US_ASCII));
    }

    @Override
    public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
        System.out.println(new String(channel, StandardCharsets.US_ASCII));
    }
}
