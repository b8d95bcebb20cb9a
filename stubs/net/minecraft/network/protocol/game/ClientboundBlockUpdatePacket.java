// Stand-in for Minecraft 26.2's ClientboundBlockUpdatePacket: one changed block.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientPacketListener> {
    public static final PacketType<ClientboundBlockUpdatePacket> TYPE = new PacketType<>(Identifier.parse("block_update"));
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public PacketType<ClientboundBlockUpdatePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientPacketListener handler) {
        handler.handleBlockUpdate(this);
    }
}
