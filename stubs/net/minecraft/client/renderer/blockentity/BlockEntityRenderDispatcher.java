// Stand-in for Minecraft 26.2's BlockEntityRenderDispatcher: extracts and submits block entity render states.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

import standin.game.Work;

/**
 * Always returns a state and ignores the tick delta, crumbling overlay and outline flag; Minecraft
 * returns null for a block entity that has no renderer.
 */
public class BlockEntityRenderDispatcher {
    public BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity, float deltaTick,
                                                        ModelFeatureRenderer.CrumblingOverlay breakProgress,
                                                        boolean renderOutline) {
        Work.spin(blockEntity.work());
        BlockEntityRenderState state = new BlockEntityRenderState();
        state.blockEntityType = blockEntity.getType();
        state.blockPos = blockEntity.getBlockPos();
        state.work = blockEntity.work();
        return state;
    }

    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        Work.spin(state.work);
    }
}
