/*
 * Checks three accumulators. TypeStats sums per-type counts and times and keeps the worst single
 * hit. ChunkHeat ranks chunks and keeps each chunk's most time-heavy type. HeavyHitter tracks
 * which key holds most of the weight added so far. The expected Entry values read as name, count,
 * total time, worst hit.
 */
package com.dorranex.lagdiag.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** How per-type and per-chunk accumulators rank what they saw. */
class RankingTest {
    static final Identifier ZOMBIE = Identifier.parse("zombie");
    static final Identifier COW = Identifier.parse("cow");
    static final Identifier PIG = Identifier.parse("mymod:pig");

    @Test
    void typeStatsRankByTimeThenCountAndKeepTheWorstHit() {
        TypeStats stats = new TypeStats();
        stats.add(ZOMBIE, 5);
        stats.add(ZOMBIE, 7);
        stats.addNs(COW, 12);
        stats.addCount(PIG, 3);
        // Zombie gets count 2, total 12 and worst 7 from its two adds. The addNs and addCount
        // calls fill only time or only count. Zombie and cow tie at 12, and zombie ranks first on
        // its larger count, 2 against 0.
        assertEquals(List.of(new Entry("zombie", 2, 12, 7), new Entry("cow", 0, 12, 12), new Entry("mymod:pig", 3, 0, 0)),
                stats.toEntries(0));
        // A limit of 1 keeps only the top entry; 0 keeps all of them.
        assertEquals(List.of(new Entry("zombie", 2, 12, 7)), stats.toEntries(1));
    }

    @Test
    void chunkHeatKeepsTheTopScoringChunksWithTheirDominantType() {
        ChunkHeat heat = new ChunkHeat(2);
        // Chunk 1,1 gets 100 + 40 + 100 = 240 ns in total. Zombie holds 200 of that, so zombie
        // becomes its top type.
        heat.add(0, 1, 1, ZOMBIE, 100);
        heat.add(0, 1, 1, COW, 40);
        heat.add(0, 1, 1, ZOMBIE, 100);
        heat.add(0, 2, 2, COW, 20);
        // This chunk has no type and no time, only a count of 10 in slot 1, yet it ranks above
        // chunk 1,1, so counts add to the score.
        heat.add(1, 3, 3, null, 0, 10);
        List<ChunkEntry> top = heat.toEntries("overworld", 2, 1, 50);
        assertEquals(List.of(3, 1), top.stream().map(ChunkEntry::x).toList());
        // The count-only chunk has no named type, so its top names are empty strings.
        assertEquals(List.of("", ""), List.of(top.getFirst().top()));
        assertEquals("zombie", top.get(1).top()[0]);
        assertEquals(240, top.get(1).totalNs());
        // With these arguments nothing is returned, even though four adds were made.
        assertEquals(List.of(), heat.toEntries("overworld", 0, -1, 0));
    }

    @Test
    void heavyHitterEndsOnTheKeyHoldingMostOfTheWeight() {
        HeavyHitter h = new HeavyHitter();
        h.add(ZOMBIE, 5);
        h.add(COW, 3);
        h.add(PIG, 1);
        h.add(ZOMBIE, 2);
        // After 5 + 3 + 1 + 2, zombie holds 7 of the 11 weight.
        assertEquals(ZOMBIE, h.candidate());
        h.add(COW, 9);
        // Adding 9 to cow gives it 12 of 20, so cow becomes the candidate.
        assertEquals(COW, h.candidate());
        h.reset();
        assertEquals(null, h.candidate());
    }
}
