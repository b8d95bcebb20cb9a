package com.dorranex.lagdiag.client.ui;

import com.dorranex.lagdiag.client.ClientConfig;
import com.dorranex.lagdiag.client.LagDiagState;
import com.dorranex.lagdiag.client.analysis.Analysis;
import com.dorranex.lagdiag.client.analysis.Finding;
import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.core.Fmt;
import com.dorranex.lagdiag.report.ServerReport;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The corner readout shown during normal play: FPS, a frame-time sparkline,
 * the server tick time when it runs high, and the top suspect with where to
 * find it. Display only — it never reacts to the mouse.
 */
public final class HudOverlay implements HudElement {

    /**
     * Panel width in GUI pixels. Every row below clips or right-aligns its text against it.
     */
    private static final int W = 156;
    private static final int PAD = 6;
    private static final long SPAN = 30_000L;

    private Ui ui;

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden while either diagnostics screen is open.
        if (!ClientConfig.hudVisible
                || mc.gui.screen() instanceof DashboardScreen
                || mc.gui.screen() instanceof LagCheckScreen) {
            return;
        }
        // Created on first draw because the font is only needed once rendering starts.
        if (ui == null) ui = new Ui(mc.font);
        ui.begin(g, -1, -1); // never hover — the HUD is display only

        ClientWindow w = ClientProfiler.lastWindow;
        Finding suspect = topSuspect(Analysis.recent(SPAN));
        ServerReport server = ServerData.fresh() ? ServerData.latest() : null;
        boolean showServer = server != null && server.avgMspt() >= 30;

        // Must match the yy steps below. The base 40 covers the padding, the FPS row (14) and the
        // sparkline (18). A suspect adds two 10-px text rows plus a gap (22), and the server row
        // adds 11.
        int h = 40 + (suspect != null ? 22 : 0) + (showServer ? 11 : 0);
        int sw = g.guiWidth(), sh = g.guiHeight();
        // hudCorner 1 and 3 are the right-hand corners, and 2 and 3 are the bottom ones. This
        // keeps the panel 4 px in from the screen edges.
        int x = ClientConfig.hudCorner == 1 || ClientConfig.hudCorner == 3 ? sw - W - 4 : 4;
        int y = ClientConfig.hudCorner >= 2 ? sh - h - 4 : 4;

        ui.rect(x, y, W, h, Theme.HUD_BG);
        int cx = x + PAD, cw = W - PAD * 2;
        int yy = y + PAD;

        // Line 1: big FPS, the frame time beside it, and the freeze count.
        int fps = mc.getFps();
        float frameMs = (float) w.avgFrameMs();
        // With no frames the average means nothing, so the FPS stays a neutral color instead of
        // being graded.
        int color = w.frames() == 0 ? Theme.TEXT : Theme.frameColor(frameMs);
        String fpsText = fps + " FPS";
        ui.text(fpsText, cx, yy, color);
        ui.text(Fmt.ms(frameMs), cx + ui.width(fpsText) + 6, yy, Theme.TEXT_FAINT);
        if (LagDiagState.recording()) {
            // Toggles every 500 ms, so the dot is on for half of each second.
            boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
            ui.textRight((blink ? "● " : "  ") + "checking", x + W - PAD, yy, Theme.SPIKE);
        } else {
            int spikes = ClientProfiler.spikesInLast(60_000);
            if (spikes > 0) {
                ui.textRight(spikes + (spikes == 1 ? " freeze" : " freezes") + "/min", x + W - PAD, yy,
                        spikes > 5 ? Theme.BAD : Theme.WARN);
            }
        }
        yy += 14;

        // Line 2: the frame-time sparkline.
        Widgets.sparkline(ui, ClientProfiler.frames, cx, yy, cw, 14);
        yy += 18;

        // Line 3 (optional): the server tick time, once it reaches 30 ms.
        if (showServer) {
            ui.text("Server " + Fmt.ms(server.avgMspt()) + "/tick", cx,
                    yy, Theme.msptColor(server.avgMspt()));
            yy += 11;
        }

        // Top suspect with a one-line direction.
        if (suspect != null) {
            ui.rect(cx, yy + 1, 2, 18, suspect.severity().color);
            String title = suspect.plain().title();
            ui.textClip(title, cx + 6, yy, cw - 6, Theme.TEXT);
            String where = suspect.location() != null
                    ? direction(mc, suspect.location())
                    : "Press F9 for details";
            ui.textClip(where, cx + 6, yy + 10, cw - 6, Theme.TEXT_DIM);
        }
    }

    /** The most impactful actionable finding, or null when there is none. */
    static Finding topSuspect(Analysis.Result r) {
        for (Finding f : r.findings()) {
            // Only causes count here. Symptoms and OK/INFO findings are skipped, and the first
            // match in findings order wins.
            if (!f.isSymptom() && (f.severity() == Finding.Severity.CRITICAL
                    || f.severity() == Finding.Severity.WARNING)) {
                return f;
            }
        }
        return null;
    }

    /**
     * "42 m north-east" — distance and compass direction from the player,
     * or the plain coordinates when there is no player.
     */
    public static String direction(Minecraft mc, Finding.Location loc) {
        if (mc.player == null) return loc.coords();
        double dx = (loc.x() + 0.5) - mc.player.getX();
        double dz = (loc.z() + 0.5) - mc.player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Under 12 blocks away, a compass direction would be more noise than help.
        if (dist < 12) return "Right where you are";
        String[] dirs = {"north", "north-east", "east", "south-east",
                "south", "south-west", "west", "north-west"};
        // North is -Z in Minecraft, so -dz is used. For example, dx = 10 and dz = -10 gives 45°,
        // which is north-east.
        double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north, clockwise
        // Rounds to the nearest 45° sector, and floorMod wraps negative angles. For example, -90°
        // gives -2, which wraps to 6 (west).
        int idx = Math.floorMod((int) Math.round(angle / 45), 8);
        return Math.round(dist) + " m " + dirs[idx];
    }
}
