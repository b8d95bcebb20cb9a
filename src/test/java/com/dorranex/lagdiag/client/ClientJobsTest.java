/*
 * Plays two scripted game sessions once for the whole class and checks their printed output and
 * saved files. The first session builds a busy base and then goes through HUD toggling, slow
 * frames, a GC, and every client command. The second puts a slow server in front of the client,
 * then leaves and rejoins with the server mod switched off. Tests pick out output by script line
 * and by how often that line has occurred. Changing the order of text, /lagdiag top or /lagdiag
 * stop in a script shifts the indexes the tests use.
 */
package com.dorranex.lagdiag.client;

import static com.dorranex.lagdiag.GameRun.joined;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.GameRun;
import com.dorranex.lagdiag.client.profile.ClientCat;
import com.dorranex.lagdiag.client.profile.Phase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs, played in the stand-in game: a base with entities, chests, particles and a redstone clock. */
class ClientJobsTest {
    @TempDir
    static Path dir;
    static GameRun game;
    @TempDir
    static Path networkDir;
    static GameRun network;

    @BeforeAll
    static void play() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // An out-of-range corner is written before the game starts so the HUD test can see it
        // corrected on load.
        Files.writeString(dir.resolve("config/lagdiag-client.properties"), "hudCorner=6\n");
        // The four text lines are read back as screen 0 to 3. Screen 0 comes before F8 shows the
        // HUD, screen 1 after it, screen 2 after the slow frames and the GC, and screen 3 during
        // the 5 s recording.
        game = GameRun.run(dir, """
                entity zombie 40 8 64 40 40
                entity cow 3 600 64 600 10
                block-entity chest 40 -30 64 20 20
                block-entity furnace 5 500 64 500 10
                particles flame 400 4 65 4 10
                neighbor-update redstone_wire 20 40 64 -40 80
                run 1
                text
                key F8
                run 4
                text
                slow-frame 300
                run 1
                slow-frame 300
                run 1
                gc
                run 1
                text
                /lagdiag top
                /lagdiag scan
                /lagdiag export
                /lagdiag record 2
                /lagdiag stop
                /lagdiag record 5
                run 0.5
                text
                /lagdiag stop
                /lagdiag reset
                /lagdiag top
                /lagdiag profile always
                /lagdiag corner 1
                /lagdiag hud
                """);
        // A server at over 30 ms a tick, then one without the mod.
        network = GameRun.run(networkDir, """
                random-tick wheat 100 60 64 60 330
                /lagdiag hud
                run 2.5
                text
                /lagdiag top
                leave
                mod off
                join
                /lagdiag
                run 1
                text
                /lagdiag top
                """);
    }

    /**
     * Takes the JSON whose file name sorts last in the report folder, which is where export and
     * the recordings write.
     */
    static JsonObject report() throws IOException {
        return JsonParser.parseString(Files.readString(game.newest("lag-diagnostics", ".json"))).getAsJsonObject();
    }

    @Test
    void hudStartsHiddenAndTheCornerIsCorrectedIntoRange() {
        // Nothing is on screen before F8, since the HUD starts hidden.
        assertEquals(List.of(), game.after("text", 0));
        // hudCorner=6 is read as 2, bottom-left.
        String fps = game.after("text", 1).getFirst();
        // Position and text together: x is 10 and y lies between 270 and 399, the lower part of
        // the screen for bottom-left.
        assertTrue(fps.matches("screen 10,(2[7-9][0-9]|3[0-9][0-9]): \\d+ FPS"), fps);
    }

    @Test
    void framesAreProfiledByPhaseAndByWhatWasDrawnTickedAndReceived() throws IOException {
        JsonObject client = report().getAsJsonObject("client");
        // Only a lower bound is checked, since frame counts vary with machine speed.
        assertTrue(client.get("frames").getAsInt() > 200, client.get("frames")::toString);
        JsonArray phases = client.getAsJsonArray("phaseNs");
        // Only these phases must be non-zero; TASKS, PRESENT and OTHER are not checked.
        for (Phase p : List.of(Phase.PACKETS, Phase.TICK, Phase.EXTRACT, Phase.RENDER, Phase.LIMITER)) {
            assertTrue(phases.get(p.ordinal()).getAsLong() > 0, p::toString);
        }
        for (ClientCat c : ClientCat.VALUES) assertTrue(client.getAsJsonArray("catNs").get(c.ordinal()).getAsLong() > 0, c::toString);
        String lists = client.toString();
        // Matching "list":[{"name":... on the serialized JSON checks that the named item comes
        // first in its list, not merely that it appears.
        for (String part : List.of("\"entityRender\":[{\"name\":\"zombie\"", "\"blockEntityTick\":[{\"name\":\"chest\"",
                "\"particleSpawns\":[{\"name\":\"flame\"", "\"churnBlocks\":[{\"name\":\"redstone_wire\"",
                "\"name\":\"section_blocks_update\"", "\"name\":\"light_update\"", "\"name\":\"custom_payload\"")) {
            assertTrue(lists.contains(part), part);
        }
        assertTrue(client.get("rebuilds").getAsInt() > 0);
        assertTrue(client.get("gcCount").getAsInt() >= 1);
        // The two slow-frame 300 steps must come back as spikes longer than 250 ms.
        assertTrue(report().getAsJsonArray("spikes").asList().stream()
                .anyMatch(s -> s.getAsJsonObject().get("frameMs").getAsFloat() > 250), "the slow frames are spikes");
    }

    @Test
    void hudShowsFreezesServerTickTopSuspectAndCheckingWhileRecording() {
        List<String> hud = game.screen(2);
        assertTrue(hud.getFirst().endsWith(" FPS"), hud::toString);
        assertTrue(hud.stream().anyMatch(t -> t.matches("\\d+ freezes/min")), hud::toString);
        // The top suspect is one of the findings, its title cut to the panel's width.
        String suspect = hud.get(hud.size() - 2).replace("…", "");
        assertTrue(game.after("/lagdiag top", 0).stream().anyMatch(f -> f.matches("\\d\\. " + java.util.regex.Pattern.quote(suspect) + ".*")),
                suspect);
        // screen 3 was taken during the 5 s recording.
        assertTrue(game.screen(3).stream().anyMatch(t -> t.endsWith("checking")), game.screen(3)::toString);
        // The network session's first screen, with the HUD on, shows the server's tick time to one
        // decimal.
        assertTrue(network.screen(0).stream().anyMatch(t -> t.matches("Server \\d+\\.\\d ms/tick")), network.screen(0)::toString);
    }

    @Test
    void clientCommandsAnswerInChat() {
        // The argument check rejects 2 with a minimum of 5, before the command itself runs.
        assertEquals(List.of("Integer must be at least 5, found 2"), game.after("/lagdiag record 2"));
        // The first stop comes before any recording has started.
        assertEquals(List.of("Not recording."), game.after("/lagdiag stop", 0));
        assertEquals(List.of("[Lag Diagnostics] Lag check running for 5s — play normally where it lags."), game.after("/lagdiag record 5"));
        assertTrue(game.after("/lagdiag stop", 1).getFirst().startsWith("[Lag Diagnostics] Lag check done. Top suspect: "));
        assertEquals(List.of("[Lag Diagnostics] Cleared collected data."), game.after("/lagdiag reset"));
        // After reset, top still answers with a summary header instead of failing.
        assertTrue(game.after("/lagdiag top", 1).getFirst().startsWith("[Lag Diagnostics] Last "), game.after("/lagdiag top", 1)::toString);
        assertEquals(List.of("[Lag Diagnostics] Detailed profiling stays on even with the HUD hidden."), game.after("/lagdiag profile always"));
        assertEquals(List.of("[Lag Diagnostics] Overlay off (F8 also toggles it)"), game.after("/lagdiag hud"));
        String settings = game.file("config/lagdiag-client.properties");
        // Both the profile and corner commands are saved to the config file.
        assertTrue(settings.contains("alwaysProfile=true") && settings.contains("hudCorner=1"), settings);
    }

    @Test
    void analysisNamesEachCauseWithWhereItIs() {
        List<String> top = game.after("/lagdiag top", 0);
        // The header gives the span, FPS, spike count and server tick time, and the findings are
        // numbered from the next line.
        assertTrue(top.getFirst().matches("\\[Lag Diagnostics] Last \\d+(\\.\\d)?s: [\\d.]+ FPS, \\d+ spikes, server [\\d.]+ ms/tick"), top.getFirst());
        assertTrue(top.get(1).startsWith("1. "), top::toString);
        String md = game.file("lag-diagnostics/" + game.newest("lag-diagnostics", ".md").getFileName());
        // The checks are limited to the text between the Findings and Frame breakdown headings. If
        // either heading is missing, indexOf returns -1 and substring throws.
        String findings = md.substring(md.indexOf("## Findings"), md.indexOf("## Frame breakdown"));
        for (String part : List.of("] Lag spikes: mostly ", "] Particle overload", "] Blocks keep changing (redstone_wire) — constant chunk rebuilds",
                "] Rendering zombie is expensive", "] Rendering chest blocks is expensive", "- Location: 8 64 40 (chunk 0, 2, overworld)")) {
            assertTrue(findings.contains(part), part + " missing in\n" + findings);
        }
    }

    @Test
    void exportWritesMarkdownAndJsonWithEverySection() throws IOException {
        assertTrue(game.after("/lagdiag export").getFirst().matches("\\[Lag Diagnostics] Saved report to .*/lag-diagnostics/report-.*\\.md"));
        String md = game.file("lag-diagnostics/" + game.newest("lag-diagnostics", ".md").getFileName());
        for (String part : List.of("# Lag Diagnostics report", "- Minecraft: 26.2", "## Findings", "**Fix:**",
                "## Frame breakdown (per frame)", "| FPS limiter | ", "## Worst spikes", "## Entity rendering (client)",
                "## Block entity ticking (client)", "## Particle spawns", "## Client chunk hotspots", "## Server",
                "| Random ticks | ", "## Last scan (loaded on client)", "| -24, 24 | 0 | 36 | chest ×36 |")) {
            assertTrue(md.contains(part), part + " missing in\n" + md);
        }
        // Gson's JsonObject keeps insertion order, so this checks that the top-level keys are
        // present and also in the order they were written.
        assertEquals(List.of("spanMillis", "findings", "client", "spikes", "server", "scan"), List.copyOf(report().keySet()));
    }

    @Test
    void scanCountsEveryEntityButOnlyBlockEntitiesWithinRenderDistance() {
        List<String> scan = game.after("/lagdiag scan");
        // 43 is the 40 zombies plus the 3 cows placed near 600, 600, so far-off entities count.
        // The 40 block entities are the chests, and the 5 furnaces placed near 500, 500 are left
        // out.
        assertEquals("[Lag Diagnostics] 43 entities and 40 block entities loaded near you.", scan.getFirst());
        assertTrue(scan.contains("  41 m south — 40 entities, 0 block entities (zombie ×40)"), scan::toString);
        assertTrue(scan.contains("  34 m south-west — 0 entities, 36 block entities (chest ×36)"), scan::toString);
    }

    @Test
    void serverDataIsStoredWhileNeededClearedOnLeaveAndMissingWithoutTheMod() {
        // With the mod on the server, the summary has a server part. After rejoining with the mod
        // off, the second top has none, so the old server data was not kept.
        assertTrue(network.after("/lagdiag top", 0).getFirst().contains(", server "), network.after("/lagdiag top", 0)::toString);
        assertFalse(network.after("/lagdiag top", 1).getFirst().contains(", server "), network.after("/lagdiag top", 1)::toString);
        assertTrue(network.screen(1).contains("Server: not checked — Lag Diagnostics isn't installed on this server"), network.screen(1)::toString);
    }

    @Test
    void chunkBuildsAreTimedThroughSodiumWhenItIsInstalled(@TempDir Path other) throws IOException {
        // A separate session with sodium on; more than 20 rebuilds with a non-zero time shows that
        // chunk builds are timed through it.
        GameRun run = GameRun.run(other, """
                sodium on
                neighbor-update redstone_wire 20 40 64 -40 80
                key F8
                run 2.5
                /lagdiag export
                """);
        JsonObject client = JsonParser.parseString(Files.readString(run.newest("lag-diagnostics", ".json"))).getAsJsonObject().getAsJsonObject("client");
        assertTrue(client.get("rebuilds").getAsInt() > 20, client.get("rebuilds")::toString);
        assertTrue(client.get("rebuildNs").getAsLong() > 0);
    }
}
