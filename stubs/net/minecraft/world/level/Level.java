// Stand-in for Minecraft 26.2's Level: a dimension's chunks, blocks, entities and block entity tickers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Identifier.parse("the_end"));

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Microseconds of work the block at each place does per tick or update (stand-in). */
    private final Map<BlockPos, Integer> work = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract boolean isClientSide();

    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Fixed for every dimension here; in the game the nether and the end span 0 to 255.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public LevelChunk getChunk(int x, int z) {
        // Makes an empty chunk on first use; the game loads or generates it.
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(this));
    }

    /** The chunk if it is loaded, without loading it. */
    public LevelChunk getChunkIfLoaded(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    public BlockState getBlockState(BlockPos pos) {
        // A place never set gives null here, where the game gives air.
        return blocks.get(pos);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public int workAt(BlockPos pos) {
        return work.getOrDefault(pos, 0);
    }

    public void setWork(BlockPos pos, int micros) {
        work.put(pos, micros);
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
        getChunk(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        getChunk(blockEntity.getBlockPos().getX() >> 4, blockEntity.getBlockPos().getZ() >> 4).setBlockEntity(blockEntity);
    }

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        blockEntityTickers.add(ticker);
    }

    protected void tickBlockEntities() {
        for (TickingBlockEntity ticker : blockEntityTickers) ticker.tick();
    }
}
