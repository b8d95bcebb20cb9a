/*
 * Records one slow tick: when it happened, its duration in microseconds, its nanoseconds per
 * category, and the hottest name and chunk. It uses the same length-prefixed wire form as the
 * other report types. dominantCat picks the category that took the longest.
 */
package com.dorranex.lagdiag.report;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** One slow tick: when, how long, per-category split, and what ran hottest. */
public record SpikeTick(
        long timeMillis,
        int micros,
        long[] catNs,   // indexed by ServerCat ordinal
        String topName, // hottest sampled name
        String topChunk // hottest chunk, or ""
) {
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(timeMillis);
        buf.writeVarInt(micros);
        buf.writeVarInt(catNs.length);
        for (long v : catNs) buf.writeVarLong(v);
        buf.writeUtf(topName, 256);
        buf.writeUtf(topChunk, 256);
    }

    public static SpikeTick read(FriendlyByteBuf buf) {
        long t = buf.readLong();
        int us = buf.readVarInt();
        // Capped at 32. Unlike ServerReport, the array takes the length actually sent, so it can
        // be shorter or longer than ServerCat.
        int n = Math.min(buf.readVarInt(), 32);
        long[] cat = new long[n];
        for (int i = 0; i < n; i++) cat[i] = buf.readVarLong();
        return new SpikeTick(t, us, cat, buf.readUtf(256), buf.readUtf(256));
    }

    public static void writeList(FriendlyByteBuf buf, List<SpikeTick> list) {
        buf.writeVarInt(list.size());
        for (SpikeTick s : list) s.write(buf);
    }

    public static List<SpikeTick> readList(FriendlyByteBuf buf) {
        // The spike count is capped at 1024 entries.
        int n = Math.min(buf.readVarInt(), 1024);
        List<SpikeTick> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read(buf));
        return out;
    }

    /** Largest exclusive category for this tick. */
    public ServerCat dominantCat() {
        // Only exclusive categories compete, so NEIGHBOR_UPDATES is never returned. Starting at -1
        // lets a category win even at zero, ties keep the earlier one, and an empty array leaves
        // OTHER.
        ServerCat best = ServerCat.OTHER;
        long bestNs = -1;
        for (ServerCat c : ServerCat.EXCLUSIVE) {
            if (c.ordinal() < catNs.length && catNs[c.ordinal()] > bestNs) {
                bestNs = catNs[c.ordinal()];
                best = c;
            }
        }
        return best;
    }
}
