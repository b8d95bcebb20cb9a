// Stand-in for Minecraft 26.2's ClientboundLightUpdatePacket: new light for one chunk column.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Carries only the column coordinates and none of the light data that Minecraft's packet holds.
 */
public record ClientboundLightUpdatePacket(int x, int z) implements Packet<ClientPacketListener> {
    public static final PacketType<ClientboundLightUpdatePacket> TYPE = new PacketType<>(Identifier.parse("light_update"));

    @Override
    public PacketType<ClientboundLightUpdatePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientPacketListener handler) {
        handler.handleLightUpdatePacket(this);
    }
}
