// Stand-in for Minecraft 26.2's ServerGamePacketListenerImpl: the server's end of one player's connection.
// Packets go to the client's packet queue; payloads go as the bytes their codec wrote.
package net.minecraft.server.network;

import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    public final ServerPlayer player;
    private final ClientPacketListener client;
    private final Set<Identifier> clientChannels;

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientPacketListener client, Set<Identifier> clientChannels) {
        this.player = player;
        this.client = client;
        this.clientChannels = clientChannels;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<ClientPacketListener> packet) {
        client.receive(packet);
    }

    public boolean canReceive(Identifier channel) {
        return clientChannels.contains(channel);
    }

    public void sendPayload(CustomPacketPayload payload) {
        send(new ClientboundCustomPayloadPacket(payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload)));
    }

    /** On the server thread: a payload from the client. */
    public void handleCustomPayload(Identifier id, byte[] data) {
        if (player.level().getServer().isModded()) ServerPlayNetworking.receive(player, id, data);
    }

    /** On the server thread: a chat command from the client. */
    public void handleChatCommand(String command) {
        player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }
}
