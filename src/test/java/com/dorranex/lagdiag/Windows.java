/*
 * Builds ClientWindow values for tests from public fields that a test sets directly, then build.
 * perFrame turns a time per frame into the window's total by multiplying by frames, so frames must
 * be set before perFrame is called. build gives every frame the same frameMs and clones the two
 * time arrays. Because of that a builder can be changed and built again without altering windows
 * it built earlier, while the lists are passed on as they are. chunk makes a ChunkEntry whose data
 * sits in a single heat slot.
 */
package com.dorranex.lagdiag;

import com.dorranex.lagdiag.client.profile.ClientCat;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.Phase;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;

import java.util.Arrays;
import java.util.List;

/** Builds client windows for tests: 100 frames of 10 ms over 10 s unless told otherwise. */
public final class Windows {
    public int frames = 100;
    public long spanMillis = 10_000;
    public float frameMs = 10;
    public final long[] phaseNs = new long[Phase.COUNT];
    public final long[] catNs = new long[ClientCat.COUNT];
    public List<Entry> entityRender = List.of(), blockEntityRender = List.of(), entityTick = List.of(),
            blockEntityTick = List.of(), particleSpawns = List.of(), packets = List.of(), churnBlocks = List.of();
    public List<ChunkEntry> chunks = List.of();
    public long visibleEntities, allocBytes, heapUsed, heapMax, rebuildNs;
    public int particleCount, rebuilds, gcCount;
    public double gcPauseMs;
    public boolean detailed = true;

    /** Sets the time per frame of a category or phase, in ms. */
    public Windows perFrame(ClientCat cat, double ms) {
        // The cast truncates the fraction. For example, 1.5 ms with 100 frames gives 1.5 × 1e6 ×
        // 100 = 150_000_000 ns for the window.
        catNs[cat.ordinal()] = (long) (ms * 1e6 * frames);
        return this;
    }

    public Windows perFrame(Phase phase, double ms) {
        phaseNs[phase.ordinal()] = (long) (ms * 1e6 * frames);
        return this;
    }

    public ClientWindow build() {
        float[] ms = new float[frames];
        Arrays.fill(ms, frameMs);
        return new ClientWindow(spanMillis, spanMillis, frames, ms, phaseNs.clone(), catNs.clone(),
                entityRender, blockEntityRender, entityTick, blockEntityTick, particleSpawns, packets, churnBlocks,
                chunks, visibleEntities, 0, particleCount, rebuilds, rebuildNs, 0, 0, allocBytes, gcPauseMs, gcCount,
                heapUsed, heapMax, detailed);
    }

    /** A client chunk entry (seven heat slots) with time and count in one slot. */
    public static ChunkEntry chunk(int x, int z, int slot, long ns, int count, String top) {
        long[] nsArr = new long[ClientCat.HEAT_CATS];
        int[] counts = new int[ClientCat.HEAT_CATS];
        String[] tops = new String[ClientCat.HEAT_CATS];
        // Unused slots get an empty name rather than null.
        Arrays.fill(tops, "");
        // slot must be below ClientCat.HEAT_CATS, or this write throws
        // ArrayIndexOutOfBoundsException.
        nsArr[slot] = ns;
        counts[slot] = count;
        tops[slot] = top;
        return new ChunkEntry("overworld", x, z, nsArr, counts, tops);
    }
}
