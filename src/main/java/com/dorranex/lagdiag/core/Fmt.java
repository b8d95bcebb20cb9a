/*
 * Formats durations, counts, byte sizes and fractions as short display strings, always with
 * Locale.ROOT so the decimal mark stays a dot whatever the JVM default locale. Each method tests
 * thresholds from the largest unit down and returns at the first match. Values below every
 * threshold, negatives included, fall through to the plain form.
 */
package com.dorranex.lagdiag.core;

import java.util.Locale;

public final class Fmt {
    private Fmt() {
    }

    /** Nanoseconds with adaptive magnitude. */
    public static String ns(double ns) {
        // Example: 2,500,000 ns reaches 1e6 and gives "2.50 ms"; 1,234 ns gives "1 µs".
        if (ns >= 1e6) return String.format(Locale.ROOT, "%.2f ms", ns / 1e6);
        if (ns >= 1e3) return String.format(Locale.ROOT, "%.0f µs", ns / 1e3);
        return String.format(Locale.ROOT, "%.0f ns", ns);
    }

    /** Milliseconds with adaptive precision. */
    public static String ms(double ms) {
        if (ms >= 100) return String.format(Locale.ROOT, "%.0f ms", ms);
        if (ms >= 10) return String.format(Locale.ROOT, "%.1f ms", ms);
        return String.format(Locale.ROOT, "%.2f ms", ms);
    }

    /** Count with k/M suffix. */
    public static String num(long n) {
        // 12,345 skips both M branches and gives "12k"; 1,234 gives "1.2k".
        if (n >= 10_000_000) return String.format(Locale.ROOT, "%.0fM", n / 1e6);
        if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1e6);
        if (n >= 10_000) return String.format(Locale.ROOT, "%.0fk", n / 1e3);
        if (n >= 1_000) return String.format(Locale.ROOT, "%.1fk", n / 1e3);
        return Long.toString(n);
    }

    /** Fractional counts below 100 keep one decimal; whole or large values use {@link #num(long)}. */
    public static String num(double n) {
        // Whole values such as 2.0 go through num(long) as "2", values of 100 or more are rounded
        // first so 150.7 becomes "151", and 2.5 gives "2.5".
        if (n >= 100 || n == Math.rint(n)) return num(Math.round(n));
        return String.format(Locale.ROOT, "%.1f", n);
    }

    /** Bytes with GB/MB/KB. */
    public static String bytes(long b) {
        // 3,145,728 bytes misses the GB test and gives "3.0 MB"; 2,048 bytes gives "2 KB".
        if (b >= 1024 * 1024 * 1024L) return String.format(Locale.ROOT, "%.2f GB", b / (1024.0 * 1024 * 1024));
        if (b >= 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024));
        if (b >= 1024) return String.format(Locale.ROOT, "%.0f KB", b / 1024.0);
        return b + " B";
    }

    /** Fraction 0..1 as percent. */
    public static String pct(double fraction) {
        return String.format(Locale.ROOT, "%.0f%%", fraction * 100);
    }

    /** Compact one-decimal number. */
    public static String f1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
