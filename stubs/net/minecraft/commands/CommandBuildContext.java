// Stand-in for Minecraft 26.2's CommandBuildContext (handed to command callbacks; the mod does not use it).
package net.minecraft.commands;

public interface CommandBuildContext {
}
