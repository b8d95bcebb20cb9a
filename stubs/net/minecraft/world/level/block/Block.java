// Stand-in for Minecraft 26.2's Block (named through BuiltInRegistries.BLOCK).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private final BlockState defaultBlockState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }
}
