// Stand-in for Minecraft 26.2's Fluid (named through BuiltInRegistries.FLUID).
package net.minecraft.world.level.material;

public class Fluid {
}
