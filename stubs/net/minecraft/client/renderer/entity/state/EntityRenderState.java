// Stand-in for Minecraft 26.2's EntityRenderState: what extraction captured of an entity for drawing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    /** Microseconds of work to submit it (stand-in). */
    public int work;
}
