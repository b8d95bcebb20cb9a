package com.dorranex.lagdiag.mixin;

import com.dorranex.lagdiag.core.ClientHooks;
import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.server.ServerProfiler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Times block-entity ticks run through {@code LevelChunk$BoundTickingBlockEntity}: server-side
 * ticks go to the server profiler, client-side ticks to the {@link ClientHooks} sink.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickingBlockEntityMixin {
    @Shadow @Final private BlockEntity blockEntity;

    @WrapMethod(method = "tick")
    private void lagdiag$tick(Operation<Void> original) {
        // level may be null; such ticks are treated as server side.
        Level level = blockEntity.getLevel();
        boolean client = level != null && level.isClientSide();
        // per-side gate: only time the tick when that side's profiler is on
        if (client ? !Profiling.client : !Profiling.server) {
            original.call();
            return;
        }
        long t0 = System.nanoTime();
        try {
            original.call();
        } finally {
            long ns = System.nanoTime() - t0;
            if (client) {
                // Read once, so a sink cleared at the same moment cannot lead to a call on null.
                var s = ClientHooks.sink;
                if (s != null) s.blockEntityTick(blockEntity, ns);
            } else {
                ServerProfiler.blockEntityTick(blockEntity, ns);
            }
        }
    }
}
