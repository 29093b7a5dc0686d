/*
 * Fixed-capacity FIFO of floats kept in a circular array. Push writes at head, and Pop and Peak
 * read from tail; both indexes wrap to 0 at the array end. data_length counts the values between
 * them. Push, Peak, Pop and PopAll are synchronized on the instance.
 */
package ir.ac.torlavia.scs.birdslab.buffers;

public class RingBufferFloat {
    float[] buffer;
    /**
     * head is the next write slot and tail the oldest unread value; when the buffer is full they
     * are equal.
     */
    int head, tail, data_length;
    boolean overflow_error;
    public int Capacity;
    public RingBufferFloat(int capacity, boolean overflow_error, boolean fill_with_zero) {
        Capacity = capacity;
        this.overflow_error = overflow_error;
        buffer = new float[capacity];
        data_length = 0;
        tail = 0;
        head = 0;
        // The buffer then starts full of zeros. With overflow_error set, every non-empty Push
        // throws until values are popped.
        if (fill_with_zero) {
            data_length = capacity;
        }
    }

    public synchronized void Push(float[] arr) throws Exception {
        // Without overflow_error, a push that does not fit clamps data_length to Capacity instead
        // of throwing, and tail moves on past the oldest values it overwrote.
        if (GetRemainedCapacity() < arr.length && overflow_error) {
            throw new Exception("buffer is full");
        } else if (GetRemainedCapacity() < arr.length) {
            data_length = Capacity;
            // Example: Capacity 4, head 3, data_length 3, pushing 2 values. tail becomes (3+2)%4 =
            // 1, slots 3 and 0 are written, and head ends at 1, so reading resumes at the oldest
            // value kept.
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

    public synchronized float[] Peak(int length) throws Exception {
        // A local copy of tail lets Peak read without consuming, so a later Pop returns the same
        // values.
        int t = tail;
        if (length <= data_length) {
            float[] res = new float[length];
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

    public synchronized float[] PopAll() throws Exception {
        return Pop(data_length);
    }
    public synchronized float[] Pop(int length) throws Exception {
        if (length <= data_length){
            // A request above data_length throws before any state changes; a length of 0 returns
            // an empty array.
            data_length -= length;
            float[] res = new float[length];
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
