/*
 * Measures the particle engine while client profiling is on. Ticking and render-state extraction
 * are both timed, and both durations go to the same ClientProfiler.particles sink, so they add
 * into one particle cost. After each tick, the live particle total is summed across the
 * render-type groups and stored in ClientProfiler.particleCount. Particle creation requests are
 * also counted by particle type.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {

    /**
     * Shadowed map from render type to particle group. Only its values are read, to add up the
     * groups' sizes.
     */
    @Shadow @Final private Map<ParticleRenderType, ParticleGroup<?>> particles;

    @WrapMethod(method = "tick")
    private void lagdiag$tick(final Operation<Void> original) {
        if (!Profiling.client) {
            original.call();
            return;
        }
        final long t = System.nanoTime();
        try {
            original.call();
        } finally {
            ClientProfiler.particles(System.nanoTime() - t);
            // The count is taken after the tick, so it reflects particles that the tick added or
            // removed; for example, groups of 120 and 30 give 150. It runs in finally, so it is
            // refreshed even if the tick throws.
            int count = 0;
            for (final ParticleGroup<?> group : this.particles.values()) {
                count += group.size();
            }
            ClientProfiler.particleCount = count;
        }
    }

    @WrapMethod(method = "extract")
    private void lagdiag$extract(final ParticlesRenderState out, final Frustum frustum, final Camera camera,
                                 final float partialTickProgress, final Operation<Void> original) {
        if (!Profiling.client) {
            original.call(out, frustum, camera, partialTickProgress);
            return;
        }
        final long t = System.nanoTime();
        try {
            original.call(out, frustum, camera, partialTickProgress);
        } finally {
            ClientProfiler.particles(System.nanoTime() - t);
        }
    }

    @Inject(method = "createParticle", at = @At("HEAD"))
    private void lagdiag$spawn(final ParticleOptions particleOptions, final double x, final double y,
                               final double z, final double xSpeed, final double ySpeed, final double zSpeed,
                               final CallbackInfoReturnable<Particle> cir) {
        // Injected at HEAD, this records each call before the original body runs, so every request
        // is counted whatever the method then returns.
        if (Profiling.client) {
            ClientProfiler.particleSpawn(particleOptions.getType());
        }
    }
}
