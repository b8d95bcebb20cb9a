/*
 * Times each section compile task on whatever thread runs it, and records the duration against
 * that section's coordinates through ChunkBuilds.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ChunkBuilds;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$CompileTask")
public abstract class CompileTaskMixin {

    @WrapMethod(method = "doTask")
    private SectionRenderDispatcher.RenderSection.SectionTask.SectionTaskResult lagdiag$compile(
            final SectionBufferBuilderPack buffers,
            final Operation<SectionRenderDispatcher.RenderSection.SectionTask.SectionTaskResult> original) {
        if (!Profiling.client) {
            return original.call(buffers);
        }
        final long t = System.nanoTime();
        try {
            return original.call(buffers);
        } finally {
            // The mixin class is not declared as a SectionTask, so this is cast through Object to
            // reach getRenderOrigin. Shifting right by 4 turns block coordinates into 16-block
            // section coordinates and rounds negatives down: x = 37 gives 2, and x = -20 gives -2.
            final BlockPos origin = ((SectionRenderDispatcher.RenderSection.SectionTask) (Object) this).getRenderOrigin();
            ChunkBuilds.record(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4,
                    System.nanoTime() - t);
        }
    }
}
