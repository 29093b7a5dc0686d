/*
 * Decoded form of one binary signal chunk. The public fields follow the little-endian header in
 * read order, and data holds samples as data[channel][sample]. The byte-array constructor parses a
 * whole chunk, and the empty one leaves fields for a parser to set.
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import github.MichaelBeeu.util.EndianDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

public class SignalChunk {
    public int type;
    public int length;
    public long Ts1;
    public long Ts2;
    public int seq;
    public int data_type;
    public int units;
    public int fs;
    public int M;
    public int N;
    public float coeff;
    public float[][] data;

    public SignalChunk() {
    }
    public SignalChunk(byte[] raw_data) throws IOException{
        ByteArrayInputStream reader = new ByteArrayInputStream(raw_data);
        EndianDataInputStream r = new EndianDataInputStream(reader).order(ByteOrder.LITTLE_ENDIAN);
        this.type = r.readUnsignedByte();
        this.length = r.readInt();
        this.Ts1 = r.readLong();
        this.Ts2 = r.readLong();
        this.seq = r.readInt();
        this.data_type = r.readUnsignedByte();
        this.units = r.readUnsignedByte();
        this.fs = r.readInt();
        this.M = r.readInt();
        this.N = r.readInt();
        this.coeff = r.readFloat();
        // For a byte array, available() is exactly the byte count left after the 43-byte header,
        // so 24 remaining bytes allow at most 6 floats; the long product avoids int overflow.
        if (this.M < 0 || this.N < 0 || (long) this.M * this.N > reader.available() / Float.BYTES) {
            throw new IOException("invalid signal dimensions");
        }
        this.data = new float[this.M][this.N];
        for (int i = 0; i < this.N; i++) {
            for (int ch = 0; ch < this.M; ch++) {
                this.data[ch][i] = r.readFloat();
            }
        }
    }
}
