package com.dorranex.lagdiag.client.ui;

import com.dorranex.lagdiag.client.profile.FrameRing;
import com.dorranex.lagdiag.client.profile.Phase;
import com.dorranex.lagdiag.core.Fmt;

import org.joml.Matrix3x2fStack;

/** Canvas-drawn chart widgets that read from the in-memory rings. */
public final class Widgets {

    private Widgets() {}

    /**
     * Stacked/solid bar graph of recent total frame work, most recent on the right.
     * {@code stacked=true} stacks the phases; otherwise a single health-colored bar.
     */
    public static void frameGraph(Ui ui, FrameRing ring, int x, int y, int w, int h, boolean stacked) {
        ui.rect(x, y, w, h, 0x60000000);
        // Draws at most one frame per pixel column and right-aligns them, so a short ring leaves
        // the left side empty.
        int n = Math.min(w, ring.size());
        // Scale to the slowest visible frame with some headroom, floored at 20 ms,
        // then rounded up to the next step of a fixed ladder.
        float max = 0f;
        for (int i = ring.size() - n; i < ring.size(); i++) max = Math.max(max, ring.work(i));
        // Example: a slowest frame of 30 ms becomes 33 ms, which the ladder rounds up to 40.
        float scale = niceScale(Math.max(max * 1.1f, 20f));
        guide(ui, x, y, w, h, scale, 16.7f, "60");
        guide(ui, x, y, w, h, scale, 33.3f, "30");

        for (int k = 0; k < n; k++) {
            int i = ring.size() - n + k;
            int px = x + w - n + k;
            float ms = ring.work(i);
            // At least 1 px so idle frames stay visible; clamped to h as well, although the scale
            // already exceeds every visible frame.
            int barH = Math.max(1, Math.min(h, Math.round(ms / scale * h)));
            if (stacked) {
                int yy = y + h;
                for (Phase p : Phase.VALUES) {
                    // Limiter time is idle waiting, so it is left out of the stack.
                    if (p == Phase.LIMITER) continue;
                    int ph = Math.round(ring.phase(i, p) / scale * h);
                    if (ph <= 0) continue;
                    // Caps the segment at the space left, so rounding errors never let the stack
                    // rise above the graph's top.
                    ph = Math.min(ph, yy - y);
                    ui.rect(px, yy - ph, 1, ph, p.color);
                    yy -= ph;
                    if (yy <= y) break;
                }
            } else {
                ui.rect(px, y + h - barH, 1, barH, Theme.frameColor(ms));
            }
            // A spiking frame gets a marker at the top of the graph.
            if (ring.spike(i)) ui.rect(px, y, 1, 2, Theme.SPIKE);
        }
        // Scale label in the top-left corner.
        ui.text(Fmt.num(scale) + "ms", x + 2, y + 1, Theme.TEXT_FAINT);
    }

    /** Compact frame-health sparkline: bar height encodes work, spikes are highlighted. */
    public static void sparkline(Ui ui, FrameRing ring, int x, int y, int w, int h) {
        ui.rect(x, y, w, h, 0x30FFFFFF);
        int n = Math.min(w, ring.size());
        // Normalize against the slowest visible frame, floored at 20 ms.
        float ceil = 20f;
        // Unlike frameGraph this uses no headroom and no ladder, so the slowest frame fills the
        // full height.
        for (int i = ring.size() - n; i < ring.size(); i++) ceil = Math.max(ceil, ring.work(i));
        for (int k = 0; k < n; k++) {
            int i = ring.size() - n + k;
            float ms = ring.work(i);
            int px = x + w - n + k;
            int barH = Math.max(1, Math.min(h, Math.round(ms / ceil * h)));
            ui.rect(px, y + h - barH, 1, barH, ring.spike(i) ? Theme.SPIKE : Theme.withAlpha(Theme.frameColor(ms), 0xCC));
        }
    }

    /** MSPT history. 50 ms (= 20 TPS) is the drawn line. */
    public static void msptGraph(Ui ui, float[] mspt, int x, int y, int w, int h) {
        ui.rect(x, y, w, h, 0x60000000);
        float max = 0f;
        int n = Math.min(w, mspt.length);
        for (int i = mspt.length - n; i < mspt.length; i++) max = Math.max(max, mspt[i]);
        // Floored at 60 so the 50 ms line always fits; for example a maximum of 70 becomes 77,
        // which rounds up to 100.
        float scale = niceScale(Math.max(max * 1.1f, 60f));
        guide(ui, x, y, w, h, scale, 50f, "50");
        for (int k = 0; k < n; k++) {
            float v = mspt[mspt.length - n + k];
            int barH = Math.max(1, Math.min(h, Math.round(v / scale * h)));
            ui.rect(x + w - n + k, y + h - barH, 1, barH, Theme.msptColor(v));
        }
        ui.text(Fmt.num(scale) + "ms", x + 2, y + 1, Theme.TEXT_FAINT);
    }

    /** A horizontal reference line at {@code value} with its label; skipped if it wouldn't fit. */
    private static void guide(Ui ui, int x, int y, int w, int h, float scale, float value, String label) {
        // A line at or above the top would sit outside the graph, so it is omitted.
        if (value >= scale) return;
        int gy = y + h - Math.round(value / scale * h);
        for (int px = x; px < x + w; px += 4) ui.rect(px, gy, 2, 1, 0x55FFFFFF);
        // The label is drawn 9 px above the line, right-aligned in the graph.
        ui.textRight(label, x + w - 2, gy - 9, Theme.TEXT_FAINT);
    }

    /** Round a value up to the next step of a fixed ladder so axis labels read cleanly. */
    private static float niceScale(float v) {
        float[] steps = {20f, 25f, 40f, 50f, 60f, 75f, 100f, 150f, 200f, 300f, 500f, 1000f, 2000f, 5000f};
        for (float s : steps) if (v <= s) return s;
        // Values beyond the last rung are returned unrounded.
        return v;
    }

    /** Horizontal bar split proportionally across the positive values. */
    public static void stackedBar(Ui ui, int x, int y, int w, int h, double[] values, int[] colors) {
        double total = 0;
        for (double v : values) total += Math.max(0, v);
        ui.rect(x, y, w, h, 0x60000000);
        // With no positive values only the background is drawn, which also avoids dividing by
        // zero.
        if (total <= 0) return;
        double acc = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= 0) continue;
            // Both ends come from the running total, so rounding never accumulates and the last
            // segment ends exactly at x + w.
            int x0 = x + (int) Math.round(acc / total * w);
            acc += values[i];
            int x1 = x + (int) Math.round(acc / total * w);
            ui.rect(x0, y, Math.max(1, x1 - x0), h, colors[i]);
        }
    }

    /** Simple capacity meter: filled bar against a max. */
    public static void meter(Ui ui, int x, int y, int w, int h, double value, double max, int color) {
        ui.rect(x, y, w, h, 0x40000000);
        // Clamped to a full bar when value exceeds max; a zero or negative max gives an empty bar,
        // and a negative value produces nothing because rect skips it.
        int fw = (int) Math.round(Math.min(1.0, max <= 0 ? 0 : value / max) * w);
        ui.rect(x, y, fw, h, color);
    }

    /** Metric tile: label, big value (scaled via pose), small sub line. */
    public static void tile(Ui ui, int x, int y, int w, int h, String label, String value,
                            int valueColor, String sub) {
        ui.rect(x, y, w, h, Theme.CARD);
        ui.text(label.toUpperCase(), x + 6, y + 5, Theme.TEXT_FAINT);
        Matrix3x2fStack pose = ui.g.pose();
        pose.pushMatrix();
        pose.translate(x + 6, y + 16);
        pose.scale(1.6f, 1.6f);
        ui.text(value, 0, 0, valueColor);
        pose.popMatrix();
        if (sub != null) ui.textClip(sub, x + 6, y + h - 11, w - 10, Theme.TEXT_DIM);
    }

    /** A legend swatch + label; returns width consumed. */
    public static int legend(Ui ui, int x, int y, int color, String label) {
        ui.rect(x, y + 1, 6, 6, color);
        ui.text(label, x + 9, y, Theme.TEXT_DIM);
        // The 9 px covers the swatch and its gap, and the trailing 8 px spaces the next legend
        // entry.
        return 9 + ui.width(label) + 8;
    }
}
