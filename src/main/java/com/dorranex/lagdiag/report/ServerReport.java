/*
 * Bundles one profiling window's tick times, category totals, ranked rows, chunk entries, spike
 * ticks and a few gauges. It derives tick-rate statistics, serializes every field in a fixed
 * order, and combines a run of windows. write and read must list fields identically. merge sums or
 * concatenates the additive parts and takes the timestamp and gauges from the last report in the
 * list.
 */
package com.dorranex.lagdiag.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the profiler learned since the last snapshot, self-contained and mergeable.
 */
public record ServerReport(
        long timeMillis,
        int ticks,
        int[] tickMicros,          // per-tick time
        long[] catNs,              // by ServerCat ordinal
        List<Entry> entities,      // by entity type
        List<Entry> blockEntities, // by block entity type
        List<Entry> randomTicks,   // by block
        List<Entry> scheduledTicks,// by block
        List<Entry> neighborUpdates, // by block
        List<Entry> loadedEntities,  // by entity type (gauge)
        List<ChunkEntry> chunks,
        List<SpikeTick> spikes,
        int loadedChunks,
        int players,
        int entityCount,
        boolean detailed
) {
    public static final int TOP = 25;
    public static final int TOP_CHUNKS = 30;

    public double avgMspt() {
        // Tick times are microseconds; dividing the sum by 1000 and by the count gives ms, so
        // 40000 and 60000 average to 50.0.
        if (tickMicros.length == 0) return 0;
        long sum = 0;
        for (int v : tickMicros) sum += v;
        return sum / 1000.0 / tickMicros.length;
    }

    public double maxMspt() {
        // Because the maximum starts at zero, an empty window yields 0.
        int max = 0;
        for (int v : tickMicros) max = Math.max(max, v);
        return max / 1000.0;
    }

    /** Percentile (0..1) of the tick times, in ms. */
    public double percentileMspt(double p) {
        if (tickMicros.length == 0) return 0;
        int[] sorted = tickMicros.clone();
        Arrays.sort(sorted);
        // The index is the floor of p times the last index, clamped to the last; for 10 ticks and
        // p = 0.95, floor(8.55) picks index 8.
        int idx = (int) Math.min(sorted.length - 1, Math.floor(p * (sorted.length - 1)));
        return sorted[idx] / 1000.0;
    }

    public double tps() {
        double mspt = avgMspt();
        // A tick of 50 ms or less counts as full speed at 20 TPS; slower ticks scale down, so an
        // 80 ms average gives 12.5.
        return mspt <= 50.0 ? 20.0 : 1000.0 / mspt;
    }

    /** Per-tick ms for a category. */
    public double perTickMs(ServerCat cat) {
        // Converts the category's nanosecond total to ms and spreads it over the ticks; zero ticks
        // returns 0 instead of dividing.
        return ticks == 0 ? 0 : catNs[cat.ordinal()] / 1e6 / ticks;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeLong(timeMillis);
        buf.writeVarInt(ticks);
        // Arrays are length-prefixed so that read can size them.
        buf.writeVarInt(tickMicros.length);
        for (int v : tickMicros) buf.writeVarInt(v);
        buf.writeVarInt(catNs.length);
        for (long v : catNs) buf.writeVarLong(v);
        Entry.writeList(buf, entities);
        Entry.writeList(buf, blockEntities);
        Entry.writeList(buf, randomTicks);
        Entry.writeList(buf, scheduledTicks);
        Entry.writeList(buf, neighborUpdates);
        Entry.writeList(buf, loadedEntities);
        ChunkEntry.writeList(buf, chunks);
        SpikeTick.writeList(buf, spikes);
        buf.writeVarInt(loadedChunks);
        buf.writeVarInt(players);
        buf.writeVarInt(entityCount);
        buf.writeBoolean(detailed);
    }

    public static ServerReport read(FriendlyByteBuf buf) {
        long time = buf.readLong();
        int ticks = buf.readVarInt();
        // The tick-time count is capped at 20 * 3600, one hour at 20 ticks per second.
        int n = Math.min(buf.readVarInt(), 20 * 3600);
        int[] micros = new int[n];
        for (int i = 0; i < n; i++) micros[i] = buf.readVarInt();
        // Up to 32 values are consumed, but only as many as ServerCat defines are kept. Extra
        // values are still read so later fields stay aligned, and missing ones stay zero.
        int c = Math.min(buf.readVarInt(), 32);
        long[] cat = new long[ServerCat.VALUES.length];
        for (int i = 0; i < c; i++) {
            long v = buf.readVarLong();
            if (i < cat.length) cat[i] = v;
        }
        // Java evaluates arguments left to right, which makes these reads run in the same order
        // write emitted them.
        return new ServerReport(
                time, ticks, micros, cat,
                Entry.readList(buf), Entry.readList(buf), Entry.readList(buf), Entry.readList(buf),
                Entry.readList(buf), Entry.readList(buf),
                ChunkEntry.readList(buf), SpikeTick.readList(buf),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    }

    /** Combines consecutive snapshots; gauges (loadedEntities etc.) come from the newest. */
    public static ServerReport merge(List<ServerReport> reports) {
        if (reports.isEmpty()) return empty();
        // A single report is returned as is, without copying or truncating its lists.
        if (reports.size() == 1) return reports.getFirst();
        int ticks = 0, microsLen = 0;
        long[] cat = new long[ServerCat.VALUES.length];
        boolean detailed = false;
        List<List<Entry>> ent = new ArrayList<>(), be = new ArrayList<>(), rnd = new ArrayList<>();
        List<List<Entry>> sch = new ArrayList<>(), nb = new ArrayList<>();
        List<List<ChunkEntry>> chunks = new ArrayList<>();
        List<SpikeTick> spikes = new ArrayList<>();
        for (ServerReport r : reports) {
            ticks += r.ticks;
            microsLen += r.tickMicros.length;
            // Categories beyond either array's length are skipped.
            for (int i = 0; i < cat.length && i < r.catNs.length; i++) cat[i] += r.catNs[i];
            ent.add(r.entities);
            be.add(r.blockEntities);
            rnd.add(r.randomTicks);
            sch.add(r.scheduledTicks);
            nb.add(r.neighborUpdates);
            chunks.add(r.chunks);
            spikes.addAll(r.spikes);
            detailed |= r.detailed;
        }
        // Tick times are concatenated in list order, so they stay chronological only when reports
        // are passed oldest first.
        int[] micros = new int[microsLen];
        int p = 0;
        for (ServerReport r : reports) {
            System.arraycopy(r.tickMicros, 0, micros, p, r.tickMicros.length);
            p += r.tickMicros.length;
        }
        ServerReport last = reports.getLast();
        // Rows are re-ranked and cut to 50 and chunks to 60. Passing -1 ranks chunks by total time
        // alone. loadedEntities is a gauge, so it comes from the last report unmerged.
        return new ServerReport(
                last.timeMillis, ticks, micros, cat,
                Entry.merge(ent, 50), Entry.merge(be, 50), Entry.merge(rnd, 50),
                Entry.merge(sch, 50), Entry.merge(nb, 50),
                last.loadedEntities,
                ChunkEntry.merge(chunks, 60, -1, 0),
                spikes, last.loadedChunks, last.players, last.entityCount, detailed);
    }

    public static ServerReport empty() {
        // catNs is sized to ServerCat so perTickMs can index it, and zero ticks makes every
        // statistic return 0.
        return new ServerReport(0, 0, new int[0], new long[ServerCat.VALUES.length],
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                0, 0, 0, false);
    }
}
