// Stand-in for Minecraft 26.2's ParticlesRenderState (passed along; the mod does not read it).
package net.minecraft.client.renderer.state.level;

public class ParticlesRenderState {
}
