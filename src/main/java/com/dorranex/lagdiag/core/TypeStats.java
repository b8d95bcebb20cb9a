package com.dorranex.lagdiag.core;

import com.dorranex.lagdiag.report.Entry;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Per-key activity: accumulated ns, hit count and the worst single hit. Keys are compared by
 * reference and resolved to names via {@link Names} only in {@link #toEntries}.
 */
public final class TypeStats {

    public static final class Cell {
        /** Accumulated ns. */
        public long ns;
        /** Number of hits. */
        public int count;
        /** Largest single-hit ns seen. */
        public long maxNs;
    }

    /**
     * A reference map: keys are grouped by identity, the same rule HeavyHitter uses.
     */
    private final Reference2ObjectOpenHashMap<Object, Cell> cells = new Reference2ObjectOpenHashMap<>();

    /** Account one hit: its ns and its worst single hit. */
    public void add(Object key, long ns) {
        Cell c = cells.get(key);
        if (c == null) {
            c = new Cell();
            cells.put(key, c);
        }
        c.ns += ns;
        c.count++;
        // maxNs begins at 0, so zero or negative ns never becomes the worst hit.
        if (ns > c.maxNs) c.maxNs = ns;
    }

    /** Account ns without counting a hit. */
    public void addNs(Object key, long ns) {
        Cell c = cells.get(key);
        if (c == null) {
            c = new Cell();
            cells.put(key, c);
        }
        c.ns += ns;
        if (ns > c.maxNs) c.maxNs = ns;
    }

    /** Account {@code n} hits without ns. */
    public void addCount(Object key, int n) {
        Cell c = cells.get(key);
        if (c == null) {
            c = new Cell();
            cells.put(key, c);
        }
        c.count += n;
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    public void clear() {
        cells.clear();
    }

    /**
     * Emit the per-key rows, sorted descending by accumulated ns, then by count.
     * {@code limit<=0} = no cap.
     */
    public List<Entry> toEntries(int limit) {
        List<Entry> out = new ArrayList<>(cells.size());
        var iterator = cells.reference2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            var e = iterator.next();
            Cell c = e.getValue();
            out.add(new Entry(Names.of(e.getKey()), c.count, c.ns, c.maxNs));
        }
        // reversed() applies to both keys: ns descending, then count descending on ties.
        out.sort(Comparator.comparingLong(Entry::ns).thenComparingInt(Entry::count).reversed());
        // The sublist is copied so the returned list does not hold a view onto the full list.
        return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }
}
