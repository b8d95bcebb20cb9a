/*
 * Plays two scripted game sessions once, each in its own temporary directory, and lets the tests
 * read what they captured. Each "text" line in a script records the visible screen text, which
 * screen(n) returns in script order, starting at 0. The "gizmos" and "clipboard" lines record
 * world outlines and the clipboard, read back through after(...). The first session drives the Lag
 * Check screen opened with F9, and the second drives the Dashboard opened by command. Both scripts
 * share the world setup in BASE.
 */
package com.dorranex.lagdiag.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.GameRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lag Check screen, the Dashboard and the chunk highlight, used with keys, clicks and scrolls. */
class ScreensTest {
    /**
     * World setup shared by both runs: 40 zombies placed around 8 64 40 and 40 chests around -30
     * 64 20. The zombie spot is what "Show me", "Copy" and the chunk outline point at.
     */
    static final String BASE = """
            entity zombie 40 8 64 40 60
            block-entity chest 40 -30 64 20 20
            """;

    /**
     * Each run gets its own directory, so saved reports and other files from one session cannot
     * show up in the other.
     */
    @TempDir
    static Path lagCheckDir;
    @TempDir
    static Path dashboardDir;
    static GameRun lagCheck;
    static GameRun dashboard;

    /**
     * Runs both sessions once before any test. The tests only read the captured output, so their
     * order does not matter.
     */
    @BeforeAll
    static void play() {
        // Lag Check script: open with F9, follow the first suspect, scroll, start and stop a
        // check, save a report, visit the dashboard and come back, turn on the overlay, close with
        // F9, then move the player to the nether and capture outlines again.
        lagCheck = GameRun.run(lagCheckDir, BASE + """
                key F9
                run 4
                text
                click "Show me"
                run 0.3
                gizmos
                scroll 300 200 -10
                run 0.2
                text
                click "Run a 30-second lag check"
                run 1.2
                text
                click "Stop early"
                run 0.3
                text
                click "Save report"
                run 0.2
                text
                click "Detailed view"
                run 0.2
                text
                click "← Lag Check"
                run 0.2
                click "Overlay: off"
                run 0.2
                text
                key F9
                run 0.3
                text
                player 0.5 64 0.5 the_nether
                run 0.3
                gizmos
                """);
        // Dashboard script: expand a finding, copy its position, outline its chunk, clear and
        // rescan, flip the score sort, run and stop a 5-minute check, save, then visit the
        // remaining tabs.
        dashboard = GameRun.run(dashboardDir, BASE + """
                /lagdiag details
                run 4
                text
                click "Too many zombies in view"
                run 0.2
                text
                click "Copy"
                clipboard
                click "Show me"
                click "Chunks"
                run 0.2
                text
                click "Clear"
                click "Scan now"
                run 0.2
                text
                click "Score ▼"
                run 0.2
                text
                click "5m"
                click "● Run check"
                run 0.5
                text
                click "■ Stop check"
                click "Save report"
                run 0.3
                text
                click "Entities & blocks"
                run 0.2
                text
                click "Server"
                run 0.2
                text
                click "Frame & network"
                run 0.2
                text
                """);
    }

    @Test
    void lagCheckScreenGivesAVerdictSuspectsAndACheckAndClosesOnF9() {
        List<String> first = lagCheck.screen(0);
        assertEquals("Lag Check", first.getFirst());
        assertTrue(first.stream().anyMatch(t -> t.matches("Found \\d things slowing your game down")), first::toString);
        assertTrue(first.containsAll(List.of("TOP SUSPECTS", "Too many zombies in view", "Where: 41 m south", "Show me")), first::toString);
        // screen(1) was captured after scrolling the wheel by -10 at 300,200, so the title has
        // moved out of view.
        List<String> scrolled = lagCheck.screen(1);
        assertFalse(scrolled.contains("Lag Check"), "scrolled past the title");
        assertTrue(scrolled.contains("Shown in world") && scrolled.stream().anyMatch(t -> t.startsWith("Server: running fine (")), scrolled::toString);
        // screen(2) was captured 1.2 s into the 30-second check; 28.8 s remain, shown as "29s
        // left".
        assertTrue(lagCheck.screen(2).containsAll(List.of("Checking… 29s left", "Stop early")), lagCheck.screen(2)::toString);
        assertTrue(lagCheck.screen(3).containsAll(List.of("Run a 30-second lag check", "Show live data")), lagCheck.screen(3)::toString);
        // After saving, the screen names the report file and the folder it was written to.
        assertTrue(lagCheck.screen(4).stream().anyMatch(t -> t.matches("Saved report-.*\\.md to \\.minecraft/lag-diagnostics")), lagCheck.screen(4)::toString);
        assertTrue(lagCheck.screen(5).containsAll(List.of("Overview", "Chunks")), "Detailed view opens the dashboard");
        // screen(6) follows the click on "Overlay: off", so the button label has flipped to on.
        assertTrue(lagCheck.screen(6).contains("Overlay: on"), lagCheck.screen(6)::toString);
        // screen(7) follows the second F9. The screen is gone, and the first captured line is the
        // overlay's FPS readout.
        List<String> closed = lagCheck.screen(7);
        assertFalse(closed.contains("Lag Check"), closed::toString);
        assertTrue(closed.getFirst().endsWith(" FPS"), "the overlay turned on from the screen shows");
    }

    @Test
    void showMeOutlinesTheChunkWithABoxAndABeaconLineOnlyInItsDimension() {
        // The box spans the chunk that holds 8 64 40: x 0 to 16, z 32 to 48, y 40 to 88 (64 minus
        // and plus 24). The vertical line stands at block 8, 40 and runs from y -64 to 320.
        assertEquals(List.of("gizmo: box 0 40 32 to 16 88 48 color FFFF4D6D width 3 always on top",
                "gizmo: line 8.0 -64 40.0 to 8.0 320 40.0 color FFFF4D6D width 4 always on top"), lagCheck.after("gizmos", 0));
        // The second capture came after the player moved to the_nether, so nothing is drawn there
        // for an overworld chunk.
        assertEquals(List.of(), lagCheck.after("gizmos", 1));
    }

    @Test
    void dashboardShowsEachTabWithItsActions() {
        assertTrue(dashboard.screen(0).containsAll(List.of("Overview", "Freezes", "Entities & blocks", "Chunks", "Server",
                "Frame & network", "FPS", "FREEZES", "SERVER", "Findings", "Too many zombies in view")), dashboard.screen(0)::toString);
        List<String> expanded = dashboard.screen(1);
        assertTrue(expanded.stream().anyMatch(t -> t.startsWith("• zombie: 40 visible, ")), expanded::toString);
        assertTrue(expanded.stream().anyMatch(t -> t.startsWith("Fix: Reduce how many are in view")), expanded::toString);
        // "Copy" puts the finding's block position, 8 64 40, on the clipboard.
        assertEquals(List.of("clipboard: 8 64 40"), dashboard.after("clipboard"));
        List<String> chunks = dashboard.screen(2);
        assertTrue(chunks.contains("Outlined in the world: 41 m south · 8 64 40") && chunks.contains("Entities: zombie"), chunks::toString);
        List<String> scanned = dashboard.screen(3);
        // "Clear" was clicked before "Scan now", so the outline line is gone, and the scan counts
        // what is loaded.
        assertFalse(scanned.stream().anyMatch(t -> t.startsWith("Outlined in the world")), "Clear removes the highlight");
        assertTrue(scanned.containsAll(List.of("Counted 40 entities and 40 block entities", "zombie ×40", "chest ×36")), scanned::toString);
        List<String> sorted = dashboard.screen(4);
        assertTrue(sorted.contains("Score ▲"), sorted::toString);
        // One click on the score header flips the arrow to ▲ and puts the lower score first.
        assertTrue(sorted.indexOf("-8, 24") < sorted.indexOf("8, 40"), "lowest score first");
        assertTrue(dashboard.screen(5).contains("■ Stop check"), dashboard.screen(5)::toString);
        // screen(6) follows "■ Stop check" and "Save report", so the last result shows, and the
        // button can start a new check.
        assertTrue(dashboard.screen(6).contains("Last check") && dashboard.screen(6).contains("● Run check"), dashboard.screen(6)::toString);
        assertTrue(dashboard.screen(6).stream().anyMatch(t -> t.startsWith("Saved report-")), dashboard.screen(6)::toString);
        assertTrue(dashboard.screen(7).containsAll(List.of("Entities you can see", "zombie", "Ticking on your side", "Ticking on the server")),
                dashboard.screen(7)::toString);
        assertTrue(dashboard.screen(8).containsAll(List.of("AVERAGE TICK", "SLOWEST TICK", "Tick time")), dashboard.screen(8)::toString);
        assertTrue(dashboard.screen(9).containsAll(List.of("Where each frame goes", "FPS limiter", "idle", "Packets from the server")),
                dashboard.screen(9)::toString);
    }
}
