/*
 * Subscribes to a Redis stream whose entries carry SignalChunk payloads and feeds them into
 * sliding scope buffers, one per channel plus one of sample times. A worker thread blocks for each
 * new entry, decodes the chunk, checks its channel count, and pushes the times and per-channel
 * data while holding this object's lock. UpdateScopeWidth takes the same lock, so a width change
 * never interleaves with a push.
 */
package ir.ac.torlavia.scs.birdslab.redis;

import ir.ac.torlavia.scs.birdslab.buffers.ScopeBuffer;
import ir.ac.torlavia.scs.birdslab.protocols.SignalChunk;
import ir.ac.torlavia.scs.birdslab.protocols.StreamEntrySingleField;

import java.io.IOException;
import java.util.ArrayList;

public class ScopeBufferedDataReader  {

    /**
     * Sample period, 1/fs; for fs = 1000 it is 0.001.
     */
    public float T;

    /**
     * Times of the buffered samples, in units of the sample period T, kept at the same width as
     * the data buffers.
     */
    public ScopeBuffer time_stamp;
    public ArrayList<ScopeBuffer> data_buffers;

    public RedisClient redis;
    public int num_channels;
    Thread worker;
    volatile boolean receiving = false;

//  /!\ redis must has already connected
    public ScopeBufferedDataReader(RedisClient redis, int num_channels, int initial_scope_width, int fs){
        // 1f forces float division; with integer division every fs above 1 would give 0.
        this.T = 1f/fs;
        this.redis = redis;
        this.num_channels = num_channels;

        time_stamp = new ScopeBuffer(initial_scope_width);

        data_buffers = new ArrayList<>(num_channels);
        for (int i = 0; i < num_channels; i++) {
            data_buffers.add(new ScopeBuffer(initial_scope_width));
        }
    }


    public boolean StartSubscription(String stream_name){
        if (receiving){
            return false;
        }
        receiving = true;
        // Only one worker runs at a time, guarded by receiving as in StartSubscription's early
        // return.
        worker = new Thread(){
            public void run() {
                try {
                    StreamEntrySingleField new_data;
                    SignalChunk sc;
                    float[] new_ts;
                    while (receiving) {
                        // Waits with no timeout for the next new entry, so Stop takes effect only
                        // after another entry arrives.
                        new_data = redis.XReadUpcommingSingleField(stream_name);
                        sc = new SignalChunk(new_data.value);

                        // A chunk whose channel count differs from num_channels ends the worker.
                        if (sc.M != num_channels) {
                            throw new RuntimeException("new_data.SignalChunk.M != BufferedRedisDataReader.num_channels");
                        }

                        synchronized (ScopeBufferedDataReader.this) {
                            new_ts = new float[sc.N];
                            for (int i = 0; i < sc.N; i++) {
                                // Sample times follow from the chunk sequence number: with seq =
                                // 3, N = 100 and T = 0.001 the times run from 0.300 to 0.399.
                                new_ts[i] = (sc.seq * sc.N + i) * T;
                            }
                            time_stamp.Push(new_ts);

                            for (int i = 0; i < num_channels; i++) {
                                data_buffers.get(i).Push(sc.data[i]);
                            }
                        }

                    }
                }
                catch (IOException | RuntimeException e) {
                    // Any failure clears the flag so the reader can be restarted.
                    receiving = false;
                    throw new RuntimeException(e);
                }
            }
        };
        worker.start();
        return true;
    }

    public void Stop(){
        receiving = false;
    }

    /**
     * Synchronized on the reader, the same monitor the worker holds while pushing, so all buffers
     * change width together.
     */
    public synchronized void UpdateScopeWidth(int new_width){
        time_stamp.SetWidth(new_width);

        for (int i = 0; i < num_channels; i++) {
            data_buffers.get(i).SetWidth(new_width);
        }
    }


}
