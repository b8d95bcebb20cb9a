/*
 * Times the submission of each entity's render state while client profiling is on, and passes the
 * elapsed nanoseconds with the state to ClientProfiler. When profiling is off, the original runs
 * with no timing.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    @WrapMethod(method = "submit")
    private void lagdiag$submit(final EntityRenderState state, final CameraRenderState camera,
                                final double dx, final double dy, final double dz,
                                final PoseStack poseStack, final SubmitNodeCollector collector,
                                final Operation<Void> original) {
        if (!Profiling.client) {
            original.call(state, camera, dx, dy, dz, poseStack, collector);
            return;
        }
        // The measured span covers the whole original submit call for this one entity. The finally
        // block records it even when that call throws, and the arguments are forwarded unchanged
        // and in the same order.
        final long t = System.nanoTime();
        try {
            original.call(state, camera, dx, dy, dz, poseStack, collector);
        } finally {
            ClientProfiler.entitySubmit(state, System.nanoTime() - t);
        }
    }
}
