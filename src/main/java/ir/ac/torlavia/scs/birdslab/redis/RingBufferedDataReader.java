/*
 * Polls a Redis stream with range reads from the last seen id onward and appends the entries to a
 * bounded FIFO queue shared with consumers. The queue is a CircularFifoQueue, so once it holds
 * buffer_capacity items each add evicts the oldest, and it is wrapped so that single operations
 * are synchronized. StartSubscription runs the polling loop on its own thread, controlled by the
 * volatile receiving flag that Stop and IsReceiving use; BlockedSubscription runs the same loop on
 * the caller's thread with no way out but an exception.
 */
package ir.ac.torlavia.scs.birdslab.redis;

import ir.ac.torlavia.scs.birdslab.protocols.StreamEntrySingleField;

import java.util.ArrayList;
import java.util.Queue;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;

public class RingBufferedDataReader  {

    public RedisClient redis;
    Thread worker;
    /**
     * Guards against a second worker and is the loop condition of the worker thread; volatile so a
     * Stop from another thread is seen by the worker.
     */
    volatile boolean receiving = false;
    public Queue<StreamEntrySingleField> stream_entries;

    public RingBufferedDataReader(RedisClient redis, int buffer_capacity){
        this.redis = redis;
        stream_entries = QueueUtils.synchronizedQueue(new CircularFifoQueue<StreamEntrySingleField>(buffer_capacity));
    }


    /**
     * Never returns normally; it polls without pausing, even when no entry came back.
     */
    public void BlockedSubscription(String stream_name, String from_id) throws Exception {
        String resume_from_id = from_id;
        String next_id = from_id;
        String[] id_parts;
        ArrayList<StreamEntrySingleField> new_entries;
        while (true) {
            // XRange is inclusive, so the sequence part of the last seen id is advanced by one.
            // For example, "1500-4" becomes "1500-5". "-" is passed as-is to start from the
            // beginning. resume_from_id keeps the last seen id until a new entry arrives.
            if (!resume_from_id.equals("-")) {
                if (resume_from_id.contains("-")) {
                    id_parts = resume_from_id.split("-");
                    next_id = id_parts[0] + "-" + (Integer.parseInt(id_parts[1]) + 1);
                }
                else{
                    // An id other than "-" must have the form milliseconds-sequence, otherwise
                    // polling stops with this exception.
                    throw new Exception("StartSubscription: not implemented yet");
                }
            }

            new_entries = redis.XRange(stream_name, next_id, "+");
            // Entries are added even when empty; addAll on an empty list changes nothing.
            stream_entries.addAll(new_entries);
            if (new_entries.size() > 0) {
                resume_from_id = new_entries.get(new_entries.size() - 1).id;
            }

        }
    }


    /**
     * Returns false without starting anything when a worker is already receiving.
     */
    public boolean StartSubscription(String stream_name, String from_id){
        if (receiving){
            return false;
        }
        receiving = true;
        worker = new Thread(){
            public void run() {
                try {
                    String resume_from_id = from_id;
                    String next_id = from_id;
                    String[] id_parts;
                    ArrayList<StreamEntrySingleField> new_entries;
                    while (receiving) {
                        if (!resume_from_id.equals("-")) {
                            if (resume_from_id.contains("-")) {
                                id_parts = resume_from_id.split("-");
                                next_id = id_parts[0] + "-" + (Integer.parseInt(id_parts[1]) + 1);
                            } else {
                                throw new Exception("StartSubscription: not implemented yet");
                            }
                        }

                        new_entries = redis.XRange(stream_name, next_id, "+");
                        // Only a non-empty result advances the resume id, so an idle stream is
                        // re-queried from the same next id.
                        if (new_entries.size() > 0) {
                            resume_from_id = new_entries.get(new_entries.size() - 1).id;
                            stream_entries.addAll(new_entries);
                        }
                        else{
                            // Pauses the worker 1 ms between empty polls.
                            worker.sleep(1);
                        }
                    }
                }
                catch (Exception e) {
                    // Clearing the flag on failure lets IsReceiving report the stop and allows
                    // StartSubscription to be called again.
                    receiving = false;
                    throw new RuntimeException(e);
                }
            }
        };
        worker.start();
        return true;
    }

    public boolean IsReceiving(){
        return  receiving;
    }

    /**
     * Only clears the flag; the worker ends after its current iteration and is not joined.
     */
    public void Stop(){
        receiving = false;
    }
}
