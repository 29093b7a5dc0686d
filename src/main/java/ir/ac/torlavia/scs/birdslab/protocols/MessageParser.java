/*
 * Decodes signal chunks from byte streams. ParseRedisResponse reads a Redis pub/sub reply off a
 * socket and extracts its binary payload. The ParseSignalChunk overloads read a bare payload from
 * a socket or a DataInputStream. Each payload is a little-endian 43-byte header followed by M×N
 * floats, and every call wraps its source in a new little-endian EndianDataInputStream.
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import github.MichaelBeeu.util.EndianDataInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.Objects;

public class MessageParser {


    public static SignalChunk ParseRedisResponse(Socket socket, String channel) throws IOException {
        EndianDataInputStream r = new EndianDataInputStream(socket.getInputStream()).order(ByteOrder.LITTLE_ENDIAN);
        SignalChunk res = new SignalChunk();
        String line;
        // skip lines until the pub/sub "message" marker
        do {
            line = r.readLine();
            if (line == null) {
                // Running out of input before the marker ends in EOFException rather than an empty
                // chunk.
                throw new EOFException("stream ended before a message");
            }
        } while (!"message".equals(line));
        // In a RESP pub/sub reply the marker is followed by the channel's bulk-length line,
        // skipped here, then the channel name and the payload's "$" length line.
        r.readLine();
        line = r.readLine();
        // When the channel differs, the payload is not parsed and the returned chunk keeps default
        // fields with data null.
        if (Objects.equals(line, channel)) {
            long payloadSize = parseBulkLength(r.readLine());
            res.type = r.readUnsignedByte();
            res.length = r.readInt();
            res.Ts1 = r.readLong();
            res.Ts2 = r.readLong();
            res.seq = r.readInt();
            res.data_type = r.readUnsignedByte();
            res.units = r.readUnsignedByte();
            res.fs = r.readInt();
            res.M = r.readInt();
            res.N = r.readInt();
            res.coeff = r.readFloat();
            // header: type, length, Ts1, Ts2, seq, data_type, units, fs, M, N, coeff
            long headerSize = 1 + 4 + 8 + 8 + 4 + 1 + 1 + 4 + 4 + 4 + 4;
            // Example: a payload length of 67 leaves 24 bytes after the 43-byte header, room for 6
            // floats. So M=2, N=3 passes while M=2, N=4 throws. The long product keeps M times N
            // from wrapping.
            if (res.M < 0 || res.N < 0 || (long) res.M * res.N > (payloadSize - headerSize) / Float.BYTES) {
                throw new IOException("invalid signal dimensions");
            }
            res.data = new float[res.M][res.N];
            // Samples are interleaved by time: for each sample index one float per channel
            // follows, stored as data[channel][sample].
            for (int i = 0; i < res.N; i++) {
                for (int ch = 0; ch < res.M; ch++) {
                    res.data[ch][i] = r.readFloat();
                }
            }

        }
        // One more line is read: after a parsed payload it takes the line end that follows it;
        // after a channel mismatch it takes the payload's length line.
        r.readLine();
        return res;
    }

    private static long parseBulkLength(String line) throws IOException {
        // Accepts a RESP bulk length such as "$67" and returns 67; a null line, missing "$" or
        // non-number becomes an IOException.
        if (line == null || !line.startsWith("$")) {
            throw new IOException("invalid bulk length");
        }
        try {
            return Long.parseLong(line.substring(1).trim());
        } catch (NumberFormatException e) {
            throw new IOException("invalid bulk length", e);
        }
    }

    public static SignalChunk ParseSignalChunk(Socket socket) throws IOException {
        EndianDataInputStream r = new EndianDataInputStream(socket.getInputStream()).order(ByteOrder.LITTLE_ENDIAN);
        SignalChunk res = new SignalChunk();
            res.type = r.readUnsignedByte();
            res.length = r.readInt();
            res.Ts1 = r.readLong();
            res.Ts2 = r.readLong();
            res.seq = r.readInt();
            res.data_type = r.readUnsignedByte();
            res.units = r.readUnsignedByte();
            res.fs = r.readInt();
            res.M = r.readInt();
            res.N = r.readInt();
            res.coeff = r.readFloat();
            // Exactly M×N floats are read after the header, in the same interleaved order as the
            // pub/sub payload.
            res.data = new float[res.M][res.N];
            for (int i = 0; i < res.N; i++) {
                for (int ch = 0; ch < res.M; ch++) {
                    res.data[ch][i] = r.readFloat();
                }
            }

        return res;
    }
    public static SignalChunk ParseSignalChunk(DataInputStream reader) throws IOException {
        // Same header and layout as the socket version.
        EndianDataInputStream r = new EndianDataInputStream(reader).order(ByteOrder.LITTLE_ENDIAN);
        SignalChunk res = new SignalChunk();
        res.type = r.readUnsignedByte();
        res.length = r.readInt();
        res.Ts1 = r.readLong();
        res.Ts2 = r.readLong();
        res.seq = r.readInt();
        res.data_type = r.readUnsignedByte();
        res.units = r.readUnsignedByte();
        res.fs = r.readInt();
        res.M = r.readInt();
        res.N = r.readInt();
        res.coeff = r.readFloat();
        res.data = new float[res.M][res.N];
        for (int i = 0; i < res.N; i++) {
            for (int ch = 0; ch < res.M; ch++) {
                res.data[ch][i] = r.readFloat();
            }
        }

        return res;
    }

}
