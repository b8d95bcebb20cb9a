// Stand-in for Minecraft 26.2's Font, measuring and laying out text with a real font (DejaVu Sans).
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awtFont = new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);

    public java.awt.Font awtFont() {
        return awtFont;
    }

    public int ascent() {
        return metrics.getAscent();
    }

    public int width(String text) {
        // Widths come from an AWT font at size 8, not the game's glyph widths, so line breaks and
        // cut points differ from the real Font.
        return metrics.stringWidth(text);
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        for (int i = 1; i <= text.length(); i++) {
            if (width(text.substring(0, i)) > maxWidth) return text.substring(0, i - 1);
        }
        return text;
    }

    /** Word-wraps the text to the width; a word longer than a line is broken. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Styles are dropped and each line is plain text, unlike the real split, which keeps
        // formatting.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) add(lines, line);
                while (width(word) > maxWidth && word.length() > 1) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, 1);
                    add(lines, head);
                    word = word.substring(head.length());
                }
                line = word;
            }
            add(lines, line);
        }
        return lines;
    }

    private static void add(List<FormattedCharSequence> lines, String line) {
        lines.add(() -> line);
    }
}
