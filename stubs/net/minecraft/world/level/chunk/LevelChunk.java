// Stand-in for Minecraft 26.2's LevelChunk: its block entities (each ticked through a BoundTickingBlockEntity)
// and its random-ticking blocks.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import standin.game.Work;

public class LevelChunk {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<BlockPos> randomTicking = new ArrayList<>();

    public LevelChunk(Level level) {
        this.level = level;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        level.addBlockEntityTicker(new BoundTickingBlockEntity<>(blockEntity));
    }

    /** Blocks here that take random ticks. */
    public List<BlockPos> randomTicking() {
        return randomTicking;
    }

    class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;

        BoundTickingBlockEntity(T blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public void tick() {
            // Only spins for its work; the game's version also skips removed block entities and
            // calls the block's ticker.
            Work.spin(blockEntity.work());
        }
    }
}
