// Stand-in for Minecraft 26.2's ClientboundCustomPayloadPacket: a mod payload, carried as the bytes its codec wrote.
package net.minecraft.network.protocol.common;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Carries an id and encoded bytes, unlike Minecraft, whose packet holds the CustomPacketPayload
 * itself.
 */
public record ClientboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet<ClientPacketListener> {
    public static final PacketType<ClientboundCustomPayloadPacket> TYPE = new PacketType<>(Identifier.parse("custom_payload"));

    @Override
    public PacketType<ClientboundCustomPayloadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientPacketListener handler) {
        handler.handleCustomPayload(this);
    }
}
