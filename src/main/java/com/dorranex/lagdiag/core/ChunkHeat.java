package com.dorranex.lagdiag.core;

import com.dorranex.lagdiag.report.ChunkEntry;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Per-chunk work accumulator: for every touched chunk, totals of ns + count per category, plus a
 * {@link HeavyHitter top contributor} per category. Names are only resolved in {@link #toEntries}.
 */
public final class ChunkHeat {
    /** One chunk's accumulated work across all categories, with per-category top contributor. */
    public static final class Cell {
        public final int x, z;
        /** ns per category. */
        public final long[] ns;
        /** hit count per category. */
        public final int[] count;
        /** per-category heavy hitter over the raw keys passed to {@link #add}; names resolve via {@link Names}. */
        public final HeavyHitter[] top;

        /**
         * Every category slot gets its own sketch up front, so add never has to null-check
         * top[cat]; cat must lie in 0..cats-1 or the array access throws.
         */
        Cell(int x, int z, int cats) {
            this.x = x;
            this.z = z;
            this.ns = new long[cats];
            this.count = new int[cats];
            this.top = new HeavyHitter[cats];
            for (int i = 0; i < cats; i++) top[i] = new HeavyHitter();
        }

        /**
         * Sum of ns over all categories; the count arrays take no part in it.
         */
        public long total() {
            long t = 0;
            for (long v : ns) t += v;
            return t;
        }
    }

    private final int cats;
    /**
     * Keyed by ChunkPos.pack(x, z), so each chunk coordinate pair maps to exactly one Cell.
     */
    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    public ChunkHeat(int cats) {
        this.cats = cats;
    }

    /** Record one hit for a chunk. {@code type} is the category's key (resolved to a readable id
     *  only in {@link #toEntries}); pass null to skip top-contributor tracking. */
    public void add(int cat, int chunkX, int chunkZ, Object type, long ns) {
        add(cat, chunkX, chunkZ, type, ns, 1);
    }

    /** Record {@code count} hits for a chunk. The heavy hitter is weighted by ns, or by
     *  {@code count} when ns is not positive. */
    public void add(int cat, int chunkX, int chunkZ, Object type, long ns, int count) {
        // The first hit on a chunk creates its Cell; later hits reuse it.
        long key = ChunkPos.pack(chunkX, chunkZ);
        Cell c = cells.get(key);
        if (c == null) {
            c = new Cell(chunkX, chunkZ, cats);
            cells.put(key, c);
        }
        c.ns[cat] += ns;
        c.count[cat] += count;
        // With ns of 0 the sketch is fed the count instead, e.g. ns=0, count=3 gives weight 3, so
        // hits with no timing still vote.
        if (type != null) c.top[cat].add(type, ns > 0 ? ns : count);
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    public void clear() {
        cells.clear();
    }

    /**
     * Summarise: keep the {@code limit} chunks with the highest {@link #score}, resolving one
     * dominant type per category. An empty string marks a category without a candidate.
     */
    public List<ChunkEntry> toEntries(String dim, int limit, int countWeightCat, long nsPerCount) {
        List<Cell> list = new ArrayList<>(cells.values());
        // Sorted descending by score; a score tie leaves the order up to map iteration.
        list.sort((a, b) -> Long.compare(score(b, countWeightCat, nsPerCount), score(a, countWeightCat, nsPerCount)));
        // The cap also bounds the capacity; a limit of 0 or less yields an empty list here, unlike
        // TypeStats.
        List<ChunkEntry> out = new ArrayList<>(Math.max(0, Math.min(limit, list.size())));
        for (int i = 0; i < list.size() && i < limit; i++) {
            Cell c = list.get(i);
            String[] top = new String[cats];
            for (int k = 0; k < cats; k++)
                top[k] = c.top[k].candidate() == null ? "" : Names.of(c.top[k].candidate());
            // The arrays are cloned so the entries stay unchanged once clear or later adds touch
            // the cells.
            out.add(new ChunkEntry(dim, c.x, c.z, c.ns.clone(), c.count.clone(), top));
        }
        return out;
    }

    private static long score(Cell c, int countWeightCat, long nsPerCount) {
        // Optional fixed ns-per-count exchange for one category (negative category = none),
        // so chunks with many hits but little measured ns can still rank.
        long s = c.total();
        // Example: 40 hits in the weighted category at nsPerCount 5000 add 200000 ns to the score.
        if (countWeightCat >= 0) s += (long) c.count[countWeightCat] * nsPerCount;
        return s;
    }
}
