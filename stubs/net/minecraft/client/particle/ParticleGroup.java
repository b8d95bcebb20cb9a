// Stand-in for Minecraft 26.2's ParticleGroup: the live particles of one render type.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleGroup<P extends Particle> {
    private final List<P> particles = new ArrayList<>();

    public int size() {
        return particles.size();
    }

    /**
     * No particle cap here; the real engine drops the oldest past its limit.
     */
    public void add(P particle) {
        particles.add(particle);
    }

    public void tickParticles() {
        particles.removeIf(p -> !p.tick());
    }

    public void extractParticles() {
        for (P particle : particles) particle.extract();
    }
}
