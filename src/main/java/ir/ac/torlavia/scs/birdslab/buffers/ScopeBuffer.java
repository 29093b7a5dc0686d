/*
 * Fixed-width sliding window of floats. Each Push shifts older samples toward index 0 and appends
 * new ones at the end, keeping the latest Capacity values, with zeros in front until enough data
 * has arrived.
 */
package ir.ac.torlavia.scs.birdslab.buffers;

public class ScopeBuffer {
    public int Capacity;
    float[] buffer;
    public ScopeBuffer(int capacity){
        Capacity = capacity;
        buffer = new float[capacity];
    }

    public synchronized void Push(float[] new_data){
        float[] new_buff = new float[Capacity];
        int l = new_data.length;
        if (l > Capacity){
            System.arraycopy(new_data, l - Capacity, new_buff, 0, Capacity);
            buffer = new_buff;
        }else{
            // Example: Capacity 5 holding a,b,c,d,e; pushing x,y gives c,d,e,x,y.
            System.arraycopy(buffer, l, new_buff, 0, Capacity - l);
            System.arraycopy(new_data, 0, new_buff, Capacity-l, l);
            buffer = new_buff;
        }
    }

    public synchronized void SetWidth(int new_width){
        float[] new_buff = new float[new_width];
        // Widening keeps old samples at the end with zeros in front; narrowing keeps the newest
        // new_width samples.
        if (new_width > Capacity)
            System.arraycopy(buffer, 0, new_buff, new_width-Capacity, Capacity);
        else
            System.arraycopy(buffer, Capacity-new_width, new_buff, 0, new_width);
        buffer = new_buff;
        Capacity = new_width;
    }

    public synchronized float[] Peek(){
        float[] res = new float[Capacity];
        System.arraycopy(buffer, 0, res, 0, Capacity);
        return res;
    }
}
