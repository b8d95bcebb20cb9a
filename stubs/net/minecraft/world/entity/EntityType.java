// Stand-in for Minecraft 26.2's EntityType (named through BuiltInRegistries.ENTITY_TYPE).
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
