/*
 * One Redis stream entry with a single field, keeping stream key, entry id, field name and raw
 * value; each GetValueAs call parses the value afresh into a new object.
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import java.io.IOException;

public class StreamEntrySingleField {
    public String key;
    public String id, field;public byte[] value;
    public StreamEntrySingleField(String key, String id, String field, byte[] value) {
        this.key = key;
        this.id = id;
        this.field = field;
        this.value = value;
    }
    public SignalChunk GetValueAsSignalChunk() throws IOException {
        return new SignalChunk(this.value);
    }
    public SimpleEvent GetValueAsSimpleEvent() throws IOException {
        return new SimpleEvent(this.value);
    }
}
