// Stand-in for Minecraft 26.2's ClientPacketListener: the client's end of the connection. Packets from the
// server wait in the packet queue until the game thread handles them; what the client sends runs on the
// server thread.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener implements PacketListener {
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final Set<Identifier> serverChannels;
    private volatile ServerGamePacketListenerImpl serverSide;

    public ClientPacketListener(Minecraft minecraft, MinecraftServer server, Set<Identifier> serverChannels) {
        this.minecraft = minecraft;
        this.server = server;
        this.serverChannels = serverChannels;
    }

    /** Links the server's end of this connection (set on the server thread when the player is added). */
    public void setServerSide(ServerGamePacketListenerImpl serverSide) {
        this.serverSide = serverSide;
    }

    public void receive(Packet<ClientPacketListener> packet) {
        minecraft.packetProcessor().scheduleIfPossible(this, packet);
    }

    public boolean canSend(Identifier channel) {
        return serverChannels.contains(channel);
    }

    public void sendPayload(Identifier id, byte[] data) {
        // Payloads and commands run directly on the server's thread, with no encoding or network
        // connection.
        server.execute(() -> serverSide.handleCustomPayload(id, data));
    }

    public void sendCommand(String command) {
        server.execute(() -> serverSide.handleChatCommand(command));
    }

    private boolean current() {
        return minecraft.getConnection() == this && minecraft.level != null;
    }

    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        if (current()) minecraft.level.setBlock(packet.getPos(), packet.getBlockState());
    }

    public void handleChunkBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet) {
        if (current()) packet.runUpdates((pos, state) -> minecraft.level.setBlock(pos, state));
    }

    /**
     * Light updates are ignored here; the real handler updates the level's light engine.
     */
    public void handleLightUpdatePacket(ClientboundLightUpdatePacket packet) {
    }

    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        if (current()) ClientPlayNetworking.receive(packet.id(), packet.data());
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.gui.addMessage(packet.content());
    }
}
