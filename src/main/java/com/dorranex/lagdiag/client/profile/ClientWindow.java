/*
 * Holds one time window of client-frame measurements, derives frame statistics from it, and merges
 * several windows into one. The statistics methods divide the summed nanosecond, count and
 * visible-object totals by the frame count or the window span. Merging adds the counters,
 * concatenates the per-frame samples, and hands the lists to Entry.merge and ChunkEntry.merge to
 * keep the top entries. phaseNs and catNs are indexed by Phase and ClientCat ordinal, so they must
 * be at least Phase.COUNT and ClientCat.COUNT long.
 */
package com.dorranex.lagdiag.client.profile;

import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A window of aggregated client-frame data.
 *
 * @param frameMs           milliseconds of each frame in the window; the raw
 *                          material for FPS, means and 1 % lows
 * @param phaseNs           total nanoseconds per phase over the whole window
 * @param catNs             total nanoseconds per client category over the window
 * @param visibleEntitySum  summed per-frame visible-entity counts
 * @param rebuilds          chunk rebuilds during the window (count), with
 *                          {@code rebuildNs} the time they cost
 */
public record ClientWindow(
        long timeMillis,
        long spanMillis,
        int frames,
        float[] frameMs,
        long[] phaseNs,
        long[] catNs,

        List<Entry> entityRender,
        List<Entry> blockEntityRender,

        List<Entry> entityTick,
        List<Entry> blockEntityTick,

        List<Entry> particleSpawns,

        List<Entry> packets,
        List<Entry> churnBlocks,
        List<ChunkEntry> chunks,

        long visibleEntitySum,
        long visibleBlockEntitySum,
        int particleCount,

        int rebuilds,
        long rebuildNs,
        int blockUpdates,
        int lightUpdates,

        long allocBytes,
        double gcPauseMs,
        int gcCount,

        long heapUsed,
        long heapMax,
        boolean detailed
) {
    /**
     * Each merged Entry list is capped at TOP entries, and the merged chunk list at TOP_CHUNKS.
     */
    public static final int TOP = 40;
    public static final int TOP_CHUNKS = 40;

    /** Estimated cost of one block update, used when merging chunk entries. */
    public static final long NS_PER_BLOCK_UPDATE = 20_000L;

    /**
     * The 0.001 s floor keeps fps() from dividing by zero; a zero span counts as 1 ms, so 5 frames
     * give 5000 fps.
     */
    public double seconds() { return Math.max(0.001, spanMillis / 1000.0); }

    public double fps() { return frames / seconds(); }

    public double avgFrameMs() {
        if (frameMs.length == 0) return 0;
        double s = 0;
        for (float f : frameMs) s += f;
        return s / frameMs.length;
    }

    /** percentile of per-frame time, e.g. {@code 0.99} for the 99th — 0 when no samples */
    public double percentileFrameMs(double p) {
        if (frameMs.length == 0) return 0;
        float[] sorted = frameMs.clone();
        Arrays.sort(sorted);
        // No interpolation is done: with 10 samples and p = 0.99, floor(0.99 * 9) = 8 picks
        // sorted[8], the second slowest; the min clamps p above 1 to the last sample.
        int idx = (int) Math.min(sorted.length - 1, Math.floor(p * (sorted.length - 1)));
        return sorted[idx];
    }

    /** mean frame time of the slowest 1 % */
    public double onePercentLowMs() {
        if (frameMs.length == 0) return 0;
        // Sorting a clone leaves the record's own array in frame order.
        float[] sorted = frameMs.clone();
        Arrays.sort(sorted);
        // One sample per hundred, at least one: 250 frames give n = 2, the mean of the two
        // slowest; fewer than 200 frames give the slowest frame alone.
        int n = Math.max(1, sorted.length / 100);
        double s = 0;
        for (int i = sorted.length - n; i < sorted.length; i++) s += sorted[i];
        return s / n;
    }

    public double perFrameMs(ClientCat c) {
        // Converts the category's total nanoseconds to milliseconds per frame, e.g. 50,000,000 ns
        // over 100 frames gives 0.5 ms.
        return frames == 0 ? 0 : catNs[c.ordinal()] / 1e6 / frames;
    }

    public double perFrameMs(Phase p) {
        return frames == 0 ? 0 : phaseNs[p.ordinal()] / 1e6 / frames;
    }

    public double avgVisibleEntities() {
        return frames == 0 ? 0 : (double) visibleEntitySum / frames;
    }

    public double avgVisibleBlockEntities() {
        return frames == 0 ? 0 : (double) visibleBlockEntitySum / frames;
    }

    public static ClientWindow merge(List<ClientWindow> windows) {
        // A single window is returned as is, so its lists are not re-trimmed to TOP.
        if (windows.isEmpty()) return empty();
        if (windows.size() == 1) return windows.getFirst();

        // frameLen totals the per-frame samples separately from frames so the concatenated array
        // can be sized exactly.
        int frames = 0, rebuilds = 0, blockUpdates = 0, lightUpdates = 0, gcCount = 0, frameLen = 0;
        long span = 0, visE = 0, visBE = 0, rebuildNs = 0, alloc = 0;
        double gcMs = 0;
        boolean detailed = false;
        long[] phase = new long[Phase.COUNT];
        long[] cat = new long[ClientCat.COUNT];
        List<List<Entry>> er = new ArrayList<>(), ber = new ArrayList<>(), et = new ArrayList<>(),
                bet = new ArrayList<>(), ps = new ArrayList<>(), pk = new ArrayList<>(), cb = new ArrayList<>();
        List<List<ChunkEntry>> chunks = new ArrayList<>();

        for (ClientWindow w : windows) {
            frames += w.frames;
            span += w.spanMillis;
            frameLen += w.frameMs.length;
            for (int i = 0; i < phase.length; i++) phase[i] += w.phaseNs[i];
            for (int i = 0; i < cat.length; i++) cat[i] += w.catNs[i];
            er.add(w.entityRender);
            ber.add(w.blockEntityRender);
            et.add(w.entityTick);
            bet.add(w.blockEntityTick);
            ps.add(w.particleSpawns);
            pk.add(w.packets);
            cb.add(w.churnBlocks);
            chunks.add(w.chunks);
            visE += w.visibleEntitySum;
            visBE += w.visibleBlockEntitySum;

            rebuilds += w.rebuilds;
            rebuildNs += w.rebuildNs;
            blockUpdates += w.blockUpdates;
            lightUpdates += w.lightUpdates;

            alloc += w.allocBytes;
            gcMs += w.gcPauseMs;
            gcCount += w.gcCount;
            // The merged window counts as detailed if any input window was.
            detailed |= w.detailed;
        }

        // The second pass copies the samples in list order, so the merged array keeps the windows'
        // order.
        float[] frameMs = new float[frameLen];
        int p = 0;
        for (ClientWindow w : windows) {
            System.arraycopy(w.frameMs, 0, frameMs, p, w.frameMs.length);
            p += w.frameMs.length;
        }

        // Timestamp, particle count and heap figures are point-in-time readings, so they come from
        // the last window in the list instead of being summed.
        ClientWindow last = windows.getLast();
        return new ClientWindow(last.timeMillis, span, frames, frameMs, phase, cat,
                Entry.merge(er, TOP), Entry.merge(ber, TOP), Entry.merge(et, TOP), Entry.merge(bet, TOP),
                Entry.merge(ps, TOP), Entry.merge(pk, TOP), Entry.merge(cb, TOP),
                ChunkEntry.merge(chunks, TOP_CHUNKS, ClientCat.HEAT_BLOCK_UPDATES, NS_PER_BLOCK_UPDATE),
                visE, visBE, last.particleCount,
                rebuilds, rebuildNs, blockUpdates, lightUpdates,
                alloc, gcMs, gcCount, last.heapUsed, last.heapMax, detailed);
    }

    /**
     * All statistics methods return 0 for this window, since frames and frameMs are empty.
     */
    public static ClientWindow empty() {
        return new ClientWindow(0, 0, 0, new float[0], new long[Phase.COUNT], new long[ClientCat.COUNT],
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }
}
