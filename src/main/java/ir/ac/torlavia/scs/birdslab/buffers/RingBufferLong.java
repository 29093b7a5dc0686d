/*
 * Circular FIFO of longs with fixed capacity. Writes go in at head and reads come out at tail,
 * each wrapping to 0 at the array end. data_length tracks how many values are held. The
 * state-changing and reading methods are synchronized on the instance.
 */
package ir.ac.torlavia.scs.birdslab.buffers;

public class RingBufferLong {
    long[] buffer;
    /**
     * head marks where the next value goes and tail the oldest stored value; a full buffer has
     * them equal.
     */
    int head, tail, data_length;
    boolean overflow_error;
    public int Capacity;
    public RingBufferLong(int capacity, boolean overflow_error, boolean fill_with_zero) {
        Capacity = capacity;
        this.overflow_error = overflow_error;
        buffer = new long[capacity];
        data_length = 0;
        tail = 0;
        head = 0;
        // The buffer starts full of zeros, so an overflow_error buffer rejects every non-empty
        // Push until something is popped.
        if (fill_with_zero) {
            data_length = capacity;
        }
    }

    public synchronized void Push(long[] arr) throws Exception {
        // When the data does not fit, it throws with overflow_error set. Otherwise data_length is
        // capped at Capacity and tail moves on past the oldest values.
        if (GetRemainedCapacity() < arr.length && overflow_error) {
            throw new Exception("buffer is full");
        } else if (GetRemainedCapacity() < arr.length) {
            data_length = Capacity;
            // Example: Capacity 4, head 1, data_length 4, pushing 1 value. tail becomes 2, slot 1
            // is overwritten, and head moves to 2, dropping the oldest value.
            tail = (head + arr.length) % Capacity;
        } else {
            data_length += arr.length;
        }

        for (int i = 0; i < arr.length; i += 1) {
            buffer[head] = arr[i];
            head += 1;
            if (head == buffer.length) {
                head = 0;
            }
        }
    }

    public int GetRemainedCapacity() {
        return buffer.length - data_length;
    }

    public int GetDataLength() {
        return data_length;
    }

    public synchronized long[] Peak(int length) throws Exception {
        // Reading through a local index leaves tail and data_length unchanged.
        int t = tail;
        if (length <= data_length) {
            long[] res = new long[length];
            for (int i = 0; i < length; i += 1) {
                res[i] = buffer[t];
                t += 1;
                if (t == buffer.length) {
                    t = 0;
                }
            }
            return res;
        } else {
            throw new Exception("request more than available data");
        }
    }

    public synchronized long[] PopAll() throws Exception {
        return Pop(data_length);
    }
    public synchronized long[] Pop(int length) throws Exception {
        if (length <= data_length){
            // Too large a request throws and changes nothing; 0 yields an empty array.
            data_length -= length;
            long[] res = new long[length];
            for (int i=0; i<length ; i+=1){
                res[i] = buffer[tail];
                tail+=1;
                if (tail == buffer.length){
                    tail = 0;
                }

            }
            return res;
        }else {
            throw new Exception("request more than available data");
        }
    }
}
