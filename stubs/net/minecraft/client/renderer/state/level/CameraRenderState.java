// Stand-in for Minecraft 26.2's CameraRenderState (passed along; the mod does not read it).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
