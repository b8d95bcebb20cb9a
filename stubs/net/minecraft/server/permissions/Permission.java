// Stand-in for Minecraft 26.2's Permission: here, the operator level it needs.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
