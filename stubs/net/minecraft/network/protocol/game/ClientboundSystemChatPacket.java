// Stand-in for Minecraft 26.2's ClientboundSystemChatPacket: a chat line from the server.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Lacks Minecraft's overlay flag.
 */
public record ClientboundSystemChatPacket(Component content) implements Packet<ClientPacketListener> {
    public static final PacketType<ClientboundSystemChatPacket> TYPE = new PacketType<>(Identifier.parse("system_chat"));

    @Override
    public PacketType<ClientboundSystemChatPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientPacketListener handler) {
        handler.handleSystemChat(this);
    }
}
