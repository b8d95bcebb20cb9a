package com.dorranex.lagdiag.core;

/**
 * Opt-in flags for the client and server profilers.
 */
public final class Profiling {
    private Profiling() {
    }

    /**
     * Volatile, so flag changes reach the ticking threads; every hook reads the flag before
     * timing.
     */
    public static volatile boolean client;
    public static volatile boolean server;
}
