/*
 * Builds a scrollable screen that explains lag in plain words: each frame it picks one analysis
 * result (the running check, the stored last check, or the last minute of play), takes up to three
 * suspects from it, and stacks a title bar, verdict card, suspect cards, server line, timer or
 * start button, links and a toast from top to bottom. Each section method takes a y and returns
 * the y below what it drew, so the sections never overlap. The total height becomes contentHeight,
 * which mouseScrolled uses to clamp scroll on later events. Opening the screen sets
 * LagDiagState.dashboardOpen and removing it clears the flag.
 */
package com.dorranex.lagdiag.client.ui;

import com.dorranex.lagdiag.client.ClientConfig;
import com.dorranex.lagdiag.client.LagDiagClient;
import com.dorranex.lagdiag.client.LagDiagState;
import com.dorranex.lagdiag.client.ReportExporter;
import com.dorranex.lagdiag.client.analysis.Analysis;
import com.dorranex.lagdiag.client.analysis.Finding;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.report.ServerReport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Plain-language answers to "is anything wrong, and what" — the verdict,
 * the top suspects with a fix and a way to see them, a timer while a check
 * runs, and one button to run a check.
 *
 * <p>The whole screen scrolls.
 */
public class LagCheckScreen extends Screen {

    /**
     * Length handed to LagDiagState.startRecording when the check button is pressed.
     */
    private static final int CHECK_SECONDS = 30;
    /**
     * Caps the cards only; the verdict headline counts every critical or warning finding, so it
     * can report more than three.
     */
    private static final int MAX_SUSPECTS = 3;

    private Ui ui;
    /**
     * Pixel offset subtracted from every section's y; mouseScrolled keeps it between 0 and the
     * current maximum.
     */
    private int scroll;
    /**
     * Measured at the end of each render, so scrolling is clamped against the layout of the most
     * recent frame.
     */
    private int contentHeight;
    private String toast = "";
    /**
     * Wall-clock millis until which the toast is drawn; it starts at 0, so no toast shows until
     * toast() is called.
     */
    private long toastUntil;

    public LagCheckScreen() {
        super(Component.literal("Lag Check"));
    }

    @Override
    protected void init() {
        LagDiagState.dashboardOpen = true;
        LagDiagState.tick();
        // init can run more than once on the same screen, so the existing Ui is kept rather than
        // replaced.
        if (ui == null) ui = new Ui(font);
    }

    @Override
    public void removed() {
        LagDiagState.dashboardOpen = false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen, so a check started here keeps
        // measuring real play.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, Theme.BACKDROP);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // ui is null until init has run; until then clicks go straight to Screen.
        if (ui != null && ui.click(event.x(), event.y(), event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Largest scroll that still shows the content end plus a 24 px margin, e.g. contentHeight
        // 500 on a 300 px screen allows 224; short content gives 0, so it cannot scroll.
        int max = Math.max(0, contentHeight - height + 24);
        // Each wheel step moves 24 px; with scroll 100 and scrollY -1 the result is 124, then
        // clamped to 0..max.
        scroll = (int) Math.max(0, Math.min(max, scroll - scrollY * 24));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The dashboard key closes this screen and is consumed here rather than passed on to
        // Screen.
        if (LagDiagClient.dashboardKey.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /** What the screen currently explains: live data, the last recording, or — when nobody has checked yet — a quiet look back over the last minute. */
    private Analysis.Result result() {
        if (LagDiagState.recording()) {
            // The window covers the check so far, never less than 5 s, so 2 s into a check the
            // analysis still spans 5000 ms.
            return Analysis.recent(Math.max(5_000,
                    System.currentTimeMillis() - LagDiagState.recordingStart));
        }
        // The stored result is shown only while showRecording is set; the "Show live data" link
        // clears that flag.
        if (LagDiagState.showRecording && LagDiagState.lastRecording != null) {
            return LagDiagState.lastRecording;
        }
        return Analysis.recent(60_000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ui.begin(g, mouseX, mouseY);
        Analysis.Result res = result();
        List<Finding> suspects = suspects(res);
        Finding symptom = null;
        // The loop keeps overwriting, so symptom ends up as the last symptom finding, not the
        // first.
        for (Finding f : res.findings()) if (f.isSymptom()) symptom = f;

        // --- 1. Centered when there is room, full-bleed when there is not ---
        int colW = Math.min(380, width - 32);
        // With width 300 the column is 268 wide at x 16; from width 412 up it stays 380 and is
        // centered.
        int x = (width - colW) / 2;
        int y = 24 - scroll;
        // Kept so contentHeight can be taken as a difference that does not depend on scroll.
        int startY = y;

        ui.textScaled("Lag Check", x, y, 1.5f, Theme.TEXT);
        int rx = x + colW;
        // link's return value is used as the drawn width; rx moves left past "Close" plus a 12 px
        // gap so the overlay toggle sits to its left.
        rx -= ui.link("Close", rx - ui.width("Close"), y + 3, this::onClose) + 12;
        String overlay = ClientConfig.hudVisible ? "Overlay: on" : "Overlay: off";
        ui.link(overlay, rx - ui.width(overlay), y + 3,
                () -> ClientConfig.hudVisible = !ClientConfig.hudVisible);
        y += 16;
        ui.text(sourceLine(res), x, y, Theme.TEXT_FAINT);
        y += 24;

        // --- 2. Verdict ------------------------------------------------------
        y = verdict(res, suspects, symptom, x, y, colW) + 16;

        // --- 3. Top suspects (cards) -----------------------------------------
        if (!suspects.isEmpty()) {
            ui.text("TOP SUSPECTS", x, y, Theme.TEXT_FAINT);
            y += 12;
            for (int i = 0; i < suspects.size(); i++) {
                y = suspectCard(i + 1, suspects.get(i), x, y, colW) + 8;
            }
            y += 8;
        }

        // --- 4. Server line ---------------------------------------------------
        y = serverLine(res, x, y, colW) + 16;

        // --- 5. Timer (or the button to get one going) -----------------------
        if (LagDiagState.recording()) {
            long total = LagDiagState.recordingUntil - LagDiagState.recordingStart;
            long left = Math.max(0, LagDiagState.recordingUntil - System.currentTimeMillis());
            // Fraction of the check already elapsed; total is clamped to at least 1 to avoid
            // division by zero, e.g. 12 000 ms left of 30 000 gives 0.6 and a bar 60% across.
            float done = 1f - (float) left / Math.max(1, total);
            ui.rect(x, y, colW, 22, Theme.CARD);
            ui.rect(x, y, (int) (colW * done), 22, Theme.withAlpha(Theme.ACCENT, 112));
            // Truncated seconds plus one, so 2400 ms left reads "3s" and the count never shows 0
            // while a check runs.
            ui.textCenter("Checking… " + (left / 1000 + 1) + "s left",
                    x + colW / 2, y + 7, Theme.TEXT);
            y += 30;
            ui.link("Stop early", x, y, LagDiagState::stopRecording);
            y += 16;
        } else {
            ui.primaryButton("Run a 30-second lag check", x, y, colW, 22, true,
                    () -> LagDiagState.startRecording(CHECK_SECONDS));
            y += 30;
            ui.wrapped("Stand where it lags, press the button and keep playing normally. "
                    + "Results show up here.", x, y, colW, Theme.TEXT_FAINT);
            // Must measure the same text drawn above, or the next section would overlap or leave a
            // gap.
            y += ui.wrappedHeight("Stand where it lags, press the button and keep playing "
                    + "normally. Results show up here.", colW) + 8;
        }

        // --- 6. Secondary actions --------------------------------------------
        y += 8;
        int lx = x;
        lx += ui.link("Detailed view  →", lx, y,
                () -> minecraft.gui.setScreen(new DashboardScreen())) + 16;
        lx += ui.link("Save report", lx, y, () -> {
            try {
                // Exports the result chosen for this render, captured by the lambda.
                Path p = ReportExporter.export(res);
                toast("Saved " + p.getFileName() + " to .minecraft/lag-diagnostics");
            } catch (Exception e) {
                toast("Couldn't save the report: " + e.getMessage());
            }
        }) + 16;
        // Offered only when the stored check is on screen and no new check is running.
        if (LagDiagState.showRecording && LagDiagState.lastRecording != null
                && !LagDiagState.recording()) {
            ui.link("Show live data", lx, y, () -> LagDiagState.showRecording = false);
        }
        y += 24;
        contentHeight = y - startY;

        // --- 7. Toast ----------------------------------------------------------
        if (System.currentTimeMillis() < toastUntil) {
            // The toast is placed from the screen size, not from y, so it stays put while the
            // content scrolls.
            int tw = ui.width(toast) + 16;
            int tx = (width - tw) / 2;
            ui.rect(tx, height - 28, tw, 18, Theme.PANEL);
            ui.rect(tx, height - 28, 2, 18, Theme.GOOD);
            ui.text(toast, tx + 8, height - 23, Theme.TEXT);
        }
    }

    private void toast(String text) {
        toast = text;
        // Each call replaces any toast still showing and restarts the 3.5 s display time.
        toastUntil = System.currentTimeMillis() + 3500;
    }

    // ---------------------------------------------------------------------
    // Sections
    // ---------------------------------------------------------------------

    /** Actionable findings worth naming — never status lines, never quiet ones. */
    private static List<Finding> suspects(Analysis.Result res) {
        List<Finding> out = new ArrayList<>();
        for (Finding f : res.findings()) {
            // Order from res.findings() is kept; symptoms and OK or INFO findings are skipped, and
            // the loop stops at the third match.
            if (f.isSymptom() || f.severity() == Finding.Severity.OK
                    || f.severity() == Finding.Severity.INFO) continue;
            out.add(f);
            if (out.size() == MAX_SUSPECTS) break;
        }
        return out;
    }

    private String sourceLine(Analysis.Result res) {
        if (LagDiagState.recording()) return "Lag check in progress — keep playing where it lags";
        if (LagDiagState.showRecording && LagDiagState.lastRecording != null) {
            // Age of the shown result, e.g. 75 s renders as "1 min ago" and 40 s as "40s ago".
            long ago = (System.currentTimeMillis() - res.computedAt()) / 1000;
            return "Results from your lag check "
                    + (ago < 60 ? ago + "s" : ago / 60 + " min") + " ago";
        }
        return "Based on the last minute of play";
    }

    /** The verdict paragraph. Returns the y after the card. */
    private int verdict(Analysis.Result res, List<Finding> suspects, Finding symptom,
                        int x, int y, int w) {
        String headline;
        String detail;
        int color;
        // Fewer than 60 frames or no detailed data gives a waiting message instead of a judgement.
        if (res.client().frames() < 60 || !res.client().detailed()) {
            headline = "Looking at your game…";
            detail = "Give it a few seconds, or run a lag check where it lags.";
            color = Theme.TEXT_DIM;
        } else if (suspects.isEmpty()) {
            if (symptom != null) {
                headline = "Mostly smooth, with a few short freezes";
                detail = "Nothing stands out as the cause yet. Run a lag check "
                        + "right where the freezes happen.";
                color = Theme.WARN;
            } else {
                headline = "Your game is running smoothly";
                detail = "Nothing is slowing it down right now.";
                color = Theme.GOOD;
            }
        } else {
            int total = 0;
            // Counts over all findings, not just the capped suspects list, so the headline can
            // name more than are shown.
            for (Finding f : res.findings()) {
                if (!f.isSymptom() && (f.severity() == Finding.Severity.CRITICAL
                        || f.severity() == Finding.Severity.WARNING)) total++;
            }
            headline = total == 1 ? "Found 1 thing slowing your game down"
                    : "Found " + total + " things slowing your game down";
            detail = "";
            // The stripe and headline color follow the first suspect, red only when it is
            // critical.
            color = suspects.getFirst().severity() == Finding.Severity.CRITICAL
                    ? Theme.BAD : Theme.WARN;
        }

        // The measured facts, always beneath the story.
        double fps = res.client().fps();
        // Builds e.g. "About 59 FPS, no freezes." from 58.6 FPS and no spikes; a symptom's title
        // replaces the freeze note, and zero frames leave it empty.
        String perf = res.client().frames() == 0 ? ""
                : "About " + Math.round(fps) + " FPS"
                + (symptom != null ? ". " + symptom.plain().title() + "."
                : res.spikes().isEmpty() ? ", no freezes." : ".");
        if (!detail.isEmpty()) perf = perf.isEmpty() ? detail : perf + " " + detail;

        int textW = w - 16 - 3;
        // Card height is computed before drawing so the background can be filled first: headline
        // area, wrapped text, bottom padding.
        int h = 30 + ui.wrappedHeight(perf, textW) + 12;
        ui.rect(x, y, w, h, Theme.CARD);
        ui.rect(x, y, 3, h, color);
        ui.textScaled(headline, x + 12 + 3, y + 12, 1.25f, color);
        ui.wrapped(perf, x + 12 + 3, y + 12 + 14 + 4, textW, Theme.TEXT_DIM);
        return y + h;
    }

    /** One suspect card: number badge, title, severity meter, why, try this, where + show me. */
    private int suspectCard(int number, Finding f, int x, int y, int w) {
        var p = f.plain();
        // Text starts 30 px in (12 padding plus an 18 px badge gutter), and the same amount is
        // taken off the width.
        int inner = w - 24 - 18; // text width after the badge gutter
        int tx = x + 12 + 18;
        String tryThis = "Try this: " + p.tryThis();
        // Must match the increments used while drawing below; the location row reserves 16 px only
        // when a location exists.
        int h = 12 + 14                                   // title row
                + ui.wrappedHeight(p.why(), inner) + 4
                + ui.wrappedHeight(tryThis, inner) + 12
                + (f.location() != null ? 16 : 0);
        ui.rect(x, y, w, h, Theme.CARD);

        // Number badge.
        int bx = x + 12, by = y + 11;
        ui.rect(bx, by, 12, 11, Theme.withAlpha(f.severity().color, 64));
        ui.textCenter(Integer.toString(number), bx + 6, by + 1, f.severity().color);

        // Title + severity meter.
        int meterW = 15 + ui.width(f.severity().plainLabel);
        // The title is clipped short of the meter width plus an 8 px gap so the two never overlap.
        ui.textClip(p.title(), tx, y + 12, inner - meterW - 8, Theme.TEXT);
        ui.impactMeter(f.severity().level, f.severity().plainLabel,
                x + w - 12 - meterW, y + 12, f.severity().color);
        int yy = y + 12 + 10 + 4;

        // wrapped returns the height it used, which advances yy past the paragraph.
        yy += ui.wrapped(p.why(), tx, yy, inner, Theme.TEXT_DIM) + 4;
        yy += ui.wrapped(tryThis, tx, yy, inner, Theme.ACCENT_2);

        if (f.location() != null) {
            Finding.Location loc = f.location();
            String where = "Where: " + HudOverlay.direction(minecraft, loc);
            ui.text(where, tx, yy + 4, Theme.TEXT);
            // Button that outlines the location in the world.
            boolean lit = loc.equals(LagDiagState.highlight);
            String label = lit ? "Shown in world" : "Show me";
            int bw = ui.width(label) + 12;
            ui.button(label, x + w - 12 - bw, yy, 14, lit, () -> {
                LagDiagState.setHighlight(loc);
                // The direction is computed when clicked, from the player's position at that
                // moment.
                toast("Outlined in red in the world — close this screen and look "
                        + HudOverlay.direction(minecraft, loc));
            });
        }
        return y + h;
    }

    /** Server health as one plain sentence. */
    private int serverLine(Analysis.Result res, int x, int y, int w) {
        ServerReport s = res.server();
        String text;
        int color;
        // A report with no ticks is treated as absent and falls through to the connection state
        // messages.
        if (s != null && s.ticks() > 0) {
            double mspt = s.avgMspt();
            // Same 30 and 50 ms thresholds as Theme.msptColor, e.g. 42 ms reads "busy (42 ms of
            // its 50 ms per tick)".
            text = mspt < 30 ? "Server: running fine (" + Math.round(mspt) + " ms of its 50 ms per tick)"
                    : mspt < 50 ? "Server: busy (" + Math.round(mspt) + " ms of its 50 ms per tick)"
                    : "Server: overloaded (" + Math.round(mspt) + " ms per tick — it only has 50)";
            color = Theme.msptColor(mspt);
        } else {
            // The switch has no default, so adding a state constant requires a new case here.
            text = switch (ServerData.state) {
                case UNAVAILABLE -> "Server: not checked — Lag Diagnostics isn't installed on this server";
                case DENIED -> "Server: not checked — you need to be an operator";
                case PENDING, RECEIVING -> "Server: checking…";
            };
            color = Theme.TEXT_FAINT;
        }
        ui.rect(x, y + 3, 4, 4, color);
        ui.textClip(text, x + 8 + 2, y, w - 8, Theme.TEXT_DIM);
        // The line is a fixed 10 px tall; the text is clipped rather than wrapped.
        return y + 10;
    }
}
