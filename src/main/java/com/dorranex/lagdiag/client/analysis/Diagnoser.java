/*
 * Turns one window of client frame measurements, the recorded lag spikes and an optional server
 * report into a list of Finding objects. Each finding carries evidence lines, a technical fix, a
 * plain-language version, an optional chunk location and a numeric impact. analyze is the only
 * entry point: it runs the client checks only when frames were recorded and the server check only
 * when a report with ticks exists, then sorts everything by severity and impact. Each private
 * check appends zero or more findings to the shared output list and returns nothing. server hands
 * its detailed categories to serverCategory, and an OK summary is added only when no check
 * appended anything.
 */
package com.dorranex.lagdiag.client.analysis;

import com.dorranex.lagdiag.client.profile.ClientCat;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.Phase;
import com.dorranex.lagdiag.client.profile.SpikeRecord;
import com.dorranex.lagdiag.core.Fmt;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;
import com.dorranex.lagdiag.report.ServerCat;
import com.dorranex.lagdiag.report.ServerReport;
import com.dorranex.lagdiag.report.SpikeTick;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Translate the aggregated data into causal statements. Each finding is an observed fact plus a
 * reason plus a fix. Findings are sorted most-actionable first, so a healthy profile is short.
 */
public final class Diagnoser {

    /** Everything the diagnoser needs. */
    public record Input(ClientWindow client, List<SpikeRecord> spikes, ServerReport server,
                        String dim, int playerY, boolean vsync) {}

    /**
     * Static-only utility; the private constructor keeps it from being instantiated.
     */
    private Diagnoser() {}

    /**
     * Builds a new ArrayList on each call, so the caller gets its own mutable list; the Input is
     * only read.
     */
    public static List<Finding> analyze(Input in) {
        List<Finding> out = new ArrayList<>();
        ClientWindow c = in.client;

        // Every client check divides by c.frames() somewhere, so gating on frames > 0 keeps those
        // per-frame averages finite; with no frames only the server check can contribute.
        if (c.frames() > 0) {
            spikeSummary(in, out);     // first: it names the player-visible problem
            gc(in, out);
            chunkChurn(in, out);
            entityRender(in, out);
            blockEntityRender(in, out);
            clientTicking(in, out);
            particles(in, out);
            packets(in, out);
            gpu(in, out);
        }
        // A null report or one with zero ticks is skipped entirely, which also keeps the per-tick
        // divisions in server and serverCategory away from zero.
        if (in.server != null && in.server.ticks() > 0) server(in, out);

        // Most actionable first: critical before warning before info, then by impact, with the
        // client/network/server order preserved as a stable secondary key.
        out.sort(Comparator.<Finding, Integer>comparing(f -> f.severity().ordinal())
            .thenComparing(Comparator.<Finding>comparingDouble(Finding::impact).reversed()));

        // A healthy detailed server adds its own OK finding, so this fallback appears only when
        // the server check added nothing as well; it also needs recorded frames, so the returned
        // list can be empty.
        if (out.isEmpty() && c.frames() > 0) {
            out.add(new Finding(Finding.Severity.OK, "Overview", "Nothing stands out",
                List.of("Average frame " + Fmt.ms(c.avgFrameMs()) + " (" + Fmt.num(c.fps())
                    + " FPS), 1% low " + Fmt.ms(c.onePercentLowMs()) + ".",
                    c.detailed() ? "No entity, block entity, particle, chunk or server cost is large enough to flag."
                                 : "Detailed profiling was off for this span. Open the Lag Check (F9) or run a lag check to collect per-type data."),
                "If you still feel stutter, run a lag check while it happens.",
                null, 0,
                new Finding.Plain("Nothing is slowing your game down",
                    "Everything we measure is running normally right now.",
                    "If it still stutters sometimes, press \"Run lag check\" while you're in the laggy spot.")));
        }
        return out;
    }

    /**
     * Condenses the spike list into one finding: it counts spikes per cause, keeps the worst frame
     * time, and turns the spike rate into severity and impact.
     */
    private static void spikeSummary(Input in, List<Finding> out) {
        List<SpikeRecord> spikes = in.spikes;
        // A single spike is not reported; at least two are needed before a pattern is claimed.
        if (spikes.size() < 2) return;
        // LinkedHashMap keeps causes in first-seen order, and the one-element int array is a
        // mutable counter, so computeIfAbsent can be incremented in place without putting the
        // value back.
        Map<String, int[]> byCause = new LinkedHashMap<>();
        float worst = 0;
        for (SpikeRecord s : spikes) {
            byCause.computeIfAbsent(s.cause(), k -> new int[1])[0]++;
            worst = Math.max(worst, s.frameMs());
        }
        List<Map.Entry<String, int[]>> causes = new ArrayList<>(byCause.entrySet());
        // Sorts by count, highest first; List.sort is stable, so causes with equal counts stay in
        // the order they first appeared.
        causes.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        // Windows shorter than a minute use a divisor of 1, so the raw count becomes the rate: 3
        // spikes in 30 s give 3/min, while 12 spikes in 120 s give 12 / 2 = 6/min.
        double perMin = spikes.size() / Math.max(1.0, in.client.seconds() / 60.0);

        List<String> ev = new ArrayList<>();
        ev.add(spikes.size() + " lag spikes (" + Fmt.num(perMin) + "/min), worst "
            + Fmt.ms(worst) + " vs a typical " + Fmt.ms(spikes.getLast().medianMs()) + " frame.");
        // Only the four most frequent causes are listed as evidence, each written as count ×
        // cause.
        for (int i = 0; i < Math.min(4, causes.size()); i++) {
            Map.Entry<String, int[]> e = causes.get(i);
            ev.add(e.getValue()[0] + "× " + e.getKey());
        }
        // Critical at 6 or more per minute or any frame over 100 ms, warning from 1 per minute,
        // otherwise info; for example, 3/min with an 80 ms worst frame is a warning.
        Finding.Severity sev = perMin >= 6 || worst > 100 ? Finding.Severity.CRITICAL
            : perMin >= 1 ? Finding.Severity.WARNING : Finding.Severity.INFO;
        // Below one spike per minute the plain text gives the absolute count instead of a rounded
        // rate.
        String freq = perMin >= 1 ? "about " + Math.round(perMin) + " times a minute" : spikes.size() + " times";
        // Impact is perMin × worst / 60 + 0.1, so 6/min with a 90 ms worst frame gives 9 + 0.1 =
        // 9.1. The typical frame comes from the last spike's median, and the plain text floors it
        // at 1 ms.
        out.add(new Finding(sev, "Spikes",
            "Lag spikes: mostly " + lowerFirst(causes.getFirst().getKey()),
            ev, "Open the Spikes tab to see each spike's breakdown. The findings below explain the biggest causes.",
            null, perMin * worst / 60.0 + 0.1,
            new Finding.Plain("Your game freezes for a moment " + freq,
                "The longest freeze was " + Math.round(worst) + " ms (a normal frame takes "
                    + Math.round(Math.max(1, spikes.getLast().medianMs())) + " ms).",
                "The suspects below are what caused them.")));
    }

    /**
     * Reports garbage collection as a spike cause when pauses line up with spikes or total pause
     * time per second is high; failing that, it can still warn about a nearly full heap.
     */
    private static void gc(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        int gcSpikes = 0;
        // A spike counts as GC-caused when the pause covers at least 40% of that frame; for
        // example, a 45 ms frame needs a pause of at least 18 ms.
        for (SpikeRecord s : in.spikes) if (s.gcPauseMs() >= s.frameMs() * 0.4) gcSpikes++;
        // Bytes are converted to MiB (1048576 bytes) and divided by the window length, giving an
        // allocation rate per second.
        double allocMBs = c.allocBytes() / 1048576.0 / c.seconds();
        // With no known heap maximum the fraction stays 0, so neither the full-heap fix text nor
        // the heap-only warning can trigger.
        double heapFrac = c.heapMax() > 0 ? c.heapUsed() / (double) c.heapMax() : 0;

        // Needs at least three spikes, and at least max(2, 40% of them) must be GC-caused: 5
        // spikes need 2, and 10 spikes need 4.
        boolean spikeLinked = in.spikes.size() >= 3 && gcSpikes >= Math.max(2, in.spikes.size() * 0.4);
        // The other trigger is more than 20 ms of GC pause per second of the window, which gives
        // only a warning when the spikes are not linked.
        if (spikeLinked || c.gcPauseMs() / c.seconds() > 20) {
            List<String> ev = new ArrayList<>();
            ev.add(gcSpikes + " of " + in.spikes.size() + " spikes lined up with a garbage-collection pause.");
            ev.add(c.gcCount() + " GC pauses totalling " + Fmt.ms(c.gcPauseMs()) + " in " + Fmt.num(c.seconds()) + "s.");
            ev.add("Render thread allocates " + Fmt.f1(allocMBs) + " MB/s. Heap "
                + Fmt.bytes(c.heapUsed()) + " / " + Fmt.bytes(c.heapMax()) + ".");
            // Above 80% heap use the fix points at more memory; otherwise it points at allocation
            // sources.
            boolean full = heapFrac > 0.8;
            // Impact is the average GC pause per frame, plus 3 when linked: 600 ms of pauses over
            // 1200 frames gives 0.5, or 3.5 with the link.
            out.add(new Finding(spikeLinked ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
                "Memory", "Garbage-collection pauses cause spikes", ev,
                full ? "The heap is nearly full, so the GC runs often. Give Minecraft more memory (-Xmx) in your launcher, or reduce render distance."
                     : "Something is allocating a lot of short-lived memory. Big allocation sources are many entities/particles and chunk loading; check the other findings. Generational ZGC (-XX:+UseZGC) can also remove pause spikes.",
                null, c.gcPauseMs() / Math.max(1, c.frames()) + (spikeLinked ? 3 : 0),
                new Finding.Plain("Memory clean-ups are freezing your game",
                    "Java pauses the game to clear out old memory, and those pauses happen right when you stutter.",
                    full ? "Give Minecraft more RAM in your launcher settings (for example 6 GB) or lower your render distance."
                         : "Fix the other suspects below first — they create the memory the game has to clean up.")));
        } else if (heapFrac > 0.90) {
            // The heap-only warning needs more than 90% use and is reached only when the GC
            // finding above did not fire, so at most one memory finding is added.
            out.add(new Finding(Finding.Severity.WARNING, "Memory", "Memory almost full",
                List.of("Heap " + Fmt.bytes(c.heapUsed()) + " of " + Fmt.bytes(c.heapMax()) + " (" + Fmt.pct(heapFrac) + ")."),
                "Give Minecraft more memory (-Xmx) or reduce render distance; a full heap leads to long GC pauses.", null, 0.5,
                new Finding.Plain("Minecraft is almost out of memory",
                    "It is using " + Fmt.pct(heapFrac) + " of the RAM it's allowed, which causes freezes.",
                    "Give Minecraft more RAM in your launcher settings.")));
        }
    }

    /**
     * Looks for one chunk whose blocks keep changing and reports it with a location; if no chunk
     * is busy enough, it may instead report world-wide rebuild load.
     */
    private static void chunkChurn(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double secs = c.seconds();
        // World-wide rates divide window totals by the window length in seconds.
        double rebuildsPerSec = c.rebuilds() / secs;

        // Per-chunk churn score: updates and rebuilds in one chunk point at the same fix.
        ChunkEntry hot = null;
        double hotScore = 0;
        // Keeps the chunk with the strictly highest score, so among ties the earliest in the list
        // wins, and a chunk scoring 0 is never chosen.
        for (ChunkEntry e : c.chunks()) {
            // The score weights rebuilds twice and light updates half relative to block updates.
            // For example, 10 updates, 4 rebuilds and 6 light updates give 10 + 8 + 3 = 21.
            double score = e.count()[ClientCat.HEAT_BLOCK_UPDATES] + e.count()[ClientCat.HEAT_REBUILD] * 2
                + e.count()[ClientCat.HEAT_LIGHT_UPDATES] * 0.5;
            if (score > hotScore) {
                hotScore = score;
                hot = e;
            }
        }
        // Counts spikes whose frame saw any rebuild or any block update.
        int spikeWithRebuilds = 0;
        for (SpikeRecord s : in.spikes)
            if (s.rebuildsDuringFrame() > 0 || s.blockUpdatesDuringFrame() > 0) spikeWithRebuilds++;
        // Rebuild nanoseconds become milliseconds of worker time per second of the window.
        double buildMsPerSec = c.rebuildNs() / 1e6 / secs;

        double tasksMs = c.perFrameMs(Phase.TASKS);
        if (hot != null) {
            // The hot chunk's counts are turned into per-second rates before they are compared
            // with the thresholds.
            double updates = hot.count()[ClientCat.HEAT_BLOCK_UPDATES] / secs;
            double rebuilds = hot.count()[ClientCat.HEAT_REBUILD] / secs;
            double light = hot.count()[ClientCat.HEAT_LIGHT_UPDATES] / secs;
            // A chunk qualifies at 10 block updates/s or 8 rebuilds/s; for example, 600 rebuilds
            // over 60 s is 10/s and qualifies even with few updates.
            if (updates >= 10 || rebuilds >= 8) {
                // The top block name may be empty, in which case the title and plain text fall
                // back to generic wording.
                String block = hot.top()[ClientCat.HEAT_BLOCK_UPDATES];
                List<String> ev = new ArrayList<>();
                ev.add(Fmt.num(updates) + " block updates/s" + (block.isEmpty() ? "" : " (mostly " + block + ")")
                    + ", " + Fmt.num(rebuilds) + " chunk rebuilds/s, " + Fmt.num(light) + " light updates/s in this chunk.");
                ev.add("Whole world: " + Fmt.num(rebuildsPerSec) + " rebuilds/s costing "
                    + Fmt.ms(buildMsPerSec) + "/s of worker time; main-thread tasks " + Fmt.ms(tasksMs) + "/frame.");
                if (!in.spikes.isEmpty()) ev.add(spikeWithRebuilds + " of " + in.spikes.size()
                    + " spikes happened while chunks were rebuilding.");
                // Linked means at least three spikes, with at least half of them seeing rebuilds
                // or block updates; 30 or more rebuilds/s alone also makes the finding critical.
                boolean linked = in.spikes.size() >= 3 && spikeWithRebuilds >= in.spikes.size() * 0.5;
                // Impact is per-frame task time, plus 3 when linked, plus 0.05 per rebuild/s: 1.2
                // ms, linked, with 20 rebuilds/s gives 1.2 + 3 + 1 = 5.2.
                out.add(new Finding(linked || rebuilds >= 30 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
                    "Chunks", "Blocks keep changing" + (block.isEmpty() ? "" : " (" + block + ")") + " — constant chunk rebuilds",
                    ev, Tips.churn(block),
                    Finding.Location.ofChunk(hot.dim(), hot.x(), hot.z(), in.playerY),
                    tasksMs + (linked ? 3 : 0) + rebuilds * 0.05,
                    new Finding.Plain("Something keeps changing " + (block.isEmpty() ? "blocks" : Tips.plural(Tips.nice(block))) + " nearby",
                        "Blocks here change about " + Math.round(Math.max(updates, rebuilds)) + " times a second, so your game has to redraw that area over and over.",
                        Tips.churn(block))));
                // Returning here stops the general rebuild finding below from repeating a
                // chunk-specific one.
                return;
            }
        }

        // Reached when no chunk qualified. It needs over 60 rebuilds/s world-wide and more than 1
        // ms of main-thread tasks per frame, and its impact is that task time.
        if (rebuildsPerSec > 60 && tasksMs > 1.0) {
            out.add(new Finding(Finding.Severity.WARNING, "Chunks", "Lots of chunk rebuilding",
                List.of(Fmt.num(rebuildsPerSec) + " chunk rebuilds/s, main-thread tasks " + Fmt.ms(tasksMs) + "/frame.",
                    "No single chunk dominates; this usually means you are loading new chunks (flying/moving fast) or changing render settings."),
                "Normal while exploring. If you are standing still, something is updating blocks across many chunks.", null, tasksMs,
                new Finding.Plain("Your game is busy loading terrain", "New chunks are being built as fast as they arrive.",
                    "This is normal while flying or exploring. If you're standing still, lower your render distance.")));
        }
    }

    /**
     * Reports the entity type whose rendering costs most, together with the chunk where it is
     * densest.
     */
    private static void entityRender(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double total = c.perFrameMs(ClientCat.ENTITY_RENDER);
        // Skips entity rendering when no per-type entries exist or the total is below 0.3 ms per
        // frame.
        if (c.entityRender().isEmpty() || total < 0.3) return;
        // The first entry is treated as the most expensive type; its time and count are both
        // averaged over frames.
        Entry top = c.entityRender().getFirst();
        double topMs = top.ns() / 1e6 / c.frames();
        double visible = top.count() / (double) c.frames();
        // The 0.01 ms floor keeps the share finite if the average frame time is zero.
        double share = total / Math.max(0.01, c.avgFrameMs());
        // Goes on only if the top type costs at least 0.4 ms per frame or all entity rendering
        // takes at least 15% of the frame; a 0.3 ms top type with a 3 ms total in a 16 ms frame
        // gives a 0.19 share and goes on.
        if (topMs < 0.4 && share < 0.15) return;

        // Looks up the chunk by the entity-render heat index and the top type's name; a null
        // result leaves out both the location and the density line.
        ChunkEntry chunk = Tips.topChunk(c.chunks(), ClientCat.HEAT_ENTITY_RENDER, top.name());
        List<String> ev = new ArrayList<>();
        ev.add("Entity rendering takes " + Fmt.ms(total) + " per frame (" + Fmt.pct(share) + " of the frame), "
            + Fmt.num(c.avgVisibleEntities()) + " entities visible.");
        // The per-entity cost divides by at least 1, so a type with a zero count does not divide
        // by zero.
        ev.add(top.name() + ": " + Fmt.num(visible) + " visible, " + Fmt.ms(topMs) + "/frame ("
            + Fmt.ns(top.ns() / Math.max(1.0, top.count())) + " each).");
        // Adds at most two more types, entries 1 and 2, after the top one.
        for (int i = 1; i < Math.min(3, c.entityRender().size()); i++) {
            Entry e = c.entityRender().get(i);
            ev.add(e.name() + ": " + Fmt.num(e.count() / (double) c.frames()) + " visible, "
                + Fmt.ms(e.ns() / 1e6 / c.frames()) + "/frame.");
        }
        if (chunk != null) ev.add("Densest chunk: " + Fmt.num(chunk.count()[ClientCat.HEAT_ENTITY_RENDER] / (double) c.frames())
            + " per frame around " + chunk.blockX() + ", " + chunk.blockZ() + ".");
        // Critical when the top type takes 3 ms per frame or entity rendering takes at least 35%
        // of the frame; the impact is the top type's ms per frame.
        out.add(new Finding(topMs >= 3.0 || share >= 0.35 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
            "Entities", "Rendering " + top.name() + " is expensive", ev, Tips.entityRender(top.name()),
            chunk == null ? null : Finding.Location.ofChunk(chunk.dim(), chunk.x(), chunk.z(), in.playerY),
            topMs,
            new Finding.Plain("Too many " + Tips.plural(Tips.nice(top.name())) + " in view",
                "Drawing about " + Math.round(visible) + " " + Tips.plural(Tips.nice(top.name()))
                    + " uses " + Fmt.pct(topMs / Math.max(0.01, c.avgFrameMs())) + " of every frame.",
                Tips.entityRender(top.name()))));
    }

    /**
     * Same thresholds and severity rules as entityRender, applied to block entities and their
     * chunk column.
     */
    private static void blockEntityRender(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double total = c.perFrameMs(ClientCat.BLOCK_ENTITY_RENDER);
        if (c.blockEntityRender().isEmpty() || total < 0.3) return;
        Entry top = c.blockEntityRender().getFirst();
        double topMs = top.ns() / 1e6 / c.frames();
        double visible = top.count() / (double) c.frames();
        double share = total / Math.max(0.01, c.avgFrameMs());
        if (topMs < 0.4 && share < 0.15) return;

        // Uses the block-entity render heat index, so the location is where this type's render
        // cost is concentrated.
        ChunkEntry chunk = Tips.topChunk(c.chunks(), ClientCat.HEAT_BE_RENDER, top.name());
        List<String> ev = new ArrayList<>();
        ev.add("Block entity rendering takes " + Fmt.ms(total) + " per frame (" + Fmt.pct(share) + " of the frame), "
            + Fmt.num(c.avgVisibleBlockEntities()) + " visible.");
        // Unlike entity rendering, no per-instance cost is shown for the top type.
        ev.add(top.name() + ": " + Fmt.num(visible) + " visible, " + Fmt.ms(topMs) + "/frame.");
        for (int i = 1; i < Math.min(3, c.blockEntityRender().size()); i++) {
            Entry e = c.blockEntityRender().get(i);
            ev.add(e.name() + ": " + Fmt.num(e.count() / (double) c.frames()) + " visible, "
                + Fmt.ms(e.ns() / 1e6 / c.frames()) + "/frame.");
        }
        // The chunk line gives only block coordinates, with no density figure.
        if (chunk != null) ev.add("Most of them are around " + chunk.blockX() + ", " + chunk.blockZ() + ".");
        out.add(new Finding(topMs >= 3.0 || share >= 0.35 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
            "Block entities", "Rendering " + top.name() + " blocks is expensive", ev, Tips.blockEntityRender(top.name()),
            chunk == null ? null : Finding.Location.ofChunk(chunk.dim(), chunk.x(), chunk.z(), in.playerY),
            topMs,
            new Finding.Plain("Too many " + Tips.plural(Tips.nice(top.name())) + " in view",
                "Drawing about " + Math.round(visible) + " " + Tips.plural(Tips.nice(top.name()))
                    + " uses " + Fmt.pct(topMs / Math.max(0.01, c.avgFrameMs())) + " of every frame.",
                Tips.blockEntityRender(top.name()))));
    }

    /**
     * Runs two independent checks, entity ticking and then block entity ticking, and each can add
     * its own finding.
     */
    private static void clientTicking(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double entMs = c.perFrameMs(ClientCat.ENTITY_TICK);
        // Each check needs a non-empty per-type list and at least 0.8 ms per frame; 3 ms or more
        // makes it critical, and the impact equals that per-frame time.
        if (!c.entityTick().isEmpty() && entMs >= 0.8) {
            // The evidence shows the top type's count divided by the window seconds as ticks per
            // second.
            Entry top = c.entityTick().getFirst();
            ChunkEntry chunk = Tips.topChunk(c.chunks(), ClientCat.HEAT_ENTITY_TICK, top.name());
            // The fix and plain texts reuse the entity-render tip for the same name.
            out.add(new Finding(entMs >= 3 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
                "Entities", "Client-side entity ticking: " + top.name(),
                List.of("Ticking entities on your client takes " + Fmt.ms(entMs) + " per frame.",
                    top.name() + ": " + Fmt.ms(top.ns() / 1e6 / c.frames()) + "/frame over "
                        + Fmt.num(top.count() / c.seconds()) + " ticks/s."),
                Tips.entityRender(top.name()),
                chunk == null ? null : Finding.Location.ofChunk(chunk.dim(), chunk.x(), chunk.z(), in.playerY),
                entMs,
                new Finding.Plain("Lots of busy " + Tips.plural(Tips.nice(top.name())) + " around you",
                    "Your game spends a lot of time updating " + Tips.plural(Tips.nice(top.name())) + " every tick.",
                    Tips.entityRender(top.name()))));
        }
        double beMs = c.perFrameMs(ClientCat.BLOCK_ENTITY_TICK);
        // Uses the same 0.8 ms and 3 ms thresholds, with a fixed fix text instead of a name-based
        // tip.
        if (!c.blockEntityTick().isEmpty() && beMs >= 0.8) {
            Entry top = c.blockEntityTick().getFirst();
            ChunkEntry chunk = Tips.topChunk(c.chunks(), ClientCat.HEAT_BE_TICK, top.name());
            out.add(new Finding(beMs >= 3 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
                "Block entities", "Client-side block entity ticking: " + top.name(),
                List.of("Ticking block entities on your client takes " + Fmt.ms(beMs) + " per frame.",
                    top.name() + ": " + Fmt.ms(top.ns() / 1e6 / c.frames()) + "/frame."),
                "Client-side animations/effects of this block. Reduce how many are loaded near you.",
                chunk == null ? null : Finding.Location.ofChunk(chunk.dim(), chunk.x(), chunk.z(), in.playerY),
                beMs,
                new Finding.Plain("Lots of animated " + Tips.plural(Tips.nice(top.name())) + " nearby",
                    "Your game spends a lot of time animating " + Tips.plural(Tips.nice(top.name())) + ".",
                    "Use fewer of them, or keep them further away from where you play.")));
        }
    }

    /**
     * Flags particles either by their per-frame cost or by how many are alive.
     */
    private static void particles(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double ms = c.perFrameMs(ClientCat.PARTICLES);
        // Fires at 1 ms per frame or at least 5000 particles alive, so 0.5 ms with 6000 particles
        // still gives a warning; critical needs 3 ms, and the impact is the per-frame time.
        if (ms < 1.0 && c.particleCount() < 5000) return;
        List<String> ev = new ArrayList<>();
        ev.add(Fmt.num(c.particleCount()) + " particles alive, " + Fmt.ms(ms) + " per frame to tick and collect them.");
        // Stays empty when there is no spawn data, and then the plain text names no source.
        String source = "";
        if (!c.particleSpawns().isEmpty()) {
            Entry top = c.particleSpawns().getFirst();
            ev.add("Most spawned: " + top.name() + " (" + Fmt.num(top.count() / c.seconds()) + "/s).");
            source = Tips.nice(top.name());
        }
        out.add(new Finding(ms >= 3 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
            "Particles", "Particle overload", ev,
            "Set Particles to Decreased/Minimal in Video Settings, or find the source (campfires, redstone dust, dripping blocks, farms).",
            null, ms, new Finding.Plain("Too many particles",
                "There are " + Fmt.num(c.particleCount()) + " particles flying around"
                    + (source.isEmpty() ? "" : ", mostly " + source) + ".",
                "Set Particles to \"Decreased\" in Video Settings, or remove what's making them.")));
    }

    /**
     * Reports time spent applying server packets and picks a fix from the name of the most
     * expensive packet.
     */
    private static void packets(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double ms = c.perFrameMs(Phase.PACKETS);
        int spikeCount = 0;
        // Counts spikes whose dominant phase was packet handling.
        for (SpikeRecord s : in.spikes) if (s.dominantPhase() == Phase.PACKETS) spikeCount++;
        // Linked needs at least three spikes with 40% of them packet-dominated; for example, 2 of
        // 5 qualifies.
        boolean linked = in.spikes.size() >= 3 && spikeCount >= in.spikes.size() * 0.4;
        // Without a link, anything under 0.8 ms per frame is ignored.
        if (ms < 0.8 && !linked) return;

        List<String> ev = new ArrayList<>();
        ev.add("Applying packets from the server takes " + Fmt.ms(ms) + " per frame.");
        if (linked) ev.add(spikeCount + " of " + in.spikes.size() + " spikes were mostly packet handling.");
        // These generic texts stay when no packet entry exists or the name matches no keyword.
        String fix = "The server is sending a lot of updates.";
        String plainFix = "Find what's changing so much near you (see the other suspects).";
        if (!c.packets().isEmpty()) {
            Entry top = c.packets().getFirst();
            ev.add("Most expensive: " + top.name() + " — "
                + Fmt.num(top.count() / c.seconds()) + "/s, " + Fmt.ms(top.ns() / 1e6 / c.frames()) + "/frame.");
            String n = top.name();
            // Keywords are tested in order with case-sensitive contains, so a name containing both
            // chunk and block gets the chunk text.
            if (n.contains("chunk")) {
                fix = "Chunk data arriving (loading terrain). Normal while moving; lower render distance if it hurts while standing still.";
                plainFix = "You're receiving lots of terrain. That's normal while moving; lower render distance if it happens while standing still.";
            } else if (n.contains("entity") || n.contains("move") || n.contains("teleport")) {
                fix = "Many moving entities near you (mob farm, item streams, minecarts). The fix is fewer entities on the server side.";
                plainFix = "Lots of moving mobs or items near you (farms, minecarts). Fewer of them fixes this.";
            } else if (n.contains("block") || n.contains("section")) {
                fix = "Blocks changing constantly (see the chunk rebuild finding). Stop the machine or clock responsible.";
                plainFix = "A machine or clock keeps changing blocks. Turn it off or slow it down.";
            } else if (n.contains("particle")) {
                fix = "The server is sending particles in bulk (plugins/commands/farms).";
                plainFix = "The server is spamming particles (a plugin, command block or farm).";
            }
        }
        // Critical when linked or at 3 ms per frame; the impact adds 2 for a link, so 1.5 ms
        // linked gives 3.5.
        out.add(new Finding(linked || ms >= 3 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
            "Network", "Heavy packet processing", ev, fix, null, ms + (linked ? 2 : 0),
            new Finding.Plain("The server is sending a flood of updates",
                "Your game spends a lot of time processing what the server sends.", plainFix)));
    }

    /**
     * Detects frames spent waiting to present, reported as a VSync wait when VSync is on and as
     * GPU-bound otherwise.
     */
    private static void gpu(Input in, List<Finding> out) {
        ClientWindow c = in.client;
        double present = c.perFrameMs(Phase.PRESENT);
        double avg = c.avgFrameMs();
        // Guards the division by the average frame time below.
        if (avg <= 0) return;
        double share = present / avg;
        // Needs at least 45% of the frame and at least 2 ms spent presenting; 8 ms of a 16 ms
        // frame is 50% and passes.
        if (share < 0.45 || present < 2.0) return;
        // With VSync on the wait is reported as info with an impact of only 0.05, so it sorts
        // after other info findings that have larger impact.
        if (in.vsync) {
            out.add(new Finding(Finding.Severity.INFO, "GPU", "Frames are waiting on VSync",
                List.of(Fmt.pct(share) + " of each frame (" + Fmt.ms(present)
                    + ") is spent waiting to present. VSync is on, so this is expected."),
                "Nothing to fix; turn VSync off if you want to see the real frame cost.", null, 0.05,
                new Finding.Plain("VSync is limiting your FPS",
                    "Your FPS is capped to your monitor's refresh rate. That's normal.",
                    "Nothing to fix. Turn VSync off only if you want uncapped FPS.")));
            return;
        }
        // Warning only above a 70% share, otherwise info. The evidence sums tick, extract and
        // render per-frame times as the CPU side, and the impact is half the present time.
        out.add(new Finding(share > 0.7 ? Finding.Severity.WARNING : Finding.Severity.INFO,
            "GPU", "GPU-bound: the graphics card is the limit here",
            List.of(Fmt.pct(share) + " of each frame (" + Fmt.ms(present) + ") is spent waiting for the GPU.",
                "CPU work (tick + extract + render) is "
                    + Fmt.ms(c.perFrameMs(Phase.TICK) + c.perFrameMs(Phase.EXTRACT) + c.perFrameMs(Phase.RENDER))
                    + " per frame."),
            "Lower render distance, shaders, clouds, or resolution. Big transparent areas (water, glass, leaves) and shader packs are the usual GPU costs.",
            null, present * 0.5,
            new Finding.Plain("Your graphics card is working at its limit",
                "Most of each frame is spent waiting for the graphics card, not the game.",
                "Lower render distance, turn off shaders or fancy clouds, or lower the resolution.")));
    }

    /**
     * Summarises server tick time, then adds per-category findings when the report is detailed.
     */
    private static void server(Input in, List<Finding> out) {
        ServerReport s = in.server;
        double mspt = s.avgMspt();
        double max = s.maxMspt();
        int spikeTicks = s.spikes().size();
        // Under 25 ms average with no spike ticks the server counts as healthy; the OK finding is
        // added only for a detailed report, but the method returns in both cases.
        if (mspt < 25.0 && spikeTicks == 0) {
            if (s.detailed()) out.add(new Finding(Finding.Severity.OK, "Server", "Server is healthy",
                List.of("Average " + Fmt.ms(mspt) + " per tick (limit 50 ms), max " + Fmt.ms(max)
                    + ", " + Fmt.f1(s.tps()) + " TPS."),
                "Server tick time is not your problem.", null, 0,
                new Finding.Plain("The server is running fine",
                    "It uses " + Math.round(mspt) + " ms of its 50 ms per tick.",
                    "Nothing to do on the server side.")));
            return;
        }

        List<String> ev = new ArrayList<>();
        ev.add("Average " + Fmt.ms(mspt) + " per tick, p95 " + Fmt.ms(s.percentileMspt(0.95))
            + ", max " + Fmt.ms(max) + " (limit 50 ms), " + Fmt.f1(s.tps()) + " TPS.");
        StringBuilder split = new StringBuilder("Per tick: ");
        // Only categories with at least 0.1 ms per tick are listed, each followed by a comma and a
        // space.
        for (ServerCat cat : ServerCat.VALUES) {
            double v = s.perTickMs(cat);
            if (v >= 0.1) split.append(cat.label).append(' ').append(Fmt.ms(v)).append(", ");
        }
        // "Per tick: " is 10 characters, so a longer builder means at least one category was
        // appended; the substring drops the trailing comma and space.
        if (split.length() > 10) ev.add(split.substring(0, split.length() - 2) + ".");
        if (spikeTicks > 0) {
            // The Optional from max is never empty here because spikeTicks is above zero.
            SpikeTick worst = s.spikes().stream().max(Comparator.comparingInt(SpikeTick::micros)).get();
            ev.add(spikeTicks + " spike ticks; worst " + Fmt.ms(worst.micros() / 1000.0) + " — "
                + worst.dominantCat().label + (worst.topName().isEmpty() ? "" : ", " + worst.topName())
                + (worst.topChunk().isEmpty() ? "" : " @ " + worst.topChunk()));
        }
        ev.add("Server lag shows up as rubber-banding and delayed blocks/mobs, not as low FPS (unless the server runs on the same PC).");
        // Critical above a 50 ms average, which means below 20 TPS, or when any single tick
        // exceeded 150 ms.
        Finding.Severity sev = mspt > 50 || max > 150 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING;
        // Point the server finding at the server's own hottest chunk.
        ChunkEntry hot = s.chunks().isEmpty() ? null : s.chunks().getFirst();
        // Impact is average mspt / 5, plus 2 when a tick exceeded 100 ms: a 40 ms average with a
        // 120 ms max gives 8 + 2 = 10.
        out.add(new Finding(sev, "Server", "Server tick lag" + (mspt > 50 ? " (below 20 TPS)" : ""),
            ev, s.detailed() ? "See the server findings below and the Server tab for what uses the tick time."
                             : "Open the Lag Check so the server collects detailed data.",
            hot == null ? null : Finding.Location.ofChunk(hot.dim(), hot.x(), hot.z(), in.playerY),
            mspt / 5.0 + (max > 100 ? 2 : 0),
            new Finding.Plain(mspt > 50 ? "The server can't keep up" : "The server is struggling at times",
                "It needs " + Math.round(mspt) + " ms per tick but only has 50 ms, so mobs, farms and blocks lag behind (rubber-banding).",
                "Look at the server suspects below — they show what's using the time.")));

        // Without detailed data only the summary finding above is produced.
        if (!s.detailed()) return;
        // Each category is checked on its own, with its own heat index and title.
        serverCategory(in, out, ServerCat.ENTITIES, s.entities(), ServerCat.HEAT_ENTITY, "Server entity ticking");
        serverCategory(in, out, ServerCat.BLOCK_ENTITIES, s.blockEntities(), ServerCat.HEAT_BLOCK_ENTITY, "Server block entities");
        serverCategory(in, out, ServerCat.RANDOM_TICKS, s.randomTicks(), ServerCat.HEAT_RANDOM, "Random ticks");
        serverCategory(in, out, ServerCat.SCHEDULED_TICKS, s.scheduledTicks(), ServerCat.HEAT_SCHEDULED, "Scheduled block ticks");
        serverCategory(in, out, ServerCat.NEIGHBOR_UPDATES, s.neighborUpdates(), ServerCat.HEAT_NEIGHBOR, "Redstone / neighbor updates");
        // Chunk system time is reported from 5 ms per tick and is critical from 15 ms, with an
        // impact of chunkSys / 5.
        double chunkSys = s.perTickMs(ServerCat.CHUNK_SYSTEM);
        if (chunkSys >= 5.0) out.add(new Finding(chunkSys >= 15 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING,
            "Server", "Chunk loading/generation on the server",
            List.of("Chunk management takes " + Fmt.ms(chunkSys) + " per tick, "
                + Fmt.num(s.loadedChunks()) + " chunks loaded."),
            "Players exploring new terrain, chunk loaders, or a high view/simulation distance. Pre-generate the world or lower simulation-distance.",
            null, chunkSys / 5.0,
            new Finding.Plain("The server is busy loading terrain",
                "Generating and loading chunks takes a big part of every tick.",
                "Pre-generate the world, or lower simulation-distance in server.properties.")));
    }

    /** One server category, with the hottest thing in it and the chunk where it costs most. */
    private static void serverCategory(Input in, List<Finding> out, ServerCat cat, List<Entry> entries,
                                       int heatCat, String title) {
        // Needs at least one entry and at least 3 ms per tick in this category.
        ServerReport s = in.server;
        double ms = s.perTickMs(cat);
        if (entries.isEmpty() || ms < 3.0) return;
        Entry top = entries.getFirst();
        // Per-tick averages divide by the report's tick count, which analyze lets through only
        // when it is above zero.
        double topMs = top.ns() / 1e6 / s.ticks();
        // Searches the server report's chunks, not the client's, by this heat index and the top
        // name.
        ChunkEntry chunk = Tips.topChunk(s.chunks(), heatCat, top.name());

        List<String> ev = new ArrayList<>();
        // The share of the average tick uses a 0.01 ms floor to avoid dividing by zero.
        ev.add(title + " take " + Fmt.ms(ms) + " per tick (" + Fmt.pct(ms / Math.max(0.01, s.avgMspt())) + " of the tick).");
        ev.add(top.name() + ": " + Fmt.ms(topMs) + "/tick, " + Fmt.num(top.count() / (double) s.ticks()) + " per tick.");
        for (int i = 1; i < Math.min(3, entries.size()); i++) {
            Entry e = entries.get(i);
            ev.add(e.name() + ": " + Fmt.ms(e.ns() / 1e6 / s.ticks()) + "/tick.");
        }
        // The chunk's cost for this heat index becomes ms per tick; the chunk's top name is
        // appended only when non-empty.
        if (chunk != null) ev.add("Hottest chunk: " + chunk.blockX() + ", " + chunk.blockZ() + " ["
            + chunk.dim() + "] — " + Fmt.ms(chunk.ns()[heatCat] / 1e6 / s.ticks()) + "/tick"
            + (chunk.top()[heatCat].isEmpty() ? "" : " (" + chunk.top()[heatCat] + ")") + ".");

        // Any category without its own case gets an empty fix, and the plain text below then falls
        // back to the title with an empty body.
        String fix = switch (cat) {
            case ENTITIES -> Tips.serverEntity(top.name());
            case BLOCK_ENTITIES -> Tips.serverBlockEntity(top.name());
            case RANDOM_TICKS -> "Big crop, kelp, bamboo, sugar cane or leaf areas get random ticks every tick. A higher randomTickSpeed gamerule multiplies this.";
            case SCHEDULED_TICKS -> "Scheduled ticks come from redstone components, flowing fluids and falling blocks. Check the chunk for clocks or constant water flow.";
            case NEIGHBOR_UPDATES -> "Redstone (dust especially), observers and pistons causing chains of neighbor updates. Slow the clock or turn the machine off.";
            default -> "";
        };
        Finding.Plain plain = switch (cat) {
            case ENTITIES -> new Finding.Plain("Server: too many " + Tips.plural(Tips.nice(top.name())),
                "The server spends " + Fmt.pct(topMs / Math.max(0.01, s.avgMspt())) + " of each tick on " + Tips.plural(Tips.nice(top.name())) + ".", fix);
            case BLOCK_ENTITIES -> new Finding.Plain("Server: " + Tips.plural(Tips.nice(top.name())) + " are busy",
                "The server spends " + Fmt.pct(topMs / Math.max(0.01, s.avgMspt())) + " of each tick on " + Tips.plural(Tips.nice(top.name())) + ".", fix);
            case RANDOM_TICKS -> new Finding.Plain("Server: huge amounts of growing plants",
                "Crops, leaves or plants (mostly " + Tips.plural(Tips.nice(top.name())) + ") take a big part of each tick.", "Keep big farms smaller, or check the randomTickSpeed gamerule.");
            case SCHEDULED_TICKS -> new Finding.Plain("Server: redstone or water keeps updating",
                "Mostly " + Tips.plural(Tips.nice(top.name())) + " are scheduling updates every tick.", "Look for a redstone clock or water that never stops flowing.");
            case NEIGHBOR_UPDATES -> new Finding.Plain("Server: a busy redstone machine",
                "Redstone parts (mostly " + Tips.plural(Tips.nice(top.name())) + ") are triggering lots of block updates.", "Slow down or turn off the redstone machine or clock.");
            default -> new Finding.Plain(title, "", fix);
        };
        // Critical from 15 ms per tick; the impact is ms / 5, so 10 ms per tick gives a warning
        // with impact 2.0.
        Finding.Severity sev = ms >= 15 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING;
        out.add(new Finding(sev, "Server", title + ": " + top.name(), ev, fix,
            chunk == null ? null : Finding.Location.ofChunk(chunk.dim(), chunk.x(), chunk.z(), in.playerY),
            ms / 5.0, plain));
    }

    /**
     * Lower-cases only the first character, using the root locale so the result does not depend on
     * the default locale; an empty string is returned as it is.
     */
    private static String lowerFirst(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toLowerCase(Locale.ROOT) + s.substring(1);
    }
}
