// Stand-in for Minecraft 26.2's ParticleEngine: particle groups by render type, ticked, extracted and spawned
// into. How much work a particle of each type does is set by the stand-in world.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleRenderType, ParticleGroup<?>> particles = new HashMap<>();
    private final Map<ParticleType<?>, Integer> work = new HashMap<>();

    public void setWork(ParticleType<?> type, int micros) {
        work.put(type, micros);
    }

    public void tick() {
        for (ParticleGroup<?> group : particles.values()) group.tickParticles();
    }

    public void extract(ParticlesRenderState out, Frustum frustum, Camera camera, float partialTickProgress) {
        for (ParticleGroup<?> group : particles.values()) group.extractParticles();
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z,
                                   double xSpeed, double ySpeed, double zSpeed) {
        // Every type makes a particle, added at once to one group; the real engine needs a
        // registered provider and adds new particles at the next tick.
        Particle particle = new Particle(work.getOrDefault(options.getType(), 0));
        ((ParticleGroup<Particle>) particles.computeIfAbsent(ParticleRenderType.SINGLE_QUADS, t -> new ParticleGroup<>()))
                .add(particle);
        return particle;
    }

    public void clearParticles() {
        particles.clear();
    }
}
