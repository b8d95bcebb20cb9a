// Stand-in for Minecraft 26.2's PacketType: a packet's id.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType<T extends Packet<?>>(Identifier id) {
}
