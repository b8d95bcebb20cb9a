/*
 * Holds one named profiler row and provides its wire form and a merge across lists. Each row is
 * written as name, count, total time and max time, and read in the same order; lists are prefixed
 * with a varint size. merge folds rows with the same name from any number of lists into one
 * ranked, optionally truncated list.
 */
package com.dorranex.lagdiag.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/** A profiler row: a named section/id with accumulated sample count, total and max time. */
public record Entry(String name, int count, long ns, long maxNs) {
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(name, 256);
        buf.writeVarInt(count);
        buf.writeVarLong(ns);
        buf.writeVarLong(maxNs);
    }

    public static Entry read(FriendlyByteBuf buf) {
        return new Entry(buf.readUtf(256), buf.readVarInt(), buf.readVarLong(), buf.readVarLong());
    }

    public static void writeList(FriendlyByteBuf buf, List<Entry> list) {
        buf.writeVarInt(list.size());
        for (Entry e : list) e.write(buf);
    }

    public static List<Entry> readList(FriendlyByteBuf buf) {
        // The count is capped at 4096 so a bad length cannot drive a huge allocation.
        int n = Math.min(buf.readVarInt(), 4096);
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read(buf));
        return out;
    }

    /** Sums counts/times and maxes per name, sorted by total time desc. */
    public static List<Entry> merge(Collection<List<Entry>> lists, int limit) {
        Map<String, long[]> acc = new LinkedHashMap<>(); // count, ns, maxNs
        for (List<Entry> list : lists) {
            for (Entry e : list) {
                // For each name, counts and times are summed while maxNs keeps the largest single
                // value; LinkedHashMap keeps first-seen order before sorting.
                long[] a = acc.computeIfAbsent(e.name, k -> new long[3]);
                a[0] += e.count;
                a[1] += e.ns;
                a[2] = Math.max(a[2], e.maxNs);
            }
        }
        List<Entry> out = new ArrayList<>(acc.size());
        // The count is summed as a long and clamped to Integer.MAX_VALUE when converted back, so
        // large totals cannot wrap negative.
        acc.forEach((k, v) -> out.add(new Entry(k, (int) Math.min(Integer.MAX_VALUE, v[0]), v[1], v[2])));
        // reversed() applies to the whole chain, so both total time and the count tie-break sort
        // descending.
        out.sort(Comparator.comparingLong(Entry::ns).thenComparingInt(Entry::count).reversed());
        return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }
}
