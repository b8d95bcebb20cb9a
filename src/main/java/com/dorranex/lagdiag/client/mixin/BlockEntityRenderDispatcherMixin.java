/*
 * Times two block-entity rendering stages while client profiling is on: building a render state
 * from a block entity, and submitting that state for drawing. Each wrapper checks Profiling.client
 * first and, when it is off, calls straight through to the original with no timing. Measured
 * durations in nanoseconds go to ClientProfiler, keyed by the block entity for extraction and by
 * its render state for submission.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {

    @WrapMethod(method = "tryExtractRenderState")
    private BlockEntityRenderState lagdiag$extract(final BlockEntity blockEntity, final float deltaTick,
                                                   final ModelFeatureRenderer.CrumblingOverlay breakProgress,
                                                   final boolean renderOutline,
                                                   final Operation<BlockEntityRenderState> original) {
        if (!Profiling.client) {
            return original.call(blockEntity, deltaTick, breakProgress, renderOutline);
        }
        final long t = System.nanoTime();
        final BlockEntityRenderState state = original.call(blockEntity, deltaTick, breakProgress, renderOutline);
        // Only calls that produce a state are recorded. A null result records nothing, and so does
        // an exception from the original, because this timing is not in a finally block.
        if (state != null) {
            ClientProfiler.blockEntityExtract(blockEntity, System.nanoTime() - t);
        }
        return state;
    }

    @WrapMethod(method = "submit")
    private void lagdiag$submit(final BlockEntityRenderState state, final PoseStack poseStack,
                                final SubmitNodeCollector collector, final CameraRenderState camera,
                                final Operation<Void> original) {
        if (!Profiling.client) {
            original.call(state, poseStack, collector, camera);
            return;
        }
        final long t = System.nanoTime();
        // The finally block records the time even when the original throws, and the exception
        // still propagates to the caller.
        try {
            original.call(state, poseStack, collector, camera);
        } finally {
            ClientProfiler.blockEntitySubmit(state, System.nanoTime() - t);
        }
    }
}
