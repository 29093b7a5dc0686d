/*
 * Decodes a little-endian event record: unsigned byte type, int length, two longs and an int id,
 * 25 bytes in all. Any later bytes are ignored, and redis_ts is left unset by the parsing
 * constructor.
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import github.MichaelBeeu.util.EndianDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

public class SimpleEvent {
    public int type;
    public int length;
    public long Ts1;
    public long Ts2;
    public int id;
    public String redis_ts;
    public SimpleEvent() {
    }
    public SimpleEvent(byte[] raw_data) throws IOException {
        ByteArrayInputStream reader = new ByteArrayInputStream(raw_data);
        EndianDataInputStream r = new EndianDataInputStream(reader).order(ByteOrder.LITTLE_ENDIAN);
        this.type = r.readUnsignedByte();
        this.length = r.readInt();
        this.Ts1 = r.readLong();
        this.Ts2 = r.readLong();
        this.id = r.readInt();
    }
}
