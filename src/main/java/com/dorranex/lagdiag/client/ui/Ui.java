package com.dorranex.lagdiag.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Thin layer over the GUI graphics that (a) collects clickable hit boxes during a
 * pass, and (b) supports a scissor clip rect so scrolled content doesn't paint
 * outside its frame.
 *
 * Hit boxes are stored intersected with the clip rect that is current when they
 * are registered, so content that's clipped out of view can't be clicked.
 */
public final class Ui {

    public record Hit(int x, int y, int w, int h, int button, Runnable action) {
        boolean contains(double mx, double my) {
            // Half-open test: the right and bottom edges are exclusive, so a box at x=10 with w=5
            // covers 10 through 14 and two adjacent boxes never both match one point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public GuiGraphicsExtractor g;
    public final Font font;
    public int mouseX, mouseY;

    /**
     * With no clip active these extremes make the clip bounds a no-op in hovered and onClick,
     * since every int coordinate satisfies them.
     */
    private int clipX0 = Integer.MIN_VALUE, clipY0 = Integer.MIN_VALUE;
    private int clipX1 = Integer.MAX_VALUE, clipY1 = Integer.MAX_VALUE;
    private final List<Hit> hits = new ArrayList<>();

    public Ui(Font font) { this.font = font; }

    /** Reset per-frame state. Call once at the start of the pass. */
    public void begin(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        this.g = g;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        hits.clear();
        // Drops any clip left over from the previous pass so new hit boxes are not cut by a stale
        // rect; the scissor itself is not disabled here.
        clearClip();
    }

    /**
     * The stored rect uses corner coordinates (x1, y1 exclusive), not width and height, matching
     * the scissor call and the min/max intersection in onClick.
     */
    public void clip(int x0, int y0, int x1, int y1) {
        clipX0 = x0; clipY0 = y0; clipX1 = x1; clipY1 = y1;
        g.enableScissor(x0, y0, x1, y1);
    }

    public void unclip() {
        // Clips do not nest: unclip always returns to the unbounded state rather than to an outer
        // clip.
        g.disableScissor();
        clearClip();
    }

    private void clearClip() {
        clipX0 = Integer.MIN_VALUE; clipY0 = Integer.MIN_VALUE;
        clipX1 = Integer.MAX_VALUE; clipY1 = Integer.MAX_VALUE;
    }

    /** Whether the cursor is over this rect, intersected with the current clip. */
    public boolean hovered(int x, int y, int w, int h) {
        // The clip bounds are checked against the cursor, so a button scrolled out of the frame
        // never shows a hover state.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && mouseX >= clipX0 && mouseX < clipX1 && mouseY >= clipY0 && mouseY < clipY1;
    }

    public void onClick(int x, int y, int w, int h, Runnable action) { onClick(x, y, w, h, 0, action); }

    /**
     * Register a clickable area. Stored intersected with the current clip so a
     * half-scrolled-off button can only be hit on its visible part. Zero-area
     * rects (entirely clipped out) are dropped.
     */
    public void onClick(int x, int y, int w, int h, int button, Runnable action) {
        // Intersection with the clip: a 20 px button at y=90 under a clip ending at y1=100 is
        // stored as y=90, h=10.
        int x0 = Math.max(x, clipX0), y0 = Math.max(y, clipY0);
        int x1 = Math.min(x + w, clipX1), y1 = Math.min(y + h, clipY1);
        // Empty or inverted results, including a negative w or h, register nothing.
        if (x1 <= x0 || y1 <= y0) return;
        hits.add(new Hit(x0, y0, x1 - x0, y1 - y0, button, action));
    }

    /** Replay clicks against the registered hit boxes (topmost = last registered wins). */
    public boolean click(double mx, double my, int button) {
        // Scans from newest to oldest so whatever was registered, and so drawn, later sits on top;
        // only the first match runs.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.button == button && h.contains(mx, my)) {
                h.action.run();
                return true;
            }
        }
        return false;
    }

    public void rect(int x, int y, int w, int h, int color) {
        // Non-positive sizes are skipped, so callers may pass computed widths that end up zero or
        // negative.
        if (w > 0 && h > 0) g.fill(x, y, x + w, y + h, color);
    }

    public void gradient(int x, int y, int w, int h, int top, int bottom) {
        if (w > 0 && h > 0) g.fillGradient(x, y, x + w, y + h, top, bottom);
    }

    public void outline(int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) g.outline(x, y, w, h, color);
    }

    public void panel(int x, int y, int w, int h, int bg) {
        rect(x, y, w, h, bg);
        outline(x, y, w, h, Theme.BORDER);
    }

    public void text(String s, int x, int y, int color) { g.text(font, s, x, y, color, false); }

    public void textShadow(String s, int x, int y, int color) { g.text(font, s, x, y, color, true); }

    public void textRight(String s, int right, int y, int color) {
        g.text(font, s, right - font.width(s), y, color, false);
    }

    public void textCenter(String s, int cx, int y, int color) {
        g.text(font, s, cx - font.width(s) / 2, y, color, false);
    }

    /** Trimmed with an ellipsis if it doesn't fit. */
    public void textClip(String s, int x, int y, int maxWidth, int color) {
        g.text(font, ellipsize(s, maxWidth), x, y, color, false);
    }

    public String ellipsize(String s, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (font.width(s) <= maxWidth) return s;
        // Reserves room for the ellipsis first; if even that does not fit, the prefix is empty and
        // only "…" is returned, which can still exceed maxWidth.
        return font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    /** Word-wrapped text; returns height consumed in px. */
    public int wrapped(String s, int x, int y, int width, int color) {
        // Width is floored at 10 px so a tiny or negative width still splits into lines instead of
        // degenerating.
        List<FormattedCharSequence> lines = font.split(FormattedText.of(s), Math.max(10, width));
        int yy = y;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, yy, color, false);
            // Each line advances lineHeight plus 1 px of spacing; wrappedHeight uses the same
            // formula so the two always agree.
            yy += font.lineHeight + 1;
        }
        return yy - y;
    }

    public int wrappedHeight(String s, int width) {
        return font.split(FormattedText.of(s), Math.max(10, width)).size() * (font.lineHeight + 1);
    }

    public int width(String s) { return font.width(s); }

    /** A small button. {@code active} paints it as currently selected. Returns its width. */
    public int button(String label, int x, int y, int h, boolean active, Runnable action) {
        int w = font.width(label) + 12;
        boolean hover = hovered(x, y, w, h);
        int bg = active ? Theme.withAlpha(Theme.ACCENT, 85)
                : hover ? Theme.CARD_HOVER : Theme.CARD;
        rect(x, y, w, h, bg);
        outline(x, y, w, h, active ? Theme.ACCENT : hover ? Theme.withAlpha(Theme.ACCENT, 153) : Theme.BORDER);
        // The (h - 8) / 2 offset centres an 8 px glyph row vertically in the button.
        text(label, x + 6, y + (h - 8) / 2, active ? Theme.TEXT : hover ? Theme.TEXT : Theme.TEXT_DIM);
        onClick(x, y, w, h, action);
        return w;
    }

    /** The filled call-to-action button. {@code enabled=false} greys it out. */
    public void primaryButton(String label, int x, int y, int w, int h, boolean enabled, Runnable action) {
        boolean hover = enabled && hovered(x, y, w, h);
        int bg = !enabled ? Theme.CARD
                : hover ? Theme.mix(Theme.ACCENT, 0xFFFFFFFF, 0.15f) : Theme.ACCENT;
        rect(x, y, w, h, bg);
        textCenter(label, x + w / 2, y + (h - 8) / 2, enabled ? 0xFF0E1117 : Theme.TEXT_DIM);
        // A disabled button registers no hit box, so clicks fall through to whatever lies beneath.
        if (enabled) onClick(x, y, w, h, action);
    }

    /** Text link (underlined on hover). Returns its width. */
    public int link(String label, int x, int y, Runnable action) {
        int w = font.width(label);
        // The hover and hit area reaches 2 px above and 12 px tall, giving the 1 px underline at y
        // + 9 a larger target.
        boolean hover = hovered(x, y - 2, w, 12);
        text(label, x, y, hover ? Theme.TEXT : Theme.TEXT_DIM);
        if (hover) rect(x, y + 9, w, 1, Theme.TEXT_DIM);
        onClick(x, y - 2, w, 12, action);
        return w;
    }

    /** Text scaled by a pose transform. */
    public void textScaled(String s, int x, int y, float scale, int color) {
        Matrix3x2fStack pose = g.pose();
        // Push and pop bracket the transform so the scale does not leak into later draws.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(font, s, 0, 0, color, false);
        pose.popMatrix();
    }

    /** 3-bar impact icon with a label. Returns width consumed. */
    public int impactMeter(int level, String label, int x, int y, int color) {
        for (int i = 0; i < 3; i++) {
            // Bar heights are 4, 6 and 8 px, bottom-aligned on y + 8; bars with index below level
            // are filled.
            int bh = 4 + i * 2;
            rect(x + i * 4, y + 8 - bh, 3, bh, i < level ? color : 0x40FFFFFF);
        }
        text(label, x + 15, y, color);
        return 15 + font.width(label);
    }

    /** A small colored pill/badge. Returns its width. */
    public int pill(String label, int x, int y, int color) {
        int w = font.width(label) + 6;
        rect(x, y, w, 10, Theme.withAlpha(color, 64));
        outline(x, y, w, 10, Theme.withAlpha(color, 170));
        text(label, x + 3, y + 1, color);
        return w;
    }
}
