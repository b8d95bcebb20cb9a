/*
 * Plays one scripted session on an integrated server that places several kinds of ticking load,
 * runs /serverlag and /lagdiag commands, and exports a report. The settings file is written with
 * an invalid allowNonOps value before the run. Tests then read the rewritten settings file, the
 * newest exported markdown report, chat captured after given script lines, and stderr. Two more
 * tests start separate dedicated-server runs with operator status off, to check refusal and the
 * allowNonOps setting.
 */
package com.dorranex.lagdiag.server;

import static com.dorranex.lagdiag.GameRun.joined;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's jobs (S1-S4), played in the stand-in game on an integrated server by an operator. */
class ServerJobsTest {
    @TempDir
    static Path dir;
    static GameRun game;

    @BeforeAll
    static void play() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // "sure" is not a boolean, and after the run the file holds allowNonOps=false.
        Files.writeString(dir.resolve("config/lagdiag-server.properties"), "allowNonOps=sure\n");
        // The two /serverlag commands with 0 and 121 fall outside the accepted 1 to 120 range. The
        // first /lagdiag hud subscribes and the second unsubscribes, which the two /lagdiag top
        // outputs show. The 120 ms slow tick lands inside the 2-second /serverlag window.
        game = GameRun.run(dir, """
                entity zombie 20 8 64 8 150
                block-entity hopper 16 -30 64 20 60
                random-tick wheat 40 60 64 60 25
                scheduled-tick repeater 4 0 70 0 100
                fluid-tick water 4 0 71 0 100
                neighbor-update redstone_wire 4 90 64 -40 150
                /serverlag 0
                /serverlag 121
                /lagdiag hud
                run 2
                /serverlag 2
                run 1.4
                slow-tick 120
                run 2
                /lagdiag top
                /lagdiag hud
                run 4
                /lagdiag top
                /lagdiag export
                """);
    }

    @Test
    void settingsAreReadAndWrittenBackWithTheirComment() {
        String file = game.file("config/lagdiag-server.properties");
        // The settings are written back with their explanatory header line.
        assertTrue(file.contains("#Lag Diagnostics server settings. allowNonOps: let non-operators see server profiling data."), file);
        assertTrue(file.contains("allowNonOps=false"), file);
    }

    @Test
    void ticksAreProfiledByCategoryTypeChunkAndSpike() {
        // Opens the newest .md file that /lagdiag export wrote into lag-diagnostics.
        String report = game.file("lag-diagnostics/" + game.newest("lag-diagnostics", ".md").getFileName());
        // Only the server section is searched, so client sections that mention the same names
        // cannot satisfy the checks.
        String server = report.substring(report.indexOf("## Server"));
        for (String part : List.of("| Entities | ", "| Block entities | ", "| Random ticks | ", "| Scheduled ticks | ",
                "| Neighbor updates (redstone) | ", "| zombie | ", "| hopper | ", "| wheat | ", "| repeater | ", "| water | ",
                "| redstone_wire | ", "### Server chunk hotspots", "| 8, 8 | overworld | ", "Entities: zombie",
                "### Server spike ticks", "| Chunk loading & tickets |")) {
            assertTrue(server.contains(part), part + " missing in\n" + server);
        }
    }

    @Test
    void serverlagReportsTheRequestedSecondsInChat() {
        // The start message is captured after "run 1.4" and the finished report after the second
        // "run 2", so both are joined before checking.
        List<String> chat = game.after("run 1.4");
        chat.addAll(game.after("run 2", 1));
        assertEquals("[Lag Diagnostics] Profiling the server for 2s...", chat.getFirst());
        // Two seconds at 20 ticks per second gives 40 ticks.
        assertEquals("===== Server lag report (40 ticks) =====", chat.get(1));
        assertTrue(chat.get(2).startsWith("MSPT ") && chat.get(2).contains("TPS "), chat.get(2));
        String text = joined(chat);
        for (String part : List.of("Per tick: Entities ", "Entities (tick time):", "  zombie  ", "Block entities:",
                "Random ticks:", "Scheduled ticks:", "Neighbor updates (redstone):", "Hottest chunks:",
                "  8 ~ 8 [overworld]  ", "spike tick(s):", "Chunk loading & tickets")) {
            assertTrue(text.contains(part), part + " missing in\n" + text);
        }
        // Both range errors come from the argument bounds, checked on the whole captured output.
        assertTrue(game.all().contains("Integer must be at least 1, found 0"));
        assertTrue(game.all().contains("Integer must be at most 120, found 121"));
    }

    @Test
    void subscribedClientGetsReportsUntilItUnsubscribes() {
        assertTrue(game.stderr().contains("Player started receiving lag diagnostics"), game.stderr());
        // The first /lagdiag top came while subscribed and includes server data; the second came
        // after the second hud toggle and does not.
        assertTrue(game.after("/lagdiag top", 0).getFirst().contains(", server "), game.after("/lagdiag top", 0)::toString);
        assertFalse(game.after("/lagdiag top", 1).getFirst().contains(", server "), game.after("/lagdiag top", 1)::toString);
    }

    @Test
    void nonOperatorOnADedicatedServerIsRefusedAndHasNoServerlag(@TempDir Path other) {
        // Dedicated server with operator status off: F9 opens the Lag Check, and /serverlag is
        // tried.
        GameRun run = GameRun.run(other, """
                server dedicated
                op off
                key F9
                run 2
                text
                /serverlag 2
                run 0.5
                """);
        assertTrue(run.screen(0).contains("Server: not checked — you need to be an operator"), run.screen(0)::toString);
        // A non-operator does not get the command at all, so it is reported as unknown.
        assertEquals(List.of("Unknown or incomplete command: serverlag 2"), run.after("run 0.5"));
    }

    @Test
    void allowNonOpsLetsNonOperatorsReceiveServerData(@TempDir Path other) throws IOException {
        Files.createDirectories(other.resolve("config"));
        // allowNonOps=true lets a non-operator on a dedicated server see the server status.
        Files.writeString(other.resolve("config/lagdiag-server.properties"), "allowNonOps=true\n");
        GameRun run = GameRun.run(other, """
                server dedicated
                op off
                key F9
                run 2
                text
                """);
        assertTrue(run.screen(0).stream().anyMatch(t -> t.startsWith("Server: running fine (")), run.screen(0)::toString);
    }
}
