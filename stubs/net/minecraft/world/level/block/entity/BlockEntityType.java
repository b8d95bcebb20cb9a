// Stand-in for Minecraft 26.2's BlockEntityType (named through BuiltInRegistries.BLOCK_ENTITY_TYPE).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
