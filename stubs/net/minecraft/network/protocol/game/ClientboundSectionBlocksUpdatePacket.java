// Stand-in for Minecraft 26.2's ClientboundSectionBlocksUpdatePacket: several changed blocks of one section.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientPacketListener> {
    public static final PacketType<ClientboundSectionBlocksUpdatePacket> TYPE =
            new PacketType<>(Identifier.parse("section_blocks_update"));
    private final List<BlockPos> positions;
    private final List<BlockState> states;

    /**
     * Takes parallel lists, where Minecraft builds this packet from a section position, packed
     * positions and the chunk section.
     */
    public ClientboundSectionBlocksUpdatePacket(List<BlockPos> positions, List<BlockState> states) {
        this.positions = List.copyOf(positions);
        this.states = List.copyOf(states);
    }

    public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
        for (int i = 0; i < positions.size(); i++) consumer.accept(positions.get(i), states.get(i));
    }

    @Override
    public PacketType<ClientboundSectionBlocksUpdatePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientPacketListener handler) {
        handler.handleChunkBlocksUpdate(this);
    }
}
