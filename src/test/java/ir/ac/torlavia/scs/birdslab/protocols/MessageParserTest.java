/*
 * Tests parsing of Redis pub/sub replies and of raw signal chunks. Channel parsing runs against a
 * real Redis on localhost, while malformed replies and raw chunks come from served, a one-shot
 * loopback server that sends fixed bytes and then closes. The chunks are built with Chunks.chunk,
 * so each expected sample follows sample(seq, ch, i).
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageParserTest {

    /**
     * A socket whose peer sends the given bytes and closes.
     */
    static Socket served(byte[] bytes) throws IOException {
        // Port 0 lets the system choose a free port, and the backlog of 1 matches the single
        // client that connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both the peer and the server are closed after the write, so the reader reaches end
            // of stream right after the given bytes.
            try (server; Socket peer = server.accept()) {
                peer.getOutputStream().write(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Connecting before accept runs still works because the bound server socket queues the
        // connection.
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    @Test
    void parsesAChunkPublishedOnTheSubscribedChannel() throws Exception {
        String channel = "test:MessageParserTest:" + UUID.randomUUID();
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            OutputStream out = socket.getOutputStream();
            // An inline SUBSCRIBE sent over a raw socket leaves the subscribe confirmation and
            // every later reply on the socket for the parser to read itself.
            out.write(("SUBSCRIBE " + channel + "\r\n").getBytes(StandardCharsets.US_ASCII));
            // Waits until Redis counts the subscriber, since a publish before that point reaches
            // no one.
            while (jedis.pubsubNumSub(channel).get(channel) == 0) {
                Thread.sleep(10);
            }
            // A 5 s read timeout makes a parser that waits too long fail instead of hanging the
            // test.
            socket.setSoTimeout(5000);
            jedis.publish(channel.getBytes(StandardCharsets.US_ASCII), chunk(4, 3, 2, 500));
            jedis.publish(channel.getBytes(StandardCharsets.US_ASCII), chunk(5, 3, 2, 500));
            // The pause lets both messages reach the socket before parsing, which checks that one
            // call consumes only its own message.
            Thread.sleep(100);
            SignalChunk sc = MessageParser.ParseRedisResponse(socket, channel);
            assertHeader(sc, 4, 3, 2, 500);
            // Channel 2 of chunk 4 holds sample(4, 2, i) = 4000 + 200 + i for i = 0 and 1.
            assertArrayEquals(new float[]{4200, 4201}, sc.data[2]);
            // The second message arrived with the first and is read by the next call.
            assertArrayEquals(new float[]{5200, 5201}, MessageParser.ParseRedisResponse(socket, channel).data[2]);
        }
    }

    @Test
    void rejectsAMalformedBulkLengthOrAnEndBeforeTheMessage() throws Exception {
        // The third element is an integer reply (":12") where a bulk string starting with "$" is
        // expected.
        byte[] reply = "*3\r\n$7\r\nmessage\r\n$2\r\nch\r\n:12\r\n".getBytes(StandardCharsets.US_ASCII);
        try (Socket socket = served(reply)) {
            assertEquals("invalid bulk length",
                    assertThrows(IOException.class, () -> MessageParser.ParseRedisResponse(socket, "ch")).getMessage());
        }
        // Only an incomplete subscribe confirmation arrives before the peer closes, so parsing
        // must end in EOFException; the preemptive timeout turns an endless wait into a failure.
        try (Socket socket = served("*3\r\n$9\r\nsubscribe\r\n".getBytes(StandardCharsets.US_ASCII))) {
            assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> assertThrows(EOFException.class, () -> MessageParser.ParseRedisResponse(socket, "ch")));
        }
    }

    @Test
    void parseSignalChunkReadsLittleEndianWithTheHeaderDimensions() throws Exception {
        byte[] bytes = chunk(6, 2, 3, 1000);
        SignalChunk from_stream = MessageParser.ParseSignalChunk(new DataInputStream(new ByteArrayInputStream(bytes)));
        SignalChunk from_socket;
        // Two equal-sized chunks are sent back to back in one write, so a buffer of twice one
        // chunk's length holds both.
        try (Socket socket = served(ByteBuffer.allocate(2 * bytes.length).put(bytes).put(chunk(7, 2, 3, 1000)).array())) {
            from_socket = MessageParser.ParseSignalChunk(socket);
            // Channel 1 of the second chunk reads 7100 to 7102, which holds only if the first call
            // consumed exactly its own bytes.
            assertArrayEquals(new float[]{7100, 7101, 7102}, MessageParser.ParseSignalChunk(socket).data[1]);
        }
        // Both sources must give the same header and per-channel arrays, with data[ch][i] gathered
        // from the interleaved wire order.
        for (SignalChunk sc : new SignalChunk[]{from_stream, from_socket}) {
            assertHeader(sc, 6, 2, 3, 1000);
            assertArrayEquals(new float[]{6000, 6001, 6002}, sc.data[0]);
            assertArrayEquals(new float[]{6100, 6101, 6102}, sc.data[1]);
        }
    }
}
