/*
 * Times how long building the render state for one entity takes during level extraction, and
 * reports the elapsed nanoseconds with the entity to ClientProfiler when client profiling is on.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

    @WrapMethod(method = "extractEntity")
    private EntityRenderState lagdiag$extractEntity(final Entity entity, final float partialTicks,
                                                    final Operation<EntityRenderState> original) {
        if (!Profiling.client) {
            return original.call(entity, partialTicks);
        }
        final long t = System.nanoTime();
        // Unlike the block-entity extraction timer, this records every call, including calls that
        // return null or throw, because the recording sits in finally.
        try {
            return original.call(entity, partialTicks);
        } finally {
            ClientProfiler.entityExtract(entity, System.nanoTime() - t);
        }
    }
}
