// Stand-in for Minecraft 26.2's ParticleType; like a simple particle type, it is its own options.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> implements ParticleOptions {
    @Override
    public ParticleType<?> getType() {
        return this;
    }
}
