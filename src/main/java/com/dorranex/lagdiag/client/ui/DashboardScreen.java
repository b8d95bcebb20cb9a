/*
 * Draws a full-screen diagnostics dashboard with a header of time-span and action buttons, a
 * sidebar of tabs, and a scrollable content column filled by one of six tab methods. On each
 * frame, extractRenderState picks an Analysis.Result (a fresh window for the chosen span, or the
 * last recorded check), draws the header and sidebar, then calls the tab method for the current
 * tab. That method lays its content out top to bottom and returns the y just below it, which sets
 * contentHeight. contentHeight bounds scrolling in mouseScrolled and sizes the scrollbar. The
 * handlers passed to ui.onClick, ui.link and ui.button while drawing are the screen's actions, and
 * ui.click dispatches to them. Tab, span, recording mode, scroll offsets and expanded findings are
 * static and carry across instances, while the selected freeze and the toast belong to one
 * instance.
 */
package com.dorranex.lagdiag.client.ui;

import com.dorranex.lagdiag.client.LagDiagClient;
import com.dorranex.lagdiag.client.LagDiagState;
import com.dorranex.lagdiag.client.ReportExporter;
import com.dorranex.lagdiag.client.Scanner;
import com.dorranex.lagdiag.client.analysis.Analysis;
import com.dorranex.lagdiag.client.analysis.Finding;
import com.dorranex.lagdiag.client.profile.ClientCat;
import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.Phase;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.client.profile.SpikeRecord;
import com.dorranex.lagdiag.core.Fmt;
import com.dorranex.lagdiag.core.Names;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;
import com.dorranex.lagdiag.report.ServerCat;
import com.dorranex.lagdiag.report.ServerReport;
import com.dorranex.lagdiag.report.SpikeTick;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The post-check dashboard: one screen with every sort of evidence, switchable tabs,
 * time-range control, and the highlight/export/copy actions wired in.
 */
public class DashboardScreen extends Screen {
    /**
     * Sidebar order follows declaration order, because sidebar iterates values(). The label is the
     * only text shown for each tab.
     */
    private enum Tab {
        OVERVIEW("Overview"),
        SPIKES("Freezes"),
        THINGS("Entities & blocks"),
        CHUNKS("Chunks"),
        SERVER("Server"),
        PERFORMANCE("Frame & network");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Time windows in milliseconds, paired by index with SPAN_LABELS: 30000 is "30s" and 300000 is
     * "5m". header loops over SPANS.length and indexes SPAN_LABELS with it, so both arrays must
     * stay the same length.
     */
    private static final long[] SPANS = {30_000, 60_000, 300_000};
    private static final String[] SPAN_LABELS = {"30s", "1m", "5m"};

    /**
     * Layout sizes in screen units: top bar height, sidebar width and general margin. ROWS is the
     * row limit passed to every Table.draw.
     */
    private static final int HEADER_H = 32;
    private static final int SIDEBAR_W = 112;
    private static final int PAD = 16;
    private static final int ROWS = 10;

    /**
     * Shared by all dashboard instances. The default span of 60000 matches the "1m" button, and
     * useRecording switches result() to the last recorded check.
     */
    private static Tab tab = Tab.OVERVIEW;
    private static long span = 60_000;
    private static boolean useRecording;

    /** Scroll offsets survive a close/reopen within a session. */
    private static final Map<Tab, Integer> scroll = new EnumMap<>(Tab.class);

    /** Which findings are expanded to show their evidence. Persists with the scroll. */
    private static final Set<String> expanded = new HashSet<>();

    /**
     * The first constructor argument is the column the rows start sorted by. For example, the
     * chunk table uses 3, its score column.
     */
    private static final Table entityRenderTable = new Table(2,
            col("Entity", 5, false), col("In view", 2, true), col("ms / frame", 2, true));
    private static final Table beRenderTable = new Table(2,
            col("Block entity", 5, false), col("In view", 2, true), col("ms / frame", 2, true));
    private static final Table clientTickTable = new Table(1,
            col("Ticking on your side", 5, false), col("ms / frame", 2, true));
    private static final Table serverThingsTable = new Table(1,
            col("Ticking on the server", 5, false), col("ms / tick", 2, true), col("per tick", 2, true));
    private static final Table serverBlockTable = new Table(1,
            col("Block", 5, false), col("ms / tick", 2, true), col("What", 3, false));
    /**
     * The slow-tick table starts sorted by column 0, whose numeric key is the tick's raw
     * microseconds rather than the formatted text.
     */
    private static final Table spikeTickTable = new Table(0,
            col("Tick", 2, true), col("Mostly", 4, false), col("Top", 5, false));
    private static final Table clientChunkTable = new Table(3,
            col("Chunk", 3, false), col("Distance", 3, false), col("Main cause", 6, false), col("Score", 2, true));
    private static final Table serverChunkTable = new Table(2,
            col("Chunk", 3, false), col("Dimension", 3, false), col("ms / tick", 2, true), col("Main cause", 6, false));
    private static final Table scanChunkTable = new Table(2,
            col("Chunk", 3, false), col("Distance", 3, false), col("Things", 2, true), col("Most common", 6, false));
    private static final Table phaseTable = new Table(1,
            col("Part of the frame", 5, false), col("ms / frame", 2, true), col("Share", 2, true));
    private static final Table packetTable = new Table(1,
            col("Packet", 6, false), col("ms / frame", 2, true), col("per sec", 2, true));
    private static final Table churnTable = new Table(1,
            col("Block the server keeps changing", 6, false), col("per sec", 2, true));

    /**
     * Created once in init and kept across re-inits such as a resize. contentHeight is the
     * previous frame's value, which is what mouseScrolled clamps against.
     */
    private Ui ui;
    private int contentHeight;
    /**
     * Index into the freeze list shown on the Freezes tab; -1 means nothing is chosen yet, and
     * spikes() replaces any out-of-range value with the newest entry.
     */
    private int selectedSpike = -1;
    /**
     * The toast is drawn while the current time is below toastUntil, which toast() sets 3500 ms
     * ahead.
     */
    private String toast = "";
    private long toastUntil;

    public DashboardScreen() {
        super(Component.literal("Lag Diagnostics"));
    }

    /**
     * Shortens the table declarations above: the title, a relative width weight, and whether the
     * column is right-aligned.
     */
    private static Table.Column col(String title, int weight, boolean right) {
        return new Table.Column(title, weight, right);
    }

    @Override
    protected void init() {
        // The flag is cleared again in removed(). tick() runs once on each init so the state is
        // refreshed as soon as the screen opens.
        LagDiagState.dashboardOpen = true;
        LagDiagState.tick();
        if (ui == null) ui = new Ui(font);
    }

    @Override
    public void removed() {
        // Pairs with init: dashboardOpen stays true only while this screen is shown.
        LagDiagState.dashboardOpen = false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening the dashboard does not pause a single-player game.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with one backdrop colour before the content is drawn.
        g.fill(0, 0, this.width, this.height, Theme.BACKDROP);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Ui gets the click first and only unhandled clicks reach Screen. The null check covers
        // input arriving before init has created ui.
        if (ui != null && ui.click(event.x(), event.y(), event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls only when the pointer is over the content area. For example, with contentHeight
        // 900 and height 400 the maximum is 900 − (400 − 32 − 16) = 548. Each wheel step moves 28
        // units, and a positive scrollY lowers the offset, so from 10 one step up gives −18,
        // clamped to 0.
        if (mouseX >= SIDEBAR_W && mouseY >= HEADER_H) {
            int max = Math.max(0, contentHeight - (height - HEADER_H - PAD));
            scroll.put(tab, (int) Math.max(0, Math.min(max,
                    scroll.getOrDefault(tab, 0) - scrollY * 28)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens the dashboard also closes it.
        if (LagDiagClient.dashboardKey.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    // ----------------------------------------------------------------- data

    private Analysis.Result result() {
        // Uses the stored check only when that mode is chosen and a recording exists; otherwise it
        // analyses the last span milliseconds afresh. It is called every frame and again by Save
        // report, so the export uses the same choice as the view.
        if (useRecording && LagDiagState.lastRecording != null) return LagDiagState.lastRecording;
        return Analysis.recent(span);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // ui.begin must come first so this frame's drawing and click areas start from the current
        // mouse position.
        ui.begin(g, mouseX, mouseY);
        Analysis.Result res = result();

        header();
        sidebar();

        int cx = SIDEBAR_W + PAD;
        // The content column starts right of the sidebar and is capped at 620 wide, so wide
        // screens leave empty space on the right.
        int cw = Math.min(width - SIDEBAR_W - PAD * 2, 620);
        int top = HEADER_H + 1;
        int sc = scroll.getOrDefault(tab, 0);

        // Clipping keeps scrolled content from painting over the header and sidebar, which are
        // drawn before the clip. y0 moves the content up by the scroll offset.
        ui.clip(SIDEBAR_W, top, width, height);
        int y0 = top + PAD - sc;
        int y = switch (tab) {
            case OVERVIEW -> overview(res, cx, y0, cw);
            case SPIKES -> spikes(res, cx, y0, cw);
            case THINGS -> things(res, cx, y0, cw);
            case CHUNKS -> chunks(res, cx, y0, cw);
            case SERVER -> server(res, cx, y0, cw);
            case PERFORMANCE -> performance(res, cx, y0, cw);
        };
        ui.unclip();

        // Measured from the returned bottom plus one PAD. If the content shrank, for example after
        // a span change, the stored offset is pulled back to the new maximum.
        contentHeight = y - y0 + PAD;
        int max = Math.max(0, contentHeight - (height - top - PAD));
        if (sc > max) scroll.put(tab, max);

        // The scrollbar thumb is proportional. With height 400 (top 33, trackH 363) and
        // contentHeight 900, thumbH = 363·363/901 = 146. The offset range 549 then maps onto 217
        // units of travel, so at the bottom the thumb ends at 398, the track's end. The long cast
        // keeps the product from overflowing.
        if (max > 0) {
            int trackH = height - top - 4;
            int thumbH = Math.max(20, trackH * trackH / (contentHeight + 1));
            int thumbY = top + 2 + (int) ((long) (trackH - thumbH) * Math.min(sc, max) / max);
            ui.rect(width - 3, thumbY, 2, thumbH, 0x60FFFFFF);
        }

        // The toast is centred over the content area, not the whole screen, with a green edge bar
        // on its left.
        if (System.currentTimeMillis() < toastUntil) {
            int tw = ui.width(toast) + 16;
            int tx = SIDEBAR_W + (width - SIDEBAR_W - tw) / 2;
            ui.rect(tx, height - 28, tw, 18, Theme.PANEL);
            ui.rect(tx, height - 28, 2, 18, Theme.GOOD);
            ui.text(toast, tx + 8, height - 23, Theme.TEXT);
        }
    }

    private void toast(String text) {
        this.toast = text;
        // A new toast replaces any toast still showing and restarts its 3.5-second timer.
        this.toastUntil = System.currentTimeMillis() + 3500;
    }

    // ----------------------------------------------------------------- chrome

    private void header() {
        // The left side is built left to right by adding each control's returned width. The right
        // side is built right to left by subtracting widths from rx.
        ui.rect(0, 0, width, HEADER_H, Theme.PANEL);
        ui.rect(0, HEADER_H, width, 1, Theme.BORDER);

        // Centres the 15-high buttons in the 32-high bar: (32 − 15) / 2 + 1 = 9.
        int y = (HEADER_H - 15) / 2 + 1;
        int x = PAD;
        // link returns its drawn width, and 24 more leaves a gap before the span buttons.
        x += ui.link("\u2190 Lag Check", x, y + 3, () -> minecraft.gui.setScreen(new LagCheckScreen())) + 24;

        for (int i = 0; i < SPANS.length; i++) {
            long s = SPANS[i];
            // A span button is highlighted only when its span is chosen and recording mode is off.
            // Clicking it picks the span and leaves recording mode; s is captured per iteration so
            // each button keeps its own value.
            x += ui.button(SPAN_LABELS[i], x, y, 15, !useRecording && span == s, () -> {
                span = s;
                useRecording = false;
            });
        }
        // Offered only once a recording exists. Its width is not needed because it is the last
        // control on the left.
        if (LagDiagState.lastRecording != null) {
            ui.button("Last check", x, y, 15, useRecording, () -> useRecording = true);
        }

        int rx = width - PAD;
        String exportLabel = "Save report";
        int ew = ui.width(exportLabel) + 12;
        rx -= ew;
        // Export and its toast run at click time, and any exception becomes a toast with its
        // message instead of escaping the click handler.
        ui.button(exportLabel, rx, y, 15, false, () -> {
            try {
                Path p = ReportExporter.export(result());
                toast("Saved " + p.getFileName() + " to .minecraft/lag-diagnostics");
            } catch (Exception e) {
                toast("Couldn't save the report: " + e.getMessage());
            }
        });
        // Leaves a 4-unit gap, then sizes the record button from whichever label matches the
        // current recording state.
        rx -= 4;
        String rec = LagDiagState.recording() ? "\u25a0 Stop check" : "\u25cf Run check";
        rx -= ui.width(rec) + 12;
        // Stopping switches the view to the check just made. Starting passes 60 to startRecording.
        ui.button(rec, rx, y, 15, LagDiagState.recording(), () -> {
            if (LagDiagState.recording()) {
                LagDiagState.stopRecording();
                useRecording = true;
            } else {
                LagDiagState.startRecording(60);
            }
        });
    }

    private void sidebar() {
        // Tabs are 20-high rows spaced 22 apart from 12 below the header. The active tab gets a
        // tinted row and a 2-wide accent bar, and a hovered tab gets a faint highlight.
        ui.rect(0, HEADER_H + 1, SIDEBAR_W, height - HEADER_H - 1, Theme.PANEL_ALT);
        int y = HEADER_H + 12;
        for (Tab t : Tab.values()) {
            boolean active = t == tab;
            boolean hover = ui.hovered(0, y, SIDEBAR_W, 20);
            if (active) {
                ui.rect(0, y, SIDEBAR_W, 20, Theme.withAlpha(Theme.ACCENT, 0x26));
                ui.rect(0, y, 2, 20, Theme.ACCENT);
            } else if (hover) {
                ui.rect(0, y, SIDEBAR_W, 20, 0x12FFFFFF);
            }
            ui.text(t.label, 12, y + 6, active || hover ? Theme.TEXT : Theme.TEXT_DIM);
            ui.onClick(0, y, SIDEBAR_W, 20, () -> tab = t);
            y += 22;
        }
    }

    private int sectionTitle(String title, String hint, int x, int y, int w) {
        // The hint sits 8 units after the title and is clipped to the remaining width; a null hint
        // draws nothing. The returned y is where the next line starts, 16 lower.
        ui.text(title, x, y, Theme.TEXT);
        if (hint != null) {
            ui.textClip(hint, x + ui.width(title) + 8, y, w - ui.width(title) - 8, Theme.TEXT_FAINT);
        }
        return y + 16;
    }

    private static String serverStateText() {
        // A switch expression over the state must list every constant, so a new state needs a case
        // here and in serverHint.
        return switch (ServerData.state) {
            case PENDING, RECEIVING -> "waiting for data";
            case DENIED -> "needs operator";
            case UNAVAILABLE -> "mod not on server";
        };
    }

    // ----------------------------------------------------------------- tabs

    private int overview(Analysis.Result res, int x, int y, int w) {
        // Three equal tiles share the width with two 8-unit gaps.
        ClientWindow c = res.client();
        ServerReport s = res.server();

        int gap = 8;
        int tw = (w - gap * 2) / 3;
        int th = 42;
        // Freezes per minute, with at least one minute as the divisor. Six freezes in a 30-second
        // window give 6 / 1.0 = 6, which is above 5 and turns the tile BAD; 12 freezes in 120
        // seconds also give 6.
        double perMin = res.spikes().size() / Math.max(1.0, c.seconds() / 60.0);
        // The subtitle turns the 1% low frame time into FPS, with the divisor floored at 0.01 ms:
        // 25 ms shows 40 FPS.
        Widgets.tile(ui, x, y, tw, th, "FPS", Fmt.num(c.fps()), Theme.frameColor((float) c.avgFrameMs()),
                "slowest 1%: " + Fmt.num(1000.0 / Math.max(0.01, c.onePercentLowMs())) + " FPS");
        Widgets.tile(ui, x + tw + gap, y, tw, th, "Freezes", Integer.toString(res.spikes().size()),
                res.spikes().isEmpty() ? Theme.GOOD : (perMin > 5 ? Theme.BAD : Theme.WARN),
                Fmt.num(perMin) + " per minute");
        // The server tile shows average tick time when a report exists, otherwise a dash and a
        // short state text.
        if (s != null) {
            Widgets.tile(ui, x + (tw + gap) * 2, y, tw, th, "Server",
                    Fmt.ms(s.avgMspt()), Theme.msptColor(s.avgMspt()),
                    "per tick (limit 50 ms)");
        } else {
            Widgets.tile(ui, x + (tw + gap) * 2, y, tw, th, "Server", "\u2014", Theme.TEXT_FAINT, serverStateText());
        }
        y += th + 24;

        y = sectionTitle("Frame time", "red marks are freezes", x, y, w);
        // The graph reads ClientProfiler.frames directly, not res, so it shows the live frames
        // even in Last check mode.
        Widgets.frameGraph(ui, ClientProfiler.frames, x, y, w, 48, false);
        // 48 for the graph plus 24 spacing.
        y += 72;

        // The hint appears only when there are findings. Each card returns its bottom edge, and 8
        // separates cards.
        y = sectionTitle("Findings", res.findings().isEmpty() ? null : "click one for the numbers", x, y, w);
        for (Finding f : res.findings()) {
            y = findingCard(f, x, y, w) + 8;
        }
        return y;
    }

    private int findingCard(Finding f, int x, int y, int w) {
        // area|title is the expanded-state key, so expansion survives across frames and reopening.
        // Two findings with the same area and title open and close together.
        String key = f.area() + "|" + f.title();
        boolean open = expanded.contains(key);
        int inner = w - 24 - 3;
        int tx = x + 12 + 3;

        // Height is computed before drawing so the background can be painted first. The 26 top
        // part, the 14 location row, the 8/4 spacing around the evidence and the 12 bottom margin
        // must match the drawing steps below.
        int h = 26 + ui.wrappedHeight(f.plain().why(), inner);
        if (f.location() != null) h += 14;
        if (open) {
            h += 8;
            for (String e : f.evidence()) h += ui.wrappedHeight("\u2022 " + e, inner);
            h += 4 + ui.wrappedHeight("Fix: " + f.fix(), inner);
        }
        h += 12;

        boolean hover = ui.hovered(x, y, w, h);
        ui.rect(x, y, w, h, hover ? Theme.CARD_HOVER : Theme.CARD);
        ui.rect(x, y, 3, h, f.severity().color);

        // Title + impact meter, right-aligned.
        int meterW = 15 + ui.width(f.severity().plainLabel);
        // The title is clipped to stop 8 before the impact meter, whose width is 15 plus its
        // label.
        ui.textClip(f.plain().title(), tx, y + 12, inner - meterW - 8, Theme.TEXT);
        ui.impactMeter(f.severity().level, f.severity().plainLabel, x + w - 12 - meterW, y + 12, f.severity().color);
        // remove returns false when the key was absent, so one click opens a closed card and
        // closes an open one.
        ui.onClick(x, y, w, h, () -> {
            if (!expanded.remove(key)) expanded.add(key);
        });

        // Starts 26 below the card top, the same 26 counted in the height.
        int yy = y + 12 + 10 + 4;
        yy += ui.wrapped(f.plain().why(), tx, yy, inner, Theme.TEXT_DIM);

        // Location row: direction from the player and coordinates, followed by Show me and Copy
        // links placed after the measured text.
        if (f.location() != null) {
            Finding.Location loc = f.location();
            String where = HudOverlay.direction(minecraft, loc) + "  \u00b7  " + loc.coords();
            ui.text(where, tx, yy + 3, Theme.TEXT_FAINT);
            int lx = tx + ui.width(where) + 12;
            lx += ui.link("Show me", lx, yy + 3, () -> {
                LagDiagState.setHighlight(loc);
                toast("Outlined in red in the world");
            }) + 12;
            ui.link("Copy", lx, yy + 3, () -> {
                minecraft.keyboardHandler.setClipboard(loc.coords());
                toast("Copied " + loc.coords());
            });
            yy += 14;
        }

        // Evidence bullets and the Fix line are drawn only when the card is open, matching the
        // extra height added above.
        if (open) {
            yy += 8;
            for (String e : f.evidence()) yy += ui.wrapped("\u2022 " + e, tx, yy, inner, Theme.TEXT_DIM);
            yy += 4;
            ui.wrapped("Fix: " + f.fix(), tx, yy, inner, Theme.ACCENT_2);
        }
        return y + h;
    }

    private int spikes(Analysis.Result res, int x, int y, int w) {
        // A copy of the list gives stable indexes for the selection and the click handlers during
        // this frame.
        List<SpikeRecord> spikes = new ArrayList<>(res.spikes());
        if (spikes.isEmpty()) {
            y = sectionTitle("Freezes", null, x, y, w);
            return y + ui.wrapped("No freezes in this time span. A freeze is a frame that takes "
                    + "at least 2.5\u00d7 longer than normal.", x, y, w, Theme.TEXT_DIM);
        }

        // The list is at most 300 or 45% of the width, and the detail takes the rest after a 16
        // gap. With w = 620, 620 · 45 / 100 = 279 for the list and 325 for the detail.
        int listW = Math.min(300, w * 45 / 100);
        int detailX = x + listW + 16;
        int detailW = w - listW - 16;

        // Left list: newest first.
        int yy = sectionTitle("Freezes", "newest first", x, y, listW);
        long now = System.currentTimeMillis();
        // An unset or stale selection, for example after a span change shortened the list, falls
        // back to the last entry.
        if (selectedSpike < 0 || selectedSpike >= spikes.size()) selectedSpike = spikes.size() - 1;
        // Walking from the last index down puts the list's later entries at the top, which the
        // title calls newest first.
        for (int i = spikes.size() - 1; i >= 0; i--) {
            SpikeRecord s = spikes.get(i);
            boolean sel = i == selectedSpike;
            if (sel) ui.rect(x, yy, listW, 13, Theme.withAlpha(Theme.ACCENT, 0x30));
            else if (ui.hovered(x, yy, listW, 13)) ui.rect(x, yy, listW, 13, 0x12FFFFFF);
            ui.text(Fmt.ms(s.frameMs()), x + 4, yy + 3, Theme.frameColor(s.frameMs()));
            // The cause is clipped between the time column at +52 and the right-aligned age text.
            ui.textClip(s.cause(), x + 52, yy + 3, listW - 56 - 30, Theme.TEXT_DIM);
            ui.textRight(ago(now - s.timeMillis()), x + listW - 4, yy + 3, Theme.TEXT_FAINT);
            // A final copy of i is needed for the lambda.
            int idx = i;
            ui.onClick(x, yy, listW, 13, () -> selectedSpike = idx);
            yy += 13;
        }
        // Remembers where the list ended so the return can cover whichever column is taller.
        int listEnd = yy;

        // Right detail for the selected spike.
        SpikeRecord s = spikes.get(selectedSpike);
        int dy = y;
        // The frame time is drawn at 1.5× scale, and "normally" is placed after the scaled width
        // plus 8.
        ui.textScaled(Fmt.ms(s.frameMs()), detailX, dy, 1.5f, Theme.frameColor(s.frameMs()));
        ui.text("normally " + Fmt.ms(s.medianMs()),
                detailX + (int) (ui.width(Fmt.ms(s.frameMs())) * 1.5f) + 8, dy + 4, Theme.TEXT_FAINT);
        dy += 18;
        dy += ui.wrapped(s.cause(), detailX, dy, detailW, Theme.TEXT) + 12;

        // Every phase except LIMITER goes into the bar. The arrays are sized COUNT − 1, which
        // relies on LIMITER being exactly one of the phases. phaseNs is indexed by phase ordinal.
        double[] vals = new double[Phase.COUNT - 1];
        int[] cols = new int[vals.length];
        int k = 0;
        for (Phase p : Phase.VALUES) {
            if (p == Phase.LIMITER) continue;
            vals[k] = s.phaseNs()[p.ordinal()];
            cols[k++] = p.color;
        }
        Widgets.stackedBar(ui, detailX, dy, detailW, 6, vals, cols);
        dy += 14;
        for (Phase p : Phase.VALUES) {
            if (p == Phase.LIMITER) continue;
            double ms = s.phaseNs()[p.ordinal()] / 1e6;
            // The legend skips phases under 0.5 ms even though the bar includes them.
            if (ms < 0.5) continue;
            ui.rect(detailX, dy + 2, 5, 5, p.color);
            ui.text(p.label, detailX + 9, dy, Theme.TEXT_DIM);
            ui.textRight(Fmt.ms(ms), detailX + detailW, dy, Theme.TEXT);
            dy += 11;
        }
        dy += 8;
        // GC pause and rebuild lines appear only when nonzero.
        if (s.gcPauseMs() > 0) {
            line("Memory clean-up pause", Fmt.ms(s.gcPauseMs()), detailX, dy, detailW);
            dy += 11;
        }
        if (s.rebuildsDuringFrame() > 0) {
            line("Chunks rebuilt", Integer.toString(s.rebuildsDuringFrame()), detailX, dy, detailW);
            dy += 11;
        }
        line("You were at", s.playerX() + " " + s.playerY() + " " + s.playerZ(), detailX, dy, detailW);
        dy += 19;

        // Chunk coordinates come from block coordinates by >> 4, which floors for negatives too:
        // −1 >> 4 is −1. The dimension is left empty.
        Finding.Location loc = new Finding.Location("", s.playerX(), s.playerY(), s.playerZ(),
                s.playerX() >> 4, s.playerZ() >> 4);
        ui.link("Show that spot", detailX, dy, () -> {
            LagDiagState.setHighlight(loc);
            toast("Outlined the chunk you were in");
        });
        dy += 16;

        // Returns the bottom of the taller column.
        return Math.max(listEnd, dy);
    }

    private void line(String label, String value, int x, int y, int w) {
        // Label on the left in dim text, value right-aligned at x + w.
        ui.text(label, x, y, Theme.TEXT_DIM);
        ui.textRight(value, x + w, y, Theme.TEXT);
    }

    private int things(Analysis.Result res, int x, int y, int w) {
        ClientWindow c = res.client();
        // Flooring frames at 1 keeps the per-frame divisions finite on an empty window.
        int frames = Math.max(1, c.frames());

        y = sectionTitle("Entities you can see",
                Fmt.num(c.avgVisibleEntities()) + " in view \u00b7 "
                        + Fmt.ms(c.perFrameMs(ClientCat.ENTITY_RENDER)) + " per frame", x, y, w);
        // Each row's bar is its share of the whole category time, for example entity render time.
        y += entityRenderTable.barColor(ClientCat.ENTITY_RENDER.color)
                .draw(ui, x, y, w, renderRows(c.entityRender(), frames,
                        c.catNs()[ClientCat.ENTITY_RENDER.ordinal()]), ROWS) + 24;

        y = sectionTitle("Block entities you can see",
                Fmt.num(c.avgVisibleBlockEntities()) + " in view \u00b7 "
                        + Fmt.ms(c.perFrameMs(ClientCat.BLOCK_ENTITY_RENDER)) + " per frame", x, y, w);
        y += beRenderTable.barColor(ClientCat.BLOCK_ENTITY_RENDER.color)
                .draw(ui, x, y, w, renderRows(c.blockEntityRender(), frames,
                        c.catNs()[ClientCat.BLOCK_ENTITY_RENDER.ordinal()]), ROWS) + 24;

        // Client ticking: always shown.
        List<Table.Row> rows = new ArrayList<>();
        // Entity and block-entity ticks are merged and sorted by time, largest first. These rows
        // carry no bar share.
        List<Entry> ticking = new ArrayList<>(c.entityTick());
        ticking.addAll(c.blockEntityTick());
        ticking.sort((a, b) -> Long.compare(b.ns(), a.ns()));
        for (Entry e : ticking) {
            // Per-frame milliseconds: 30,000,000 ns over 600 frames is 0.05 ms.
            double ms = e.ns() / 1e6 / frames;
            rows.add(Table.row(new String[]{e.name(), Fmt.ms(ms)}, new double[]{Double.NaN, ms}));
        }
        y = sectionTitle("Ticking on your side", null, x, y, w);
        y += clientTickTable.draw(ui, x, y, w, rows, ROWS) + 24;

        // Server side: shown when we have it.
        ServerReport s = res.server();
        // Shown only for a detailed report; otherwise a card explains the server state.
        if (s != null && s.detailed()) {
            int ticks = Math.max(1, s.ticks());
            rows = new ArrayList<>();
            List<Entry> serverThings = new ArrayList<>(s.entities());
            serverThings.addAll(s.blockEntities());
            serverThings.sort((a, b) -> Long.compare(b.ns(), a.ns()));
            // Bars are relative to server entity plus block-entity time, floored at 1 ns.
            double total = Math.max(1, s.catNs()[ServerCat.ENTITIES.ordinal()]
                    + s.catNs()[ServerCat.BLOCK_ENTITIES.ordinal()]);
            for (Entry e : serverThings) {
                double ms = e.ns() / 1e6 / ticks;
                // Calls per tick: 2400 over 600 ticks is 4.
                double per = (double) e.count() / ticks;
                rows.add(Table.row(new String[]{e.name(), Fmt.ms(ms), Fmt.num(per)},
                        new double[]{Double.NaN, ms, per}, e.ns() / total, null));
            }
            y = sectionTitle("Ticking on the server", Fmt.num(s.entityCount()) + " entities loaded", x, y, w);
            y += serverThingsTable.barColor(ServerCat.ENTITIES.color).draw(ui, x, y, w, rows, ROWS) + 24;
        } else {
            y = serverHint(x, y, w);
        }
        return y;
    }

    /**
     * "In view" is count per frame, for example 1200 over 400 frames is 3, and ms is per frame.
     * The bar is the entry's share of totalNs, floored at 1.
     */
    private static List<Table.Row> renderRows(List<Entry> entries, int frames, long totalNs) {
        List<Table.Row> rows = new ArrayList<>();
        double total = Math.max(1, totalNs);
        for (Entry e : entries) {
            double vis = (double) e.count() / frames;
            double ms = e.ns() / 1e6 / frames;
            rows.add(Table.row(new String[]{e.name(), Fmt.num(vis), Fmt.ms(ms)},
                    new double[]{Double.NaN, vis, ms}, e.ns() / total, null));
        }
        return rows;
    }

    private int serverHint(int x, int y, int w) {
        // The switch is exhaustive over the server states, like serverStateText.
        String msg = switch (ServerData.state) {
            case PENDING, RECEIVING -> "Waiting for server data\u2026 it shows up a few seconds "
                    + "after opening this screen.";
            case DENIED -> "The server has the mod, but you need to be an operator "
                    + "(or set allowNonOps=true in config/lagdiag-server.properties).";
            case UNAVAILABLE -> "Server data isn't available: install Lag Diagnostics and Fabric "
                    + "API on the server. You can also run /serverlag in the server console.";
        };
        // The card height is the wrapped text plus 20. The return adds a 24 gap below the card.
        int h = ui.wrappedHeight(msg, w - 24) + 24 - 4;
        ui.rect(x, y, w, h, Theme.CARD);
        ui.wrapped(msg, x + 12, y + 12 - 2, w - 24, Theme.TEXT_DIM);
        return y + h + 24;
    }

    private int chunks(Analysis.Result res, int x, int y, int w) {
        // While a highlight is active, a banner shows it with a Clear link; 44 covers the 20-high
        // banner plus a 24 gap.
        if (LagDiagState.highlight != null) {
            Finding.Location h = LagDiagState.highlight;
            ui.rect(x, y, w, 20, Theme.CARD);
            ui.rect(x, y, 3, 20, Theme.SPIKE);
            ui.text("Outlined in the world: " + HudOverlay.direction(minecraft, h) + " \u00b7 "
                    + h.coords(), x + 12, y + 6, Theme.TEXT);
            ui.link("Clear", x + w - 12 - ui.width("Clear"), y + 6, () -> LagDiagState.highlight = null);
            y += 44;
        }

        ClientWindow c = res.client();
        // Rates per second divide by the window length, and time per frame by frames floored at 1.
        double secs = c.seconds();
        int frames = Math.max(1, c.frames());
        // The dimension name is empty without a level. The Y is 64 without a player; it is used as
        // the height for every chunk location below.
        String dim = minecraft.level == null ? "" : Names.shorten(minecraft.level.dimension().identifier().toString());
        int py = minecraft.player == null ? 64 : minecraft.player.blockPosition().getY();

        y = sectionTitle("Busiest chunks near you", "click a row to outline it", x, y, w);
        List<Table.Row> rows = new ArrayList<>();
        for (ChunkEntry e : c.chunks()) {
            // Render and tick time are summed for entities and for block entities; the rebuild and
            // block update counts feed their rates.
            double ent = (e.ns()[ClientCat.HEAT_ENTITY_RENDER] + e.ns()[ClientCat.HEAT_ENTITY_TICK]) / 1e6 / frames;
            double be = (e.ns()[ClientCat.HEAT_BE_RENDER] + e.ns()[ClientCat.HEAT_BE_TICK]) / 1e6 / frames;
            double rb = e.count()[ClientCat.HEAT_REBUILD] / secs;
            double upd = e.count()[ClientCat.HEAT_BLOCK_UPDATES] / secs;
            // Score mixes per-frame ms with weighted rates: ent 0.4, be 0.1, 10 rebuilds/s and 20
            // updates/s give 0.4 + 0.1 + 0.5 + 0.4 = 1.4.
            double score = ent + be + rb * 0.05 + upd * 0.02;
            String cause = clientCause(e, ent, be, rb, upd);
            Finding.Location loc = Finding.Location.ofChunk(dim, e.x(), e.z(), py);
            // The sort keys are block X for the chunk column, horizontal distance, 0 for the
            // cause, and the score.
            rows.add(Table.row(new String[]{e.blockX() + ", " + e.blockZ(),
                            HudOverlay.direction(minecraft, loc), cause, Fmt.f1(score)},
                    new double[]{e.blockX(), distance(loc), 0, score}, 0,
                    () -> {
                        LagDiagState.setHighlight(loc);
                        toast("Outlined chunk " + e.blockX() + ", " + e.blockZ());
                    }));
        }
        y += clientChunkTable.draw(ui, x, y, w, rows, ROWS) + 24;

        ServerReport s = res.server();
        if (s != null && s.detailed()) {
            int ticks = Math.max(1, s.ticks());
            y = sectionTitle("Busiest chunks on the server", "all players", x, y, w);
            rows = new ArrayList<>();
            for (ChunkEntry e : s.chunks()) {
                // Milliseconds per tick over all categories. The main cause is the slot with the
                // most time, ties keep the lower index, and the slot's top name is appended when
                // not empty.
                double total = e.totalNs() / 1e6 / ticks;
                int best = 0;
                for (int k = 1; k < e.ns().length; k++) if (e.ns()[k] > e.ns()[best]) best = k;
                String cause = ServerCat.HEAT_LABELS[best] + (e.top()[best].isEmpty() ? "" : ": " + e.top()[best]);
                // Uses the chunk's own dimension, unlike the client table, which uses the
                // player's.
                Finding.Location loc = Finding.Location.ofChunk(e.dim(), e.x(), e.z(), py);
                rows.add(Table.row(new String[]{e.blockX() + ", " + e.blockZ(), e.dim(), Fmt.ms(total), cause},
                        new double[]{e.blockX(), 0, total, 0}, 0,
                        () -> {
                            LagDiagState.setHighlight(loc);
                            toast("Outlined chunk " + e.blockX() + ", " + e.blockZ() + " (" + e.dim() + ")");
                        }));
            }
            y += serverChunkTable.draw(ui, x, y, w, rows, ROWS) + 24;
        }

        // Read once for this frame, so a scan started by the button shows up in the table on the
        // next frame. The toast appears only when scan() returns a result.
        Scanner.Result scan = Scanner.last;
        y = sectionTitle("Count everything loaded",
                scan == null ? null : ago(System.currentTimeMillis() - scan.timeMillis()) + " ago", x, y, w);
        ui.button(scan == null ? "Scan now" : "Scan again", x, y, 15, false, () -> {
            Scanner.Result r = Scanner.scan();
            if (r != null) toast("Counted " + r.entities() + " entities and " + r.blockEntities() + " block entities");
        });
        // The 15-high button plus 8 spacing.
        y += 23;
        if (scan != null) {
            rows = new ArrayList<>();
            for (Scanner.ChunkCount cc : scan.chunks()) {
                Finding.Location loc = Finding.Location.ofChunk(dim, cc.x(), cc.z(), py);
                // The top entity and block entity are joined with a comma only when both are
                // present.
                String common = cc.topEntity()
                        + (cc.topBlockEntity().isEmpty() ? "" : (cc.topEntity().isEmpty() ? "" : ", ") + cc.topBlockEntity());
                // Shows the chunk's centre block: chunk x = −3 gives −48 + 8 = −40.
                rows.add(Table.row(new String[]{(cc.x() << 4) + 8 + ", " + ((cc.z() << 4) + 8),
                                HudOverlay.direction(minecraft, loc), Integer.toString(cc.total()), common},
                        new double[]{cc.x(), distance(loc), cc.total(), 0}, 0,
                        () -> {
                            LagDiagState.setHighlight(loc);
                            toast("Outlined chunk " + ((cc.x() << 4) + 8) + ", " + ((cc.z() << 4) + 8));
                        }));
            }
            y += scanChunkTable.draw(ui, x, y, w, rows, ROWS) + 24;
        } else y += 16;
        return y;
    }

    private static String clientCause(ChunkEntry e, double ent, double be, double rb, double upd) {
        // Frequent block changes (5 per second or more) take priority over the time comparison.
        // The block updates slot names the block that changes most.
        if (upd >= 5 || rb >= 5) {
            // The label names the block from the block-updates slot even when the rebuild rate
            // alone triggered this branch.
            String b = e.top()[ClientCat.HEAT_BLOCK_UPDATES];
            return "Blocks changing" + (b.isEmpty() ? "" : ": " + b);
        }
        // A tie between entity and block-entity time goes to Entities.
        if (ent >= be) return "Entities" + (e.top()[ClientCat.HEAT_ENTITY_RENDER].isEmpty() ? ""
                : ": " + e.top()[ClientCat.HEAT_ENTITY_RENDER]);
        return "Block entities" + (e.top()[ClientCat.HEAT_BE_RENDER].isEmpty() ? ""
                : ": " + e.top()[ClientCat.HEAT_BE_RENDER]);
    }

    private double distance(Finding.Location loc) {
        // Horizontal distance only, ignoring height. It is 0 without a player.
        if (minecraft.player == null) return 0;
        double dx = loc.x() - minecraft.player.getX();
        double dz = loc.z() - minecraft.player.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private int server(Analysis.Result res, int x, int y, int w) {
        ServerReport s = res.server();
        // Without any report the whole tab is the explanation card. The tiles below need only a
        // report, not a detailed one.
        if (s == null) return serverHint(x, y, w);
        int ticks = Math.max(1, s.ticks());

        int gap = 8;
        int tw = (w - gap * 2) / 3;
        Widgets.tile(ui, x, y, tw, 42, "Average tick", Fmt.ms(s.avgMspt()), Theme.msptColor(s.avgMspt()),
                Fmt.f1(s.tps()) + " TPS");
        Widgets.tile(ui, x + tw + gap, y, tw, 42, "Slowest tick", Fmt.ms(s.maxMspt()), Theme.msptColor(s.maxMspt()),
                s.spikes().size() + " slow ticks");
        Widgets.tile(ui, x + (tw + gap) * 2, y, tw, 42, "Loaded", Fmt.num(s.entityCount()), Theme.TEXT, "entities");
        y += 66;

        y = sectionTitle("Tick time", "50 ms is the limit", x, y, w);
        // The graph reads live data from ServerData, sized to the width, not from res.
        Widgets.msptGraph(ui, ServerData.recentMspt(w), x, y, w, 36);
        y += 48;

        // Stacked bar of the EXCLUSIVE categories in ms per tick.
        double[] vals = new double[ServerCat.EXCLUSIVE.length];
        int[] cols = new int[vals.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = s.perTickMs(ServerCat.EXCLUSIVE[i]);
            cols[i] = ServerCat.EXCLUSIVE[i].color;
        }
        Widgets.stackedBar(ui, x, y, w, 6, vals, cols);
        y += 14;
        int lx = x;
        for (ServerCat cat : ServerCat.EXCLUSIVE) {
            double ms = s.perTickMs(cat);
            if (ms < 0.1) continue;
            String label = cat.label + " " + Fmt.f1(ms);
            if (lx + ui.width(label) + 20 > x + w) {
                lx = x;
                y += 11;
            }
            lx += Widgets.legend(ui, lx, y, cat.color, label);
        }
        y += 24;

        // Block work: the three kinds, named.
        List<Table.Row> rows = new ArrayList<>();
        // Random ticks, scheduled ticks and neighbour updates go into one table, each row tagged
        // with a plain word.
        addBlockRows(rows, s.randomTicks(), ticks, "growing");
        addBlockRows(rows, s.scheduledTicks(), ticks, "scheduled");
        addBlockRows(rows, s.neighborUpdates(), ticks, "redstone");
        y = sectionTitle("Blocks using server time", "growing = random ticks, redstone = neighbor updates", x, y, w);
        y += serverBlockTable.draw(ui, x, y, w, rows, ROWS) + 24;

        // The table appears only when there are slow ticks. Microseconds are shown as ms, but the
        // raw value is the sort key.
        if (!s.spikes().isEmpty()) {
            rows = new ArrayList<>();
            for (SpikeTick t : s.spikes()) {
                rows.add(Table.row(new String[]{Fmt.ms(t.micros() / 1000.0), t.dominantCat().label,
                                t.topName() + (t.topChunk().isEmpty() ? "" : " @ " + t.topChunk())},
                        new double[]{t.micros(), 0, 0}));
            }
            y = sectionTitle("Slow ticks", null, x, y, w);
            y += spikeTickTable.draw(ui, x, y, w, rows, ROWS) + 24;
        }
        return y;
    }

    private static void addBlockRows(List<Table.Row> rows, List<Entry> entries, int ticks, String what) {
        for (Entry e : entries) {
            double ms = e.ns() / 1e6 / ticks;
            // Entries under 0.01 ms per tick are dropped to keep the table short.
            if (ms < 0.01) continue;
            rows.add(Table.row(new String[]{e.name(), Fmt.ms(ms), what}, new double[]{Double.NaN, ms, 0}));
        }
    }

    private int performance(Analysis.Result res, int x, int y, int w) {
        ClientWindow c = res.client();
        // Flooring the average keeps ms / avg finite.
        double avg = Math.max(0.0001, c.avgFrameMs());
        double secs = c.seconds();
        int frames = Math.max(1, c.frames());

        y = sectionTitle("Where each frame goes", Fmt.ms(avg) + " per frame", x, y, w);
        List<Table.Row> rows = new ArrayList<>();
        for (Phase p : Phase.VALUES) {
            double ms = c.perFrameMs(p);
            // The limiter row is dropped under 0.05 ms. When shown, it reads "idle", sorts at −1
            // and draws no bar, while the other phases show their share of the average: 4 ms of 16
            // is 25%.
            if (p == Phase.LIMITER && ms < 0.05) continue;
            rows.add(new Table.Row(new String[]{p.label, Fmt.ms(ms),
                    p == Phase.LIMITER ? "idle" : Fmt.pct(ms / avg)},
                    new double[]{p.ordinal(), ms, p == Phase.LIMITER ? -1 : ms / avg},
                    p.color, p == Phase.LIMITER ? 0 : ms / avg, null));
        }
        y += phaseTable.draw(ui, x, y, w, rows, ROWS) + 24;

        y = sectionTitle("Quick stats", null, x, y, w);
        // Quick stats use two columns, each (w − 16) / 2 wide.
        int half = (w - 16) / 2;
        int rx = x + half + 16;
        line("Chunks rebuilt", Fmt.num(c.rebuilds() / secs) + " / s", x, y, half);
        line("Particles", Fmt.num(c.particleCount()), rx, y, half);
        y += 12;
        line("Memory clean-ups", c.gcCount() + " (" + Fmt.ms(c.gcPauseMs()) + ")", x, y, half);
        line("Memory used", Fmt.bytes(c.heapUsed()) + " / " + Fmt.bytes(c.heapMax()), rx, y, half);
        y += 12;
        line("VSync", minecraft.options.enableVsync().get() ? "on" : "off", x, y, half);
        line("Render distance", minecraft.options.getEffectiveRenderDistance() + " chunks", rx, y, half);
        y += 36;

        y = sectionTitle("Packets from the server", Fmt.ms(c.perFrameMs(Phase.PACKETS)) + " per frame", x, y, w);
        rows = new ArrayList<>();
        // Each packet's bar is its share of total packet time, floored at 1 ns.
        double total = Math.max(1, c.catNs()[ClientCat.PACKETS.ordinal()]);
        for (Entry e : c.packets()) {
            double ms = e.ns() / 1e6 / frames;
            double perSec = e.count() / secs;
            rows.add(Table.row(new String[]{e.name(), Fmt.ms(ms), Fmt.num(perSec)},
                    new double[]{Double.NaN, ms, perSec}, e.ns() / total, null));
        }
        y += packetTable.barColor(ClientCat.PACKETS.color).draw(ui, x, y, w, rows, ROWS) + 24;

        // The churn table appears only when the server changed blocks in this window.
        if (!c.churnBlocks().isEmpty()) {
            rows = new ArrayList<>();
            for (Entry e : c.churnBlocks()) {
                double perSec = e.count() / secs;
                rows.add(Table.row(new String[]{e.name(), Fmt.num(perSec)}, new double[]{Double.NaN, perSec}));
            }
            y = sectionTitle("Blocks the server keeps changing", null, x, y, w);
            y += churnTable.draw(ui, x, y, w, rows, ROWS) + 24;
        }
        return y;
    }

    private static String ago(long millis) {
        // Truncates to one unit: 59,999 ms is "59s", 3,599,999 ms is "59m" and 7,200,000 ms is
        // "2h".
        long s = millis / 1000;
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        return (s / 3600) + "h";
    }
}
