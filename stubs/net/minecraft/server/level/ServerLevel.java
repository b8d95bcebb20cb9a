// Stand-in for Minecraft 26.2's ServerLevel. A tick runs the chunk cache tick (chunk ticks with their random
// ticks), scheduled block and fluid ticks, neighbor updates, entity ticks and block entity ticks, then sends
// the blocks that changed to the players in this level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;

import standin.game.Work;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final RandomSource random = RandomSource.create();
    /** Block or fluid ticks scheduled again every tick, like a clock (stand-in). */
    private final Map<BlockPos, Object> scheduled = new LinkedHashMap<>();
    private final List<BlockPos> neighborUpdaters = new ArrayList<>();
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public void scheduleTick(BlockPos pos, Object blockOrFluid) {
        scheduled.put(pos, blockOrFluid);
    }

    public void addNeighborUpdater(BlockPos pos) {
        neighborUpdaters.add(pos);
    }

    public void tick(BooleanSupplier haveTime) {
        chunkSource.tick(haveTime, true);
        // Every entry runs on every tick and is never removed; the game runs a scheduled tick
        // once, when it falls due.
        for (Map.Entry<BlockPos, Object> e : scheduled.entrySet()) {
            if (e.getValue() instanceof Fluid fluid) tickFluid(e.getKey(), fluid);
            else tickBlock(e.getKey(), (Block) e.getValue());
        }
        for (BlockPos pos : neighborUpdaters) {
            BlockState state = getBlockState(pos);
            state.handleNeighborChanged(this, pos, state.getBlock(), null, false);
            changed.add(pos);
        }
        for (Entity entity : List.copyOf(entities)) {
            if (!(entity instanceof ServerPlayer)) tickNonPassenger(entity);
        }
        tickBlockEntities();
        sendBlockChanges();
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        // Ticks every listed place on each call and ignores randomTickSpeed; the game picks that
        // many random blocks per chunk section.
        for (BlockPos pos : chunk.randomTicking()) getBlockState(pos).randomTick(this, pos, random);
    }

    public void tickBlock(BlockPos pos, Block block) {
        // Only spins for the place's work; the game calls the block's own tick.
        Work.spin(workAt(pos));
    }

    public void tickFluid(BlockPos pos, Fluid fluid) {
        Work.spin(workAt(pos));
    }

    /** One packet per section: a single change as a block update, more as a section update; light per chunk. */
    private void sendBlockChanges() {
        if (changed.isEmpty()) return;
        Map<String, List<BlockPos>> bySection = new LinkedHashMap<>();
        Set<Long> columns = new LinkedHashSet<>();
        for (BlockPos pos : changed) {
            bySection.computeIfAbsent((pos.getX() >> 4) + "," + (pos.getY() >> 4) + "," + (pos.getZ() >> 4),
                    k -> new ArrayList<>()).add(pos);
            columns.add(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        }
        changed.clear();
        for (ServerPlayer player : players()) {
            for (List<BlockPos> section : bySection.values()) {
                if (section.size() == 1) {
                    player.connection.send(new ClientboundBlockUpdatePacket(section.getFirst(), getBlockState(section.getFirst())));
                } else {
                    player.connection.send(new ClientboundSectionBlocksUpdatePacket(section,
                            section.stream().map(this::getBlockState).toList()));
                }
            }
            for (long column : columns) {
                player.connection.send(new ClientboundLightUpdatePacket(ChunkPos.getX(column), ChunkPos.getZ(column)));
            }
        }
    }
}
