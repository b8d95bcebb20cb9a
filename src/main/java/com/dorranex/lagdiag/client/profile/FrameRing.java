package com.dorranex.lagdiag.client.profile;

/**
 * Fixed-capacity ring of completed frames with a per-phase float matrix.
 * Phase values are stored in milliseconds.
 */
public final class FrameRing {

    public final int capacity;
    private final float[] work;
    /** frame-major: {@code [frame * Phase.COUNT + phase]}, in ms */
    private final float[] phases;
    /** whether the frame was marked as a spike */
    private final boolean[] spike;
    private int pos;
    private int size;

    public FrameRing(int capacity) {
        this.capacity = capacity;
        this.work = new float[capacity];
        this.phases = new float[capacity * Phase.COUNT];
        this.spike = new boolean[capacity];
    }

    /**
     * phaseNs must hold at least Phase.COUNT values; they are stored as ms, e.g. 2_500_000 ns
     * becomes 2.5.
     */
    public void add(float workMs, long[] phaseNs, boolean isSpike) {
        work[pos] = workMs;
        for (int i = 0; i < Phase.COUNT; i++) {
            phases[pos * Phase.COUNT + i] = phaseNs[i] / 1e6f;
        }
        spike[pos] = isSpike;
        // Once full, each add overwrites the oldest slot.
        pos = (pos + 1) % capacity;
        if (size < capacity) size++;
    }

    public int size() { return size; }

    /** maps a logical index (0 = oldest) to its slot in the ring */
    private int index(int i) {
        // Adding capacity keeps the operand non-negative before %, e.g. pos 2, size 5, capacity 5,
        // i 0 gives slot 2.
        return (pos - size + i + capacity) % capacity;
    }

    public float work(int i) { return work[index(i)]; }

    public float phase(int i, Phase p) { return phases[index(i) * Phase.COUNT + p.ordinal()]; }

    public boolean spike(int i) { return spike[index(i)]; }

    /**
     * Slots are not zeroed; size 0 hides them until they are overwritten.
     */
    public void clear() { pos = 0; size = 0; }
}
