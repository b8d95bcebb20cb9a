// Stand-in for Minecraft 26.2's PacketListener.
package net.minecraft.network;

public interface PacketListener {
}
