// Stand-in for Minecraft 26.2's LevelExtractor: captures each entity's render state.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import standin.game.Work;

public class LevelExtractor {
    public EntityRenderState extractEntity(Entity entity, float partialTicks) {
        Work.spin(entity.work());
        EntityRenderState state = new EntityRenderState();
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.work = entity.work();
        return state;
    }
}
