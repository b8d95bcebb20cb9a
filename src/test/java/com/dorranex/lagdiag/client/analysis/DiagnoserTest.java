/*
 * Unit tests for Diagnoser.analyze. They feed it client windows from Windows, spike records made
 * by hand and server reports made by hand, then check titles, severities, evidence, fixes and
 * locations. Each test sets the inputs just past or short of a rule it expects and reads back the
 * finding for one area. Without another setting a window covers 100 frames of 10 ms over 10 s, so
 * the per-frame times below are also shares of a 10 ms frame. The last tests cover the summary
 * finding when nothing stands out, empty input, and the sort order.
 */
package com.dorranex.lagdiag.client.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.Windows;
import com.dorranex.lagdiag.client.profile.ClientCat;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.Phase;
import com.dorranex.lagdiag.client.profile.SpikeRecord;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;
import com.dorranex.lagdiag.report.ServerCat;
import com.dorranex.lagdiag.report.ServerReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiagnoserTest {

    static List<Finding> analyze(ClientWindow client, List<SpikeRecord> spikes, ServerReport server) {
        return analyze(client, spikes, server, false);
    }

    static List<Finding> analyze(ClientWindow client, List<SpikeRecord> spikes, ServerReport server, boolean vsync) {
        // The dimension and the 64 given here are what the findings use. The Entities test expects
        // y 64 in its location.
        return Diagnoser.analyze(new Diagnoser.Input(client, spikes, server, "overworld", 64, vsync));
    }

    static Finding area(List<Finding> findings, String area) {
        // Returns the first finding of the area, and the test fails with the full list if there is
        // none.
        return findings.stream().filter(f -> f.area().equals(area)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + area + " finding in " + findings));
    }

    static List<String> titles(List<Finding> findings) {
        return findings.stream().map(Finding::title).toList();
    }

    /** A spike whose time all went to one phase, with a GC pause of its own. */
    static SpikeRecord spike(float frameMs, Phase phase, double gcMs) {
        long[] phaseNs = new long[Phase.COUNT];
        // The whole frame goes to one phase. For example, a 40 ms spike puts 40_000_000 ns on that
        // phase and nothing elsewhere.
        phaseNs[phase.ordinal()] = (long) (frameMs * 1e6);
        return new SpikeRecord(System.currentTimeMillis(), frameMs, 8, phaseNs, new long[ClientCat.COUNT],
                "", "", "", "", "", 0, 0, 0, 0, gcMs, 0, 0, 64, 0, -1);
    }

    /** A server report of 100 ticks of the given length, with ms per tick by category. */
    static ServerReport server(int tickMicros, double[] msPerTick, List<Entry> entities, List<ChunkEntry> chunks, boolean detailed) {
        int[] micros = new int[100];
        Arrays.fill(micros, tickMicros);
        long[] cat = new long[ServerCat.VALUES.length];
        // Values are turned into a total over the 100 ticks. For example, 40 ms a tick becomes 40
        // × 1e6 × 100 = 4_000_000_000 ns.
        for (int i = 0; i < msPerTick.length; i++) cat[i] = (long) (msPerTick[i] * 1e6 * 100);
        return new ServerReport(0, 100, micros, cat, entities, List.of(), List.of(), List.of(), List.of(), List.of(),
                chunks, List.of(), 400, 1, 50, detailed);
    }

    @Test
    void entityRenderingNamesTheDensestChunkWithItsRatePerFrame() {
        Windows w = new Windows().perFrame(ClientCat.ENTITY_RENDER, 1.0);
        w.entityRender = List.of(new Entry("zombie", 150, 100_000_000L, 1_000_000L));
        // 150 entities over 100 frames is 1.5 per frame. Chunk 2, 3 is named by its centre, 2 × 16
        // + 8 = 40 and 3 × 16 + 8 = 56.
        w.chunks = List.of(Windows.chunk(2, 3, 0, 100_000_000L, 150, "zombie"));

        Finding entities = area(analyze(w.build(), List.of(), null), "Entities");

        assertTrue(entities.evidence().contains("Densest chunk: 1.5 per frame around 40, 56."), entities.evidence()::toString);
        assertEquals(new Finding.Location("overworld", 40, 64, 56, 2, 3), entities.location());
    }

    @Test
    void blockEntityRenderingIsFlaggedByItsShareOfTheFrame() {
        // 2 ms of a 10 ms frame is a fifth of the frame, enough for a WARNING.
        Windows w = new Windows().perFrame(ClientCat.BLOCK_ENTITY_RENDER, 2.0);
        w.blockEntityRender = List.of(new Entry("chest", 4000, 30_000_000L, 100_000L));
        Finding found = area(analyze(w.build(), List.of(), null), "Block entities");
        assertEquals("Rendering chest blocks is expensive", found.title());
        assertEquals(Finding.Severity.WARNING, found.severity());
    }

    @Test
    void spikeRateIsPerMinuteWithAtLeastAMinuteAndNeedsTwoSpikes() {
        Windows w = new Windows();
        // With a 20 s span, the rate is taken over at least one minute.
        w.spanMillis = 20_000;
        List<SpikeRecord> five = Collections.nCopies(5, spike(40, Phase.RENDER, 0));
        Finding spikes = area(analyze(w.build(), five, null), "Spikes");
        // Five spikes in 20 s count as five a minute, not fifteen.
        assertEquals(Finding.Severity.WARNING, spikes.severity());
        assertEquals("Lag spikes: mostly render (CPU)", spikes.title());
        assertEquals("Your game freezes for a moment about 5 times a minute", spikes.plain().title());

        // Adding a single 150 ms spike raises the same spike finding to CRITICAL.
        List<SpikeRecord> slow = List.of(spike(40, Phase.RENDER, 0), spike(150, Phase.TICK, 0));
        assertEquals(Finding.Severity.CRITICAL, area(analyze(w.build(), slow, null), "Spikes").severity());

        // One spike alone yields no symptom finding.
        assertTrue(analyze(w.build(), List.of(spike(150, Phase.TICK, 0)), null).stream().noneMatch(Finding::isSymptom));
    }

    @Test
    void garbageCollectionIsBlamedWhenPausesLineUpWithSpikesOrTheHeapIsFull() {
        Windows w = new Windows();
        w.heapUsed = 85;
        w.heapMax = 100;
        // Two of the three spikes carry a GC pause, and the heap is at 85%.
        List<SpikeRecord> spikes = List.of(spike(50, Phase.OTHER, 30), spike(50, Phase.OTHER, 20), spike(50, Phase.OTHER, 0));
        Finding memory = area(analyze(w.build(), spikes, null), "Memory");
        assertEquals("Garbage-collection pauses cause spikes", memory.title());
        assertEquals(Finding.Severity.CRITICAL, memory.severity());
        assertTrue(memory.fix().contains("-Xmx"), memory.fix());

        Windows full = new Windows();
        // At 95% of the heap, memory is flagged even without spikes.
        full.heapUsed = 95;
        full.heapMax = 100;
        Finding almost = area(analyze(full.build(), List.of(), null), "Memory");
        assertEquals("Memory almost full", almost.title());
        assertEquals(Finding.Severity.WARNING, almost.severity());
    }

    @Test
    void chunkChurnPointsAtTheHotChunkElseFlagsWorldWideRebuilding() {
        Windows hot = new Windows();
        // Slot 5 has no time but a count of 200, so the change count alone points at chunk 5, -3.
        hot.chunks = List.of(Windows.chunk(5, -3, 5, 0, 200, "redstone_wire"));
        Finding chunk = area(analyze(hot.build(), List.of(), null), "Chunks");
        assertEquals("Blocks keep changing (redstone_wire) — constant chunk rebuilds", chunk.title());
        assertEquals(5, chunk.location().chunkX());
        assertEquals(-3, chunk.location().chunkZ());

        // 1.5 ms of tasks a frame with 700 rebuilds counts as world-wide rebuilding. At 0.5 ms the
        // same rebuild count gives no Chunks finding.
        Windows wide = new Windows().perFrame(Phase.TASKS, 1.5);
        wide.rebuilds = 700;
        assertEquals("Lots of chunk rebuilding", area(analyze(wide.build(), List.of(), null), "Chunks").title());
        wide.perFrame(Phase.TASKS, 0.5);
        assertTrue(analyze(wide.build(), List.of(), null).stream().noneMatch(f -> f.area().equals("Chunks")));
    }

    @Test
    void clientTickingFlagsEntitiesAndBlockEntitiesEachOnItsOwn() {
        // 1 ms of entity ticking a frame gives a WARNING and 3 ms of block entity ticking gives a
        // CRITICAL, each as its own finding.
        Windows w = new Windows().perFrame(ClientCat.ENTITY_TICK, 1.0).perFrame(ClientCat.BLOCK_ENTITY_TICK, 3.0);
        w.entityTick = List.of(new Entry("villager", 200, 100_000_000L, 1_000_000L));
        w.blockEntityTick = List.of(new Entry("furnace", 200, 300_000_000L, 2_000_000L));
        List<Finding> found = analyze(w.build(), List.of(), null);
        assertTrue(found.stream().anyMatch(f -> f.title().equals("Client-side entity ticking: villager")
                && f.severity() == Finding.Severity.WARNING), found::toString);
        assertTrue(found.stream().anyMatch(f -> f.title().equals("Client-side block entity ticking: furnace")
                && f.severity() == Finding.Severity.CRITICAL), found::toString);
    }

    @Test
    void particlesAreFlaggedByTheirCountOrTheirTime() {
        // Only 0.1 ms a frame, so the warning comes from the count of 6000 particles.
        Windows many = new Windows().perFrame(ClientCat.PARTICLES, 0.1);
        many.particleCount = 6000;
        assertEquals(Finding.Severity.WARNING, area(analyze(many.build(), List.of(), null), "Particles").severity());
        Windows slow = new Windows().perFrame(ClientCat.PARTICLES, 3.5);
        // 2000 flame spawns over the 10 s span is 200 a second, as the evidence says.
        slow.particleSpawns = List.of(new Entry("flame", 2000, 0, 0));
        Finding found = area(analyze(slow.build(), List.of(), null), "Particles");
        assertEquals(Finding.Severity.CRITICAL, found.severity());
        assertTrue(found.evidence().contains("Most spawned: flame (200/s)."), found.evidence()::toString);
    }

    @Test
    void packetAdviceFollowsTheCostliestPacketsName() {
        // The two windows differ only in the costliest packet's name, and the fix text follows
        // that name.
        Windows blocks = new Windows().perFrame(Phase.PACKETS, 1.0);
        blocks.packets = List.of(new Entry("section_blocks_update", 500, 90_000_000L, 1_000_000L));
        assertTrue(area(analyze(blocks.build(), List.of(), null), "Network").fix().startsWith("Blocks changing constantly"));
        Windows terrain = new Windows().perFrame(Phase.PACKETS, 1.0);
        terrain.packets = List.of(new Entry("chunk_block_batch", 500, 90_000_000L, 1_000_000L));
        assertTrue(area(analyze(terrain.build(), List.of(), null), "Network").fix().startsWith("Chunk data arriving"));
    }

    @Test
    void presentWaitIsVsyncWhenOnAndGpuBoundWhenOff() {
        // 8 ms of each 10 ms frame is spent in present; only the vsync flag differs between the
        // two calls.
        ClientWindow w = new Windows().perFrame(Phase.PRESENT, 8).build();
        Finding vsync = area(analyze(w, List.of(), null, true), "GPU");
        assertEquals("Frames are waiting on VSync", vsync.title());
        assertEquals(Finding.Severity.INFO, vsync.severity());
        Finding gpu = area(analyze(w, List.of(), null, false), "GPU");
        assertEquals("GPU-bound: the graphics card is the limit here", gpu.title());
        assertEquals(Finding.Severity.WARNING, gpu.severity());
    }

    @Test
    void serverFindingsSayHealthyOrLagWithItsCategoriesAndHottestChunk() {
        ClientWindow client = new Windows().build();
        // 10 ms ticks are well under 50 ms, so the only finding is that the server is healthy.
        ServerReport healthy = server(10_000, new double[]{2}, List.of(), List.of(), true);
        assertEquals(List.of("Server is healthy"), titles(analyze(client, List.of(), healthy)));

        // Server chunk entries have five slots; here all the time and count sit in the first.
        long[] ns = {600_000_000L, 0, 0, 0, 0};
        int[] count = {1000, 0, 0, 0, 0};
        ChunkEntry farm = new ChunkEntry("overworld", 7, 7, ns, count, new String[]{"zombie", "", "", "", ""});
        double[] split = new double[ServerCat.VALUES.length];
        split[ServerCat.ENTITIES.ordinal()] = 40;
        split[ServerCat.CHUNK_SYSTEM.ordinal()] = 6;
        // 60 ms ticks give about 1000 / 60 ≈ 16.7 TPS, below 20. The 40 ms of entity ticking and
        // the chunk farm add the named findings.
        ServerReport lag = server(60_000, split, List.of(new Entry("zombie", 1000, 4_000_000_000L, 50_000_000L)), List.of(farm), true);
        List<Finding> found = analyze(client, List.of(), lag);
        Finding tick = found.stream().filter(f -> f.title().startsWith("Server tick lag")).findFirst().orElseThrow();
        assertEquals("Server tick lag (below 20 TPS)", tick.title());
        assertEquals(Finding.Severity.CRITICAL, tick.severity());
        assertEquals(7, tick.location().chunkX());
        assertTrue(titles(found).containsAll(List.of("Server entity ticking: zombie", "Chunk loading/generation on the server")), found::toString);

        // The same report without detail keeps only the tick lag finding.
        ServerReport undetailed = server(60_000, split, List.of(new Entry("zombie", 1000, 4_000_000_000L, 50_000_000L)), List.of(farm), false);
        assertEquals(List.of("Server tick lag (below 20 TPS)"), titles(analyze(client, List.of(), undetailed)));
    }

    @Test
    void aQuietProfileGetsOneOkOverviewThatSaysWhetherDetailWasOn() {
        List<Finding> found = analyze(new Windows().build(), List.of(), null);
        assertEquals(List.of("Nothing stands out"), titles(found));
        assertEquals(Finding.Severity.OK, found.getFirst().severity());
        Windows plain = new Windows();
        plain.detailed = false;
        assertTrue(analyze(plain.build(), List.of(), null).getFirst().evidence().get(1).startsWith("Detailed profiling was off"));
        Windows none = new Windows();
        // Zero frames produce no findings at all, not even the OK summary.
        none.frames = 0;
        assertEquals(List.of(), analyze(none.build(), List.of(), null));
    }

    @Test
    void findingsAreSortedBySeverityThenImpact() {
        Windows w = new Windows().perFrame(ClientCat.PARTICLES, 3.5).perFrame(ClientCat.ENTITY_RENDER, 1.0)
                .perFrame(ClientCat.ENTITY_TICK, 2.0);
        w.entityRender = List.of(new Entry("zombie", 150, 100_000_000L, 1_000_000L));
        w.entityTick = List.of(new Entry("cow", 150, 200_000_000L, 1_000_000L));
        List<Finding> found = new ArrayList<>(analyze(w.build(), List.of(), null));
        // The order follows severity and then impact, with the 3.5 ms of particles first and the 2
        // ms of cow ticking before the 1 ms of zombie rendering.
        assertEquals(List.of("Particle overload", "Client-side entity ticking: cow", "Rendering zombie is expensive"), titles(found));
    }
}
