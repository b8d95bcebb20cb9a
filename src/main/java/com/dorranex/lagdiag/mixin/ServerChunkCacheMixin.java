/*
 * Measures the wall time of each ServerChunkCache.tick call and passes only the elapsed
 * nanoseconds to ServerProfiler.chunkCacheTick, with no level or key attached.
 */
package com.dorranex.lagdiag.mixin;

import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.server.ServerProfiler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerChunkCache;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Times the server chunk cache tick.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    @WrapMethod(method = "tick")
    private void lagdiag$tick(BooleanSupplier haveTime, boolean fullChunkGeneration, Operation<Void> original) {
        // With the flag off, the call passes straight through without reading the clock.
        if (!Profiling.server) {
            original.call(haveTime, fullChunkGeneration);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(haveTime, fullChunkGeneration);
        } finally {
            // Kept in finally so that a throwing tick is still timed before its exception
            // continues.
            ServerProfiler.chunkCacheTick(System.nanoTime() - t);
        }
    }
}
