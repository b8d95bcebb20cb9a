// Stand-in for Minecraft 26.2's BlockEntityRenderState.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderState {
    public BlockEntityType<?> blockEntityType;
    public BlockPos blockPos;
    /** Microseconds of work to submit it (stand-in). */
    public int work;
}
