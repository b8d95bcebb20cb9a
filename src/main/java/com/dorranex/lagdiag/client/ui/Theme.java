package com.dorranex.lagdiag.client.ui;

/**
 * The dashboard's palette + a few color helpers.
 *
 * <p>Colors are ARGB ints, alpha in the high byte, as vanilla's renderer
 * takes them.
 */
public final class Theme {

    private Theme() {}

    // --- Surfaces --------------------------------------------------------
    public static final int BACKDROP = 0xD00B0D12;
    public static final int PANEL = 0xF0151922;
    public static final int PANEL_ALT = 0xF01A1F2A;
    public static final int CARD = 0xFF1C212C;
    public static final int CARD_HOVER = 0xFF232938;
    public static final int BORDER = 0xFF2B3240;
    public static final int GRID = 0x332B3240;
    public static final int HUD_BG = 0xC80E1117;

    // --- Text --------------------------------------------------------------
    public static final int TEXT = 0xFFE8EAED;
    public static final int TEXT_DIM = 0xFF9AA0A6;
    public static final int TEXT_FAINT = 0xFF626873;

    // --- Accents -----------------------------------------------------------
    public static final int ACCENT = 0xFF7C9CFF;
    public static final int ACCENT_2 = 0xFF4FD1C5;
    public static final int GOOD = 0xFF7BD88F;
    public static final int WARN = 0xFFFFB347;
    public static final int BAD = 0xFFFF5C5C;
    public static final int SPIKE = 0xFFFF3B5C;

    // --- Spacing / geometry ---------------------------------------------------
    public static final int S1 = 4;
    public static final int S2 = 8;
    public static final int S3 = 12;
    public static final int S4 = 16;
    public static final int S6 = 24;

    /** Frame-time (in milliseconds) color: green inside the 120 Hz budget, yellow past 60, red past 30. */
    public static int frameColor(float millis) {
        // The thresholds are frame budgets at 120, 60 and 30 FPS, for example 1000/60 ≈ 16.7,
        // rounded up to 16.8.
        if (millis <= 8.4f) return GOOD;
        if (millis <= 16.8f) return 0xFFD4E157; // still a good 60 FPS
        if (millis <= 33.4f) return WARN;
        return BAD;
    }

    /** MSPT color: green up to 30 ms, yellow up to the 50-ms @ 20 TPS budget, red beyond. */
    public static int msptColor(double mspt) {
        // 50 ms is one tick at 20 TPS, so anything above it means the server is behind.
        if (mspt <= 30) return GOOD;
        if (mspt <= 50) return WARN;
        return BAD;
    }

    /** Sets the color's alpha byte. */
    public static int withAlpha(int color, int alpha) {
        // alpha must be 0..255. Larger values spill past the top byte and are lost.
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    /** Linear blend of two colors, {@code t} from 0 (a) to 1 (b). */
    public static int mix(int a, int b, float t) {
        // >>> keeps the alpha byte positive, whereas >> would sign-extend colors with alpha ≥
        // 0x80.
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        // t is not clamped, so values outside 0..1 can push channels out of byte range and corrupt
        // neighbors.
        return (int) (aa + (ba - aa) * t) << 24
                | (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8
                | (int) (ab + (bb - ab) * t);
    }
}
