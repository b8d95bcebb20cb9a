/*
 * Wraps two BlockStateBase methods so that each call is timed with System.nanoTime. The elapsed
 * time goes to ServerProfiler with the level, the position and the block behind this state. While
 * Profiling.server is off, the original runs without reading the clock.
 */
package com.dorranex.lagdiag.mixin;

import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.server.ServerProfiler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Times server-side random ticks and neighbor updates, keyed by block.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {
    @WrapMethod(method = "randomTick")
    private void lagdiag$randomTick(ServerLevel level, BlockPos pos, RandomSource random, Operation<Void> original) {
        // The volatile flag is read on every call, so a change takes effect from the next random
        // tick.
        if (!Profiling.server) {
            original.call(level, pos, random);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(level, pos, random);
        } finally {
            // At runtime this is the real block state, so the double cast through Object reaches
            // getBlock.
            Block block = ((BlockBehaviour.BlockStateBase) (Object) this).getBlock();
            ServerProfiler.randomTick(level, pos, block, System.nanoTime() - t);
        }
    }

    @WrapMethod(method = "handleNeighborChanged")
    private void lagdiag$neighbor(Level level, BlockPos pos, Block sourceBlock, Orientation wireOrientation,
            boolean movedByPiston, Operation<Void> original) {
        // Calls whose level is not a ServerLevel run untimed, so only server-side neighbor updates
        // reach the profiler.
        if (!Profiling.server || !(level instanceof ServerLevel)) {
            original.call(level, pos, sourceBlock, wireOrientation, movedByPiston);
            return;
        }
        var t = System.nanoTime();
        try {
            original.call(level, pos, sourceBlock, wireOrientation, movedByPiston);
        } finally {
            Block block = ((BlockBehaviour.BlockStateBase) (Object) this).getBlock();
            ServerProfiler.neighborUpdate(level, pos, block, System.nanoTime() - t);
        }
    }
}
