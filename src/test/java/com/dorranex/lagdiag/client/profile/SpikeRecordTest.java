/*
 * Checks how a SpikeRecord names the cause of a slow frame and which phase it counts as dominant.
 * Each record is built with one phase and one client category filled in, so each assertion shows
 * which of the GC time, the category or the phase decides the text.
 */
package com.dorranex.lagdiag.client.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpikeRecordTest {

    /**
     * Builds a record where only the frame time, GC time, phase and category arrays, packet count
     * and rebuild count vary. The frame number is fixed at 0 and the named types are fixed as
     * "zombie", "chest", "cow", "hopper" and "block_update", so the cause texts can quote them.
     */
    static SpikeRecord spike(float frameMs, double gcMs, long[] phaseNs, long[] catNs, int packets, int rebuilds) {
        return new SpikeRecord(0, frameMs, 8, phaseNs, catNs, "zombie", "chest", "cow", "hopper", "block_update",
                packets, 0, rebuilds, 0, gcMs, 0, 0, 64, 0, -1);
    }

    static long[] phases(Phase phase, double ms) {
        long[] ns = new long[Phase.COUNT];
        // Milliseconds become nanoseconds, and the cast cuts off any fraction, so 1.5 ms is stored
        // as 1_500_000 ns.
        ns[phase.ordinal()] = (long) (ms * 1e6);
        return ns;
    }

    static long[] cats(ClientCat cat, double ms) {
        long[] ns = new long[ClientCat.COUNT];
        ns[cat.ordinal()] = (long) (ms * 1e6);
        return ns;
    }

    @Test
    void causeIsTheGcPauseThenABigCategoryThenWhatTheDominantPhaseWasDoing() {
        // The 30 ms GC pause is named even though entity ticking took 40 ms, so the GC check comes
        // before the category check.
        assertEquals("Garbage collection pause (30.0 ms)",
                spike(50, 30, phases(Phase.TICK, 50), cats(ClientCat.ENTITY_TICK, 40), 0, 0).cause());
        // With only 10 ms of GC, no GC text appears; the 5 ms entity-render category wins and
        // names the fixed entity type "zombie".
        assertEquals("Entity rendering — zombie",
                spike(50, 10, phases(Phase.EXTRACT, 10), cats(ClientCat.ENTITY_RENDER, 5), 0, 0).cause());
        // 1.5 ms is under 2 ms, so the category does not win and the phase explains it.
        assertEquals("Packet burst (30 packets, mostly block_update)",
                spike(50, 0, phases(Phase.PACKETS, 3), cats(ClientCat.PACKETS, 1.5), 30, 0).cause());
        // With no category time at all, the TASKS phase explains the frame and quotes the rebuild
        // count, 4.
        assertEquals("Main-thread tasks / chunk uploads (4 chunk rebuilds)",
                spike(50, 0, phases(Phase.TASKS, 30), new long[ClientCat.COUNT], 0, 4).cause());
        assertEquals("GPU / present wait", spike(50, 0, phases(Phase.PRESENT, 30), new long[ClientCat.COUNT], 0, 0).cause());
        assertEquals("Client tick", spike(50, 0, phases(Phase.TICK, 30), new long[ClientCat.COUNT], 0, 0).cause());
    }

    @Test
    void limiterWaitIsNeverTheDominantPhase() {
        // The limiter phase gets 40 ms and RENDER gets only 5 ms, yet RENDER is still reported as
        // dominant.
        long[] ns = phases(Phase.LIMITER, 40);
        ns[Phase.RENDER.ordinal()] = 5_000_000;
        assertEquals(Phase.RENDER, spike(50, 0, ns, new long[ClientCat.COUNT], 0, 0).dominantPhase());
    }
}
