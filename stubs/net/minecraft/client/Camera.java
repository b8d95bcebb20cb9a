// Stand-in for Minecraft 26.2's Camera (passed along; the mod does not read it).
package net.minecraft.client;

public class Camera {
}
