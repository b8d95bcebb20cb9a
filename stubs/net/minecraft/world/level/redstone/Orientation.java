// Stand-in for Minecraft 26.2's redstone Orientation.
package net.minecraft.world.level.redstone;

public class Orientation {
}
