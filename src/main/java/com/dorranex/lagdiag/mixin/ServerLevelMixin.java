/*
 * Wraps four ServerLevel methods in one pattern. While Profiling.server is off the original runs
 * untimed; otherwise the call is timed with System.nanoTime, and a finally block passes the
 * elapsed nanoseconds to ServerProfiler even when the tick throws. Entity ticks pass the entity,
 * and chunk ticks pass only the duration. Scheduled block and fluid ticks pass the level, the
 * position and the block or fluid as the key.
 */
package com.dorranex.lagdiag.mixin;

import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.server.ServerProfiler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Server-side level work: entity ticks, chunk ticks and scheduled block/fluid ticks.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    @WrapMethod(method = "tickNonPassenger")
    private void lagdiag$entity(Entity entity, Operation<Void> original) {
        if (!Profiling.server) {
            original.call(entity);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(entity);
        } finally {
            // The entity instance itself is handed over, and the time covers the whole
            // tickNonPassenger call.
            ServerProfiler.entityTick(entity, System.nanoTime() - t);
        }
    }

    @WrapMethod(method = "tickChunk")
    private void lagdiag$chunk(LevelChunk chunk, int randomTickSpeed, Operation<Void> original) {
        if (!Profiling.server) {
            original.call(chunk, randomTickSpeed);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(chunk, randomTickSpeed);
        } finally {
            // The chunk is not passed on, so this time carries no chunk position.
            ServerProfiler.chunkTick(System.nanoTime() - t);
        }
    }

    /** Scheduled block tick, keyed by block. */
    @WrapMethod(method = "tickBlock")
    private void lagdiag$scheduledBlock(BlockPos pos, Block block, Operation<Void> original) {
        if (!Profiling.server) {
            original.call(pos, block);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(pos, block);
        } finally {
            // Casting this to ServerLevel reaches the level being ticked; block and fluid ticks
            // share scheduledTick and differ only in the key object.
            ServerProfiler.scheduledTick((ServerLevel) (Object) this, pos, block, System.nanoTime() - t);
        }
    }

    @WrapMethod(method = "tickFluid")
    private void lagdiag$scheduledFluid(BlockPos pos, Fluid fluid, Operation<Void> original) {
        if (!Profiling.server) {
            original.call(pos, fluid);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(pos, fluid);
        } finally {
            ServerProfiler.scheduledTick((ServerLevel) (Object) this, pos, fluid, System.nanoTime() - t);
        }
    }

}
