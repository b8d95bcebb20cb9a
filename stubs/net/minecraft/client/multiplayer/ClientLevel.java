// Stand-in for Minecraft 26.2's ClientLevel: the client's copy of the player's dimension. Changed blocks mark
// their chunk section for a rebuild; particle sources spawn particles every tick (stand-in for ambient effects).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Map<String, BlockPos> dirtySections = new LinkedHashMap<>();
    private final List<ParticleSource> particleSources = new ArrayList<>();

    private static final class ParticleSource {
        final ParticleType<?> type;
        final double x, y, z, perTick;
        double due;

        ParticleSource(ParticleType<?> type, double x, double y, double z, double perTick) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.perTick = perTick;
        }
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public List<BlockEntity> blockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks()) all.addAll(chunk.getBlockEntities().values());
        return all;
    }

    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) tickNonPassenger(entity);
        tickBlockEntities();
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    @Override
    public void setBlock(BlockPos pos, BlockState state) {
        super.setBlock(pos, state);
        // Only the block's own section is marked, while the real client also marks the
        // neighbouring sections when the block lies on a section edge.
        dirtySections.putIfAbsent((pos.getX() >> 4) + "," + (pos.getY() >> 4) + "," + (pos.getZ() >> 4), pos);
    }

    /** A changed block of each section marked for a rebuild since the last call. */
    public List<BlockPos> takeDirtySections() {
        List<BlockPos> out = new ArrayList<>(dirtySections.values());
        dirtySections.clear();
        return out;
    }

    public void addParticleSource(ParticleType<?> type, double x, double y, double z, double perSecond) {
        particleSources.add(new ParticleSource(type, x, y, z, perSecond / 20.0));
    }

    /**
     * Particles come from the fixed sources, not from random blocks around the player as in the
     * real animateTick.
     */
    public void animateTick() {
        for (ParticleSource source : particleSources) {
            source.due += source.perTick;
            for (; source.due >= 1; source.due--) {
                Minecraft.getInstance().particleEngine.createParticle(source.type, source.x, source.y, source.z, 0, 0, 0);
            }
        }
    }
}
