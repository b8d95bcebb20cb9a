/*
 * Tests the static merge methods that fold a list of snapshots into one: Entry lists, ChunkEntry
 * lists, ServerReports and ClientWindows. Each test traces summed values, the worst or heaviest
 * one kept, and the final ranking order.
 */
package com.dorranex.lagdiag.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.Windows;
import com.dorranex.lagdiag.client.profile.ClientWindow;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Combining consecutive snapshots into one. */
class MergeTest {

    /**
     * One overworld chunk at the given x and z 0, with two slots. Slot 0 holds the time, a count
     * of 1 and the top name; slot 1 holds only a count.
     */
    static ChunkEntry chunk(int x, long ns0, int count1, String top0) {
        return new ChunkEntry("overworld", x, 0, new long[]{ns0, 0}, new int[]{1, count1}, new String[]{top0, ""});
    }

    @Test
    void entriesSumByNameKeepTheWorstHitAndRankByTimeThenCount() {
        List<Entry> merged = Entry.merge(List.of(
                List.of(new Entry("zombie", 2, 100, 60), new Entry("cow", 1, 300, 300), new Entry("pig", 9, 100, 10)),
                List.of(new Entry("zombie", 3, 250, 90))), 0);
        // Zombie sums to count 2 + 3 = 5 and time 100 + 250 = 350, and keeps the worse hit,
        // max(60, 90) = 90. Its 350 ranks above cow's 300 and pig's 100.
        assertEquals(List.of(new Entry("zombie", 5, 350, 90), new Entry("cow", 1, 300, 300), new Entry("pig", 9, 100, 10)), merged);
        assertEquals(List.of(new Entry("zombie", 5, 350, 90)), Entry.merge(List.of(merged), 1));
        assertEquals(List.of(new Entry("b", 2, 5, 5), new Entry("a", 1, 5, 5)),
                Entry.merge(List.of(List.of(new Entry("a", 1, 5, 5), new Entry("b", 2, 5, 5))), 0));
    }

    @Test
    void chunksSumPerPlaceKeepTheHeaviestNamedTopAndRankWithCountWeight() {
        ChunkEntry first = chunk(1, 100, 0, "zombie");
        // Chunk 1 appears three times: 100 + 300 + 500 = 900 ns over 3 reports. Chunk 3 has no
        // time but a slot-1 count of 10, and it ranks above chunk 2's 90 ns.
        List<ChunkEntry> merged = ChunkEntry.merge(List.of(List.of(first, chunk(2, 90, 0, "")),
                List.of(chunk(1, 300, 0, "cow"), chunk(1, 500, 0, ""), chunk(3, 0, 10, ""))), 0, 1, 50);
        assertEquals(List.of(1, 3, 2), merged.stream().map(ChunkEntry::x).toList());
        assertEquals(900, merged.getFirst().ns()[0]);
        assertEquals(3, merged.getFirst().count()[0]);
        // The heaviest report with a name decides; the nameless one at 500 does not.
        assertEquals("cow", merged.getFirst().top()[0]);
        // Merging builds new arrays for the sums, so the first input still holds its own 100 ns.
        assertArrayEquals(new long[]{100, 0}, first.ns(), "the caller's entries are not changed");
        // With -1 as the second ranking argument, chunk 3's count no longer lifts it, and the
        // order follows time alone.
        assertEquals(List.of(1, 2, 3), ChunkEntry.merge(List.of(merged), 0, -1, 50).stream().map(ChunkEntry::x).toList());
    }

    /**
     * A one-tick report whose slot-0 category time equals the tick time in ns. Each has one zombie
     * entry with count 1, and loadedChunks is also passed in a later position.
     */
    static ServerReport tick(int micros, int loadedChunks, boolean detailed) {
        long[] cat = new long[ServerCat.VALUES.length];
        cat[0] = micros * 1000L;
        return new ServerReport(loadedChunks, 1, new int[]{micros}, cat, List.of(new Entry("zombie", 1, 10, 10)), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), loadedChunks, 1, 1, detailed);
    }

    @Test
    void serverReportsConcatenateTicksSumTimesAndTakeGaugesFromTheNewest() {
        // The tick times are kept in order, and slot 0 sums 40_000 + 60_000 + 20_000 µs, which is
        // 120_000_000 ns. Loaded chunks come from the newest report (30), and detailed is true
        // because one input was detailed.
        ServerReport merged = ServerReport.merge(List.of(tick(40_000, 10, false), tick(60_000, 20, true), tick(20_000, 30, false)));
        assertEquals(3, merged.ticks());
        assertArrayEquals(new int[]{40_000, 60_000, 20_000}, merged.tickMicros());
        assertEquals(120_000_000L, merged.catNs()[0]);
        assertEquals(30, merged.loadedChunks());
        assertTrue(merged.detailed());
        // The three zombie entries sum to count 3 and time 30 and keep the worst hit, 10.
        assertEquals(new Entry("zombie", 3, 30, 10), merged.entities().getFirst());
        ServerReport one = tick(1, 1, false);
        // A single-element list returns the same instance, and an empty list yields zero ticks.
        assertSame(one, ServerReport.merge(List.of(one)));
        assertEquals(0, ServerReport.merge(List.of()).ticks());
    }

    @Test
    void clientWindowsSumFramesAndSpansAndConcatenateFrameTimes() {
        Windows a = new Windows();
        a.frames = 2;
        a.frameMs = 5;
        a.particleCount = 10;
        Windows b = new Windows();
        b.frames = 3;
        b.frameMs = 20;
        b.particleCount = 40;
        b.gcCount = 1;
        // Frames sum to 2 + 3 = 5, the two spans sum to 20_000 ms, and the frame times are laid
        // out per frame. The particle count is the newer window's 40, not the sum. The average is
        // (2·5 + 3·20) / 5 = 14 ms.
        ClientWindow merged = ClientWindow.merge(List.of(a.build(), b.build()));
        assertEquals(5, merged.frames());
        assertEquals(20_000, merged.spanMillis());
        assertArrayEquals(new float[]{5, 5, 20, 20, 20}, merged.frameMs());
        assertEquals(40, merged.particleCount());
        assertEquals(1, merged.gcCount());
        assertEquals(14.0, merged.avgFrameMs(), 1e-9);
    }
}
