/*
 * Holder pairing timestamps with per-channel float arrays; the empty constructor leaves TimeStamps
 * null and Signals empty.
 */
package ir.ac.torlavia.scs.birdslab.protocols;

import java.util.ArrayList;

public class MultiChannelSignalChunk {
    public long[] TimeStamps;
    public ArrayList<float[]> Signals;
    public MultiChannelSignalChunk(){
        Signals = new ArrayList<float[]>();
    }
    public MultiChannelSignalChunk(long[] TimeStamps, ArrayList<float[]> Signals){
        this.TimeStamps = TimeStamps;
        this.Signals = Signals;
    }
}
