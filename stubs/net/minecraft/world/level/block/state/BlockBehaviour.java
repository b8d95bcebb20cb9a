// Stand-in for Minecraft 26.2's BlockBehaviour and BlockStateBase: a random tick or a neighbor update does the
// work of the block at that place.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.redstone.Orientation;

import standin.game.Work;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        private final Block block;

        protected BlockStateBase(Block block) {
            this.block = block;
        }

        public Block getBlock() {
            return block;
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            Work.spin(level.workAt(pos));
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block sourceBlock, Orientation orientation,
                                          boolean movedByPiston) {
            Work.spin(level.workAt(pos));
        }
    }
}
