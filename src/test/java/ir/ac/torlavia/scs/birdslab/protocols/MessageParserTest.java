package ir.ac.torlavia.scs.birdslab.protocols;

import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageParserTest {

    /**
     * A socket whose peer sends the given bytes and closes.
     */
    static Socket served(byte[] bytes) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket peer = server.accept()) {
                peer.getOutputStream().write(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    @Test
    void parsesAChunkPublishedOnTheSubscribedChannel() throws Exception {
        String channel = "test:MessageParserTest:" + UUID.randomUUID();
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            OutputStream out = socket.getOutputStream();
            out.write(("SUBSCRIBE " + channel + "\r\n").getBytes(StandardCharsets.US_ASCII));
            while (jedis.pubsubNumSub(channel).get(channel) == 0) {
                Thread.sleep(10);
            }
            jedis.publish(channel.getBytes(StandardCharsets.US_ASCII), chunk(4, 3, 2, 500));
            SignalChunk sc = MessageParser.ParseRedisResponse(socket, channel);
            assertHeader(sc, 4, 3, 2, 500);
            assertArrayEquals(new float[]{4200, 4201}, sc.data[2]);
        }
    }

    @Test
    void rejectsAMalformedBulkLength() throws Exception {
        byte[] reply = "*3\r\n$7\r\nmessage\r\n$2\r\nch\r\n:12\r\n".getBytes(StandardCharsets.US_ASCII);
        try (Socket socket = served(reply)) {
            assertEquals("invalid bulk length",
                    assertThrows(IOException.class, () -> MessageParser.ParseRedisResponse(socket, "ch")).getMessage());
        }
    }

    @Test
    void parseSignalChunkReadsLittleEndianWithTheHeaderDimensions() throws Exception {
        byte[] bytes = chunk(6, 2, 3, 1000);
        SignalChunk from_stream = MessageParser.ParseSignalChunk(new DataInputStream(new ByteArrayInputStream(bytes)));
        SignalChunk from_socket;
        try (Socket socket = served(bytes)) {
            from_socket = MessageParser.ParseSignalChunk(socket);
        }
        for (SignalChunk sc : new SignalChunk[]{from_stream, from_socket}) {
            assertHeader(sc, 6, 2, 3, 1000);
            assertArrayEquals(new float[]{6000, 6001, 6002}, sc.data[0]);
            assertArrayEquals(new float[]{6100, 6101, 6102}, sc.data[1]);
        }
    }
}
