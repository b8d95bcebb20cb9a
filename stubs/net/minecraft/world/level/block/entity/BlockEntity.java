// Stand-in for Minecraft 26.2's BlockEntity: its type, place and level, and the work it does (stand-in).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private final int work;
    private Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, int work) {
        this.type = type;
        this.worldPosition = pos;
        this.work = work;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Microseconds of work per tick, extraction and submission. */
    public int work() {
        return work;
    }
}
