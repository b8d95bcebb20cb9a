// Stand-in for Minecraft 26.2's TickingBlockEntity.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void tick();
}
