// Stand-in for Minecraft 26.2's ChatFormatting (the styles the mod uses).
package net.minecraft;

public enum ChatFormatting {
    AQUA, GOLD, GRAY, GREEN, RED, WHITE, YELLOW
}
