// Stand-in for Minecraft 26.2's Vec3.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
