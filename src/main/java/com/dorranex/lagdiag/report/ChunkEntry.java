/*
 * Holds one chunk's timings in parallel arrays indexed by slot, serializes them, and merges lists
 * from several sources into one ranked list. write and read share a fixed order: dimension, chunk
 * x and z, slot count, then time, count and top name for each slot. merge identifies chunks by
 * dimension and coordinates, sums their arrays, and keeps the top name from the heaviest single
 * contribution. It then orders chunks by score, which is total time plus an optional count-based
 * bonus.
 */
package com.dorranex.lagdiag.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A chunk's accumulated timings, with parallel per-category arrays of time, count and the
 * hottest name.
 */
public record ChunkEntry(String dim, int x, int z, long[] ns, int[] count, String[] top) {
    public long totalNs() {
        long t = 0;
        for (long v : ns) t += v;
        return t;
    }

    public int blockX() {
        // Shifting the chunk coordinate by 4 multiplies it by 16, and adding 8 gives the block at
        // the chunk's centre; x = -2 gives -32 + 8 = -24.
        return (x << 4) + 8;
    }

    public int blockZ() {
        return (z << 4) + 8;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(dim, 256);
        buf.writeVarInt(x);
        buf.writeVarInt(z);
        // The loop runs to ns.length, so count and top must be at least as long as ns.
        buf.writeVarInt(ns.length);
        for (int i = 0; i < ns.length; i++) {
            buf.writeVarLong(ns[i]);
            buf.writeVarInt(count[i]);
            buf.writeUtf(top[i], 256);
        }
    }

    public static ChunkEntry read(FriendlyByteBuf buf) {
        String dim = buf.readUtf(256);
        int x = buf.readVarInt();
        int z = buf.readVarInt();
        // The slot count is capped at 32 so a bad length cannot allocate huge arrays; writers must
        // stay within it for the following fields to line up.
        int n = Math.min(buf.readVarInt(), 32);
        long[] ns = new long[n];
        int[] count = new int[n];
        String[] top = new String[n];
        for (int i = 0; i < n; i++) {
            ns[i] = buf.readVarLong();
            count[i] = buf.readVarInt();
            top[i] = buf.readUtf(256);
        }
        return new ChunkEntry(dim, x, z, ns, count, top);
    }

    public static void writeList(FriendlyByteBuf buf, List<ChunkEntry> list) {
        buf.writeVarInt(list.size());
        for (ChunkEntry e : list) e.write(buf);
    }

    public static List<ChunkEntry> readList(FriendlyByteBuf buf) {
        // The entry count is capped at 4096 for the same reason.
        int n = Math.min(buf.readVarInt(), 4096);
        List<ChunkEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read(buf));
        return out;
    }

    public static List<ChunkEntry> merge(Collection<List<ChunkEntry>> lists, int limit, int countWeightCat, long nsPerCount) {
        Map<String, ChunkEntry> acc = new LinkedHashMap<>();
        Map<String, long[]> bestWeight = new LinkedHashMap<>();
        for (List<ChunkEntry> list : lists) {
            for (ChunkEntry e : list) {
                // The separator keeps coordinate pairs apart that would otherwise concatenate the
                // same, such as x=1,z=23 and x=12,z=3.
                String key = e.dim + "|" + e.x + "|" + e.z;
                ChunkEntry cur = acc.get(key);
                if (cur == null) {
                    // The first occurrence is stored with cloned arrays, so the in-place sums
                    // below never change the caller's entries.
                    acc.put(key, new ChunkEntry(e.dim, e.x, e.z, e.ns.clone(), e.count.clone(), e.top.clone()));
                    long[] w = new long[e.ns.length];
                    // A slot's weight is its time, or its count when no time was recorded; weights
                    // decide whose top name survives.
                    for (int i = 0; i < w.length; i++) w[i] = e.ns[i] > 0 ? e.ns[i] : e.count[i];
                    bestWeight.put(key, w);
                    continue;
                }
                long[] best = bestWeight.get(key);
                // When slot counts differ, only the shared prefix is merged and any extra slots of
                // the later entry are dropped.
                int n = Math.min(cur.ns.length, e.ns.length);
                for (int i = 0; i < n; i++) {
                    cur.ns[i] += e.ns[i];
                    cur.count[i] += e.count[i];
                    long weight = e.ns[i] > 0 ? e.ns[i] : e.count[i];
                    // This compares single contributions, not running sums: with a best of 500 and
                    // a new weight of 800 named X, the top becomes X. An empty name never replaces
                    // an existing one.
                    if (weight > best[i] && !e.top[i].isEmpty()) {
                        best[i] = weight;
                        cur.top[i] = e.top[i];
                    }
                }
            }
        }
        List<ChunkEntry> out = new ArrayList<>(acc.values());
        // Arguments are passed as (b, a), so chunks are sorted by descending score.
        out.sort((a, b) -> Long.compare(score(b, countWeightCat, nsPerCount), score(a, countWeightCat, nsPerCount)));
        // A limit of zero or less means no truncation; the sublist is copied so the result is not
        // a view of the full list.
        return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    public static long score(ChunkEntry e, int countWeightCat, long nsPerCount) {
        long s = e.totalNs();
        // Adds the chosen slot's count times nsPerCount, so activity counted without timing can
        // still rank. Time 1000 with count 3 and nsPerCount 200 scores 1600; a negative or
        // out-of-range slot adds nothing.
        if (countWeightCat >= 0 && countWeightCat < e.count.length) s += e.count[countWeightCat] * nsPerCount;
        return s;
    }
}
