package com.dorranex.lagdiag.client.analysis;

import java.util.List;

/**
 * One diagnosed lag cause: what it is, why it matters, and optionally where to find it
 * in the world.
 *
 * @param area     the part of the game it concerns (for example "Spikes")
 * @param location optional in-world place the cause was found
 * @param impact   estimated cost of this finding
 * @param plain    the jargon-free explanation a player reads (see {@link Plain})
 */
public record Finding(Severity severity, String area, String title,
                      List<String> evidence, String fix,
                      Location location, double impact,
                      Plain plain) {

    /** How serious a finding is, with a short label and the colour it is shown in. */
    public enum Severity {
        /**
         * The level orders severities from OK at 0 up to CRITICAL at 3. Colours are ARGB with a
         * fully opaque alpha byte.
         */
        CRITICAL("Critical", "Big impact", 3, 0xFFFF6B6B),
        WARNING("Warning", "Some impact", 2, 0xFFFFB454),
        INFO("Info", "Small impact", 1, 0xFF6EA8FE),
        OK("OK", "No problem", 0, 0xFF6BD68A);

        public final String label;
        /** The plain-English twin of {@link #label}: how hard it is hitting the player. */
        public final String plainLabel;
        public final int level;
        public final int color;

        Severity(String label, String plainLabel, int level, int color) {
            this.label = label;
            this.plainLabel = plainLabel;
            this.level = level;
            this.color = color;
        }
    }

    /**
     * The same finding in plain language: what is actually happening, why it matters,
     * and what to try.
     */
    public record Plain(String title, String why, String tryThis) {
    }

    /** True for findings in the "Spikes" area. */
    public boolean isSymptom() {
        // Exact, case-sensitive match; findings in every other area count as causes rather than
        // symptoms.
        return area.equals("Spikes");
    }

    public record Location(String dim, int x, int y, int z, int chunkX, int chunkZ) {
        /**
         * Places the point at the middle of the chunk: chunk 2 gives block coordinate 2*16+8 = 40,
         * and chunk -1 gives -16+8 = -8.
         */
        public static Location ofChunk(String dim, int chunkX, int chunkZ, int y) {
            return new Location(dim, (chunkX << 4) + 8, y, (chunkZ << 4) + 8, chunkX, chunkZ);
        }

        public String coords() {
            // Space-separated so the string can be pasted as command coordinates.
            return x + " " + y + " " + z;
        }
    }
}
