// Stand-in for Minecraft 26.2's Frustum (passed along; the mod does not read it).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
