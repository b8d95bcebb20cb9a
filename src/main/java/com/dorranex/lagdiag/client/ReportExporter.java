/*
 * Turns one analysis result into two files in a lag-diagnostics folder under the game directory: a
 * markdown report for reading and a pretty-printed json dump of the same data. export creates the
 * folder and one timestamp, then calls markdown and json. markdown appends its sections to a
 * single StringBuilder in a fixed order: header, findings, frame breakdown, spikes, per-type
 * tables, chunk hotspots, optional server data and the last scan. Both outputs read Scanner.last,
 * a static field that Scanner.scan fills, so scan data appears only after a scan has run.
 */
package com.dorranex.lagdiag.client;

import com.dorranex.lagdiag.client.analysis.Analysis;
import com.dorranex.lagdiag.client.analysis.Finding;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

/** Writes the results to lag-diagnostics/ in the game folder as a markdown
 *  report and a json file. */
public final class ReportExporter {
    /**
     * Pretty printing and disabled HTML escaping keep the json readable; with escaping on,
     * characters such as < or = in type names would be written as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private ReportExporter() {}

    public static Path export(Analysis.Result r) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Path dir = mc.gameDirectory.toPath().resolve("lag-diagnostics");
        Files.createDirectories(dir);
        // One timestamp names both files so the .md and .json of a run pair up; two exports within
        // the same second resolve to the same names and replace the earlier files.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path md = dir.resolve("report-" + stamp + ".md");
        // The markdown is written first, so an IOException here means no json file is written for
        // this run.
        Files.writeString(md, markdown(r));
        Files.writeString(dir.resolve("report-" + stamp + ".json"), json(r));
        // Only the markdown path is returned, not the json one.
        return md;
    }

    private static String markdown(Analysis.Result r) {
        ClientWindow c = r.client();
        StringBuilder sb = new StringBuilder();
        sb.append("# Lag Diagnostics report\n\n");
        sb.append("- Date: ").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append('\n');
        sb.append("- Minecraft: ").append(SharedConstants.getCurrentVersion().name()).append('\n');
        sb.append("- Span: ").append(Fmt.num(c.seconds())).append(" s, ").append(c.frames()).append(" frames\n");
        sb.append("- FPS: ").append(Fmt.num(c.fps())).append(" avg, frame ")
                .append(Fmt.ms(c.avgFrameMs())).append(" avg, ")
                .append(Fmt.ms(c.percentileFrameMs(0.99))).append(" p99, ")
                .append(Fmt.ms(c.onePercentLowMs())).append(" 1% low\n");
        sb.append("- Lag spikes: ").append(r.spikes().size()).append('\n');
        // A null server part means no server data came back; the server section further down is
        // skipped on the same null check.
        sb.append("- Server data: ").append(r.server() == null
                ? "not available (server does not have the mod, or no permission)" : "yes").append("\n\n");

        sb.append("## Findings\n\n");
        // Findings are numbered from 1 in the order the analysis returned them; no sorting happens
        // here.
        int i = 1;
        for (Finding f : r.findings()) {
            sb.append("### ").append(i++).append(". [").append(f.severity().label).append("] ").append(f.title()).append("\n\n");
            for (String e : f.evidence()) sb.append("- ").append(e).append('\n');
            // Location is optional; the dimension goes inside the chunk parentheses only when
            // non-empty, giving "(chunk 3, -2)" or "(chunk 3, -2, dim)".
            if (f.location() != null) sb.append("- Location: ")
                    .append(f.location().coords()).append(" (chunk ").append(f.location().chunkX()).append(", ")
                    .append(f.location().chunkZ()).append(f.location().dim().isEmpty() ? "" : ", " + f.location().dim())
                    .append(")\n");
            sb.append("\n**Fix:** ").append(f.fix()).append("\n\n");
        }

        sb.append("## Frame breakdown (per frame)\n\n| Phase | Time | Share |\n|---|---:|---:|\n");
        // The 0.0001 ms floor keeps the share division finite when the average frame time is zero;
        // the limiter row always shows "-" instead of a share.
        double avg = Math.max(0.0001, c.avgFrameMs());
        for (Phase p : Phase.VALUES) {
            double ms = c.perFrameMs(p);
            sb.append("| ").append(p.label).append(" | ").append(Fmt.ms(ms)).append(" | ")
                    .append(p == Phase.LIMITER ? "-" : Fmt.pct(ms / avg)).append(" |\n");
        }
        sb.append("\n| Measured work | Time per frame |\n|---|---:|\n");
        for (ClientCat cat : ClientCat.VALUES) sb.append("| ").append(cat.label).append(" | ").append(Fmt.ms(c.perFrameMs(cat))).append(" |\n");
        // Rates divide the window totals by its length in seconds, e.g. 600 rebuilds over 20 s
        // gives 30/s; allocation bytes become MB/s, so 524,288,000 bytes over 10 s is 500 MB / 10
        // = 50.0 MB/s.
        sb.append("\nVisible entities: ").append(Fmt.num(c.avgVisibleEntities()))
                .append(", visible block entities: ").append(Fmt.num(c.avgVisibleBlockEntities()))
                .append(", particles: ").append(c.particleCount())
                .append(", chunk rebuilds: ").append(Fmt.num(c.rebuilds() / c.seconds())).append("/s")
                .append(", block updates: ").append(Fmt.num(c.blockUpdates() / c.seconds())).append("/s")
                .append(", GC pauses: ").append(c.gcCount()).append(" (").append(Fmt.ms(c.gcPauseMs())).append(")")
                .append(", allocation: ").append(Fmt.f1(c.allocBytes() / (1024.0 * 1024.0) / c.seconds())).append(" MB/s\n\n");

        if (!r.spikes().isEmpty()) {
            sb.append("## Worst spikes\n\n| Frame | Typical | Cause | GC | Position |\n|---:|---:|---|---:|---|\n");
            // Sorting a copy leaves the order of r.spikes() untouched for the json output, which
            // serializes the same list.
            List<SpikeRecord> spikes = new ArrayList<>(r.spikes());
            spikes.sort((a, b) -> Float.compare(b.frameMs(), a.frameMs()));
            // Only the 25 slowest frames are listed, largest first.
            for (int k = 0; k < Math.min(25, spikes.size()); k++) {
                SpikeRecord s = spikes.get(k);
                sb.append("| ").append(Fmt.ms(s.frameMs())).append(" | ").append(Fmt.ms(s.medianMs())).append(" | ")
                        .append(s.cause()).append(" | ")
                        .append(s.gcPauseMs() > 0 ? Fmt.ms(s.gcPauseMs()) : "-").append(" | ")
                        .append(s.playerX()).append(' ').append(s.playerY()).append(' ').append(s.playerZ()).append(" |\n");
            }
            sb.append('\n');
        }

        // Client tables divide totals by the frame count, so each row reads as an average per
        // frame.
        table(sb, "Entity rendering (client)", c.entityRender(), c.frames(), "visible/frame", "ms/frame");
        table(sb, "Block entity rendering (client)", c.blockEntityRender(), c.frames(), "visible/frame", "ms/frame");
        table(sb, "Entity ticking (client)", c.entityTick(), c.frames(), "ticks/frame", "ms/frame");
        table(sb, "Block entity ticking (client)", c.blockEntityTick(), c.frames(), "ticks/frame", "ms/frame");
        table(sb, "Packets", c.packets(), c.frames(), "per frame", "ms/frame");
        table(sb, "Particle spawns", c.particleSpawns(), c.frames(), "per frame", "-");
        table(sb, "Changed blocks (from server)", c.churnBlocks(), c.frames(), "per frame", "-");

        // Rows are taken in the order c.chunks() holds them, capped at 20; no sorting happens
        // here.
        if (!c.chunks().isEmpty()) {
            sb.append("## Client chunk hotspots\n\n| Chunk centre | Entity render | BE render | Rebuilds | Block updates | Light updates | Top |\n|---|---:|---:|---:|---:|---:|---|\n");
            for (int k = 0; k < Math.min(20, c.chunks().size()); k++) {
                var e = c.chunks().get(k);
                // Heat arrays are indexed by ClientCat HEAT_ constants; nanoseconds become ms per
                // frame, e.g. 50,000,000 ns over 100 frames is 0.5 ms/f, while counts become
                // per-second rates.
                sb.append("| ").append(e.blockX()).append(", ").append(e.blockZ()).append(" | ")
                        .append(Fmt.ms(e.ns()[ClientCat.HEAT_ENTITY_RENDER] / 1e6 / Math.max(1, c.frames()))).append("/f").append(" | ")
                        .append(Fmt.ms(e.ns()[ClientCat.HEAT_BE_RENDER] / 1e6 / Math.max(1, c.frames()))).append("/f").append(" | ")
                        .append(Fmt.num(e.count()[ClientCat.HEAT_REBUILD] / c.seconds())).append("/s").append(" | ")
                        .append(Fmt.num(e.count()[ClientCat.HEAT_BLOCK_UPDATES] / c.seconds())).append("/s").append(" | ")
                        .append(Fmt.num(e.count()[ClientCat.HEAT_LIGHT_UPDATES] / c.seconds())).append("/s").append(" | ")
                        .append(topOf(e)).append(" |\n");
            }
            sb.append('\n');
        }

        ServerReport s = r.server();
        if (s != null) {
            sb.append("## Server\n\n");
            sb.append("- MSPT: ").append(Fmt.ms(s.avgMspt())).append(" avg, ").append(Fmt.ms(s.percentileMspt(0.95)))
                    .append(" p95, ").append(Fmt.ms(s.maxMspt())).append(" max, TPS ").append(Fmt.f1(s.tps())).append('\n');
            sb.append("- Loaded: ").append(s.entityCount()).append(" entities, ").append(s.loadedChunks())
                    .append(" chunks, ").append(s.players()).append(" players\n\n");
            sb.append("| Category | Per tick |\n|---|---:|\n");
            for (ServerCat cat : ServerCat.VALUES)
                sb.append("| ").append(cat.label).append(" | ").append(Fmt.ms(s.perTickMs(cat))).append(" |\n");
            sb.append('\n');
            table(sb, "Server entities", s.entities(), s.ticks(), "per tick", "ms/tick");
            table(sb, "Server block entities", s.blockEntities(), s.ticks(), "per tick", "ms/tick");
            table(sb, "Random ticks", s.randomTicks(), s.ticks(), "per tick", "ms/tick");
            table(sb, "Scheduled ticks", s.scheduledTicks(), s.ticks(), "per tick", "ms/tick");
            table(sb, "Neighbor updates", s.neighborUpdates(), s.ticks(), "per tick", "ms/tick");

            if (!s.chunks().isEmpty()) {
                sb.append("### Server chunk hotspots\n\n| Chunk centre | Dimension | ms/tick | Biggest part |\n|---|---|---:|---|\n");
                for (int k = 0; k < Math.min(20, s.chunks().size()); k++) {
                    var e = s.chunks().get(k);
                    int best = 0;
                    // Picks the index with the largest time; on a tie the lower index wins because
                    // only a strictly greater value replaces it, and the same index selects both
                    // the label and the top name.
                    for (int q = 1; q < e.ns().length; q++) if (e.ns()[q] > e.ns()[best]) best = q;
                    sb.append("| ").append(e.blockX()).append(", ").append(e.blockZ()).append(" | ").append(e.dim())
                            .append(" | ").append(Fmt.ms(e.totalNs() / 1e6 / Math.max(1, s.ticks()))).append(" | ")
                            .append(ServerCat.HEAT_LABELS[best]).append(e.top()[best].isEmpty() ? "" : ": " + e.top()[best]).append(" |\n");
                }
                sb.append('\n');
            }
            if (!s.spikes().isEmpty()) {
                sb.append("### Server spike ticks\n\n| Tick | Mostly | Top | Where |\n|---:|---|---|---|\n");
                // Descending by duration, limited to 20; micros become ms by dividing by 1000.0,
                // so 75,300 becomes 75.3 ms.
                for (SpikeTick t : s.spikes().stream().sorted((a, b) -> b.micros() - a.micros()).limit(20).toList()) {
                    sb.append("| ").append(Fmt.ms(t.micros() / 1000.0)).append(" | ").append(t.dominantCat().label)
                            .append(" | ").append(t.topName()).append(" | ").append(t.topChunk()).append(" |\n");
                }
                sb.append('\n');
            }
        }

        // Scan data comes from whenever Scanner.scan last ran, not from the profiled window; with
        // no scan yet the section is left out.
        Scanner.Result scan = Scanner.last;
        if (scan != null) {
            sb.append("## Last scan (loaded on client)\n\n").append(scan.entities()).append(" entities, ")
                    .append(scan.blockEntities()).append(" block entities.\n\n");
            sb.append("| Chunk centre | Entities | Block entities | Most common |\n|---|---:|---:|---|\n");
            for (int k = 0; k < Math.min(20, scan.chunks().size()); k++) {
                var cc = scan.chunks().get(k);
                // Chunk coordinates become the block at the chunk centre, e.g. chunk x = -3 gives
                // -48 + 8 = -40; " / " separates the two top names only when both are non-empty.
                sb.append("| ").append((cc.x() << 4) + 8).append(", ").append((cc.z() << 4) + 8).append(" | ")
                        .append(cc.entities()).append(" | ").append(cc.blockEntities()).append(" | ")
                        .append(cc.topEntity()).append(cc.topBlockEntity().isEmpty() ? "" : (cc.topEntity().isEmpty() ? "" : " / ") + cc.topBlockEntity()).append(" |\n");
            }
        }
        return sb.toString();
    }

    /**
     * Writes nothing for an empty list; otherwise at most 15 rows, with counts and times divided
     * by div (floored at 1), and "-" where no time was recorded.
     */
    private static void table(StringBuilder sb, String title, List<Entry> entries, int div, String countLabel, String timeLabel) {
        if (entries.isEmpty()) return;
        sb.append("## ").append(title).append("\n\n| Type | ").append(countLabel).append(" | ").append(timeLabel).append(" | Max single |\n|---|---:|---:|---:|\n");
        for (int k = 0; k < Math.min(15, entries.size()); k++) {
            Entry e = entries.get(k);
            sb.append("| ").append(e.name()).append(" | ").append(Fmt.num((double) e.count() / Math.max(1, div)))
                    .append(" | ").append(e.ns() == 0 ? "-" : Fmt.ms(e.ns() / 1e6 / Math.max(1, div)))
                    .append(" | ").append(e.maxNs() == 0 ? "-" : Fmt.ns(e.maxNs())).append(" |\n");
        }
        sb.append('\n');
    }

    /**
     * Returns the first non-empty name in index order, or an empty string when every slot is
     * empty.
     */
    private static String topOf(ChunkEntry e) {
        for (int k = 0; k < e.top().length; k++) if (!e.top()[k].isEmpty()) return e.top()[k];
        return "";
    }

    /**
     * Keys keep insertion order through LinkedHashMap; Gson without serializeNulls leaves out the
     * server and scan keys when they are null.
     */
    private static String json(Analysis.Result r) {
        // Gson serializes the result records directly.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("spanMillis", r.spanMillis());
        root.put("findings", r.findings());
        root.put("client", r.client());
        root.put("spikes", r.spikes());
        root.put("server", r.server());
        root.put("scan", Scanner.last);
        return GSON.toJson(root);
    }
}
