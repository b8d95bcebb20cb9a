// Stand-in for Minecraft 26.2's GuiGraphicsExtractor. Each draw call is kept with the pose and scissor current
// at the time, so the stand-in game can paint the frame onto a BufferedImage and list the text on screen.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** Text as drawn: its box in GUI pixels and whether it can be seen (on screen and inside its scissor). */
    public record DrawnText(String text, int x, int y, int width, boolean visible) {}

    private record Draw(AffineTransform transform, Rectangle clip, Consumer<Graphics2D> op) {}

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Draw> draws = new ArrayList<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private Rectangle scissor;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Holds a single scissor rectangle. A nested call replaces it instead of intersecting on a
     * stack as the real class does, and disableScissor removes all clipping.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissor = new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    public void disableScissor() {
        scissor = null;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        draw(g -> {
            g.setColor(new Color(color, true));
            g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
        });
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        draw(g -> {
            g.setPaint(new GradientPaint(x0, y0, new Color(top, true), x0, y1, new Color(bottom, true)));
            g.fillRect(x0, y0, x1 - x0, y1 - y0);
        });
    }

    public void outline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        int w = Math.round(font.width(text) * pose.m00());
        int cx = Math.round(at.x) + w / 2;
        int cy = Math.round(at.y) + 4;
        // Visibility is judged at one point: the horizontal centre, 4 pixels below the top. Text
        // that is partly off screen or clipped can still count as visible.
        boolean visible = cx >= 0 && cx < width && cy >= 0 && cy < height && (scissor == null || scissor.contains(cx, cy));
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), w, visible));
        draw(g -> {
            g.setFont(font.awtFont());
            if (shadow) {
                g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
                g.drawString(text, x + 1, y + 1 + font.ascent());
            }
            g.setColor(new Color(color, true));
            g.drawString(text, x, y + font.ascent());
        });
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public List<DrawnText> texts() {
        return texts;
    }

    /** Paints the frame at the given scale. */
    public BufferedImage paint(int scale) {
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x3B5F3A));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        AffineTransform base = AffineTransform.getScaleInstance(scale, scale);
        for (Draw draw : draws) {
            g.setTransform(base);
            g.setClip(draw.clip);
            g.transform(draw.transform);
            draw.op.accept(g);
        }
        g.dispose();
        return image;
    }

    private void draw(Consumer<Graphics2D> op) {
        Matrix3x2f m = pose;
        draws.add(new Draw(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()), scissor, op));
    }
}
