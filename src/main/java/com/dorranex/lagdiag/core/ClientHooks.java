package com.dorranex.lagdiag.core;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Hook for client-side block-entity tick timings. While no sink is installed, the timings are
 * dropped.
 */
public final class ClientHooks {
    private ClientHooks() {}

    /** Receives the measured tick time of a client-side block entity. */
    public interface Sink {
        /**
         * Called after the tick has run, with the elapsed nanoTime difference.
         */
        void blockEntityTick(BlockEntity be, long ns);
    }

    /**
     * Volatile, so a sink installed on one thread is seen by the ticking thread; read it once into
     * a local before calling.
     */
    public static volatile Sink sink;
}
