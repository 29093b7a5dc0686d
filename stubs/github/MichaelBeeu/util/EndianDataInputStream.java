/*
 * Stand-in for the EndianDataInputStream class the parsers import; no registry serves it.
 * Only the members they call: reads in the chosen byte order, taking from the wrapped stream
 * exactly the bytes each call needs.
 */
package github.MichaelBeeu.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class EndianDataInputStream {
    private final InputStream in;
    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    public EndianDataInputStream(InputStream in) {
        this.in = in;
    }

    public EndianDataInputStream order(ByteOrder order) {
        this.order = order;
        return this;
    }

    /**
     * Reads up to "\r\n", as a Redis reply line ends; null when the stream ends first.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b, previous = -1;
        while ((b = in.read()) != -1) {
            if (previous == '\r' && b == '\n') {
                return new String(line.toByteArray(), 0, line.size() - 1, StandardCharsets.US_ASCII);
            }
            line.write(b);
            previous = b;
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
    }

    public int readUnsignedByte() throws IOException {
        return read(1).get() & 0xFF;
    }

    public int readInt() throws IOException {
        return read(Integer.BYTES).getInt();
    }

    public long readLong() throws IOException {
        return read(Long.BYTES).getLong();
    }

    public float readFloat() throws IOException {
        return read(Float.BYTES).getFloat();
    }

    private ByteBuffer read(int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        if (bytes.length < n) {
            throw new EOFException();
        }
        return ByteBuffer.wrap(bytes).order(order);
    }
}
