// Stand-in for Minecraft 26.2's GameRenderer: extract captures the level's entities, block entities and
// particles and the GUI; render submits what was captured.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import standin.game.Work;

public class GameRenderer {
    private final Minecraft minecraft;
    private final LevelExtractor levelExtractor = new LevelExtractor();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final List<EntityRenderState> entityStates = new ArrayList<>();
    private final List<BlockEntityRenderState> blockEntityStates = new ArrayList<>();
    private final CameraRenderState cameraState = new CameraRenderState();
    private final ParticlesRenderState particlesState = new ParticlesRenderState();
    private final Camera camera = new Camera();
    private final Frustum frustum = new Frustum();
    private final PoseStack poseStack = new PoseStack();
    private final SubmitNodeCollector collector = new SubmitNodeCollector() {};
    private int slowMicros;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Makes the next frame that much slower, inside render (stand-in). */
    public void slowNextFrame(int micros) {
        slowMicros = micros;
    }

    public void extract(DeltaTracker deltaTracker, boolean advanceGameTime) {
        entityStates.clear();
        blockEntityStates.clear();
        ClientLevel level = minecraft.level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (level != null) {
            for (Entity entity : level.entitiesForRendering()) {
                EntityRenderState state = levelExtractor.extractEntity(entity, partialTick);
                if (state != null) entityStates.add(state);
            }
            for (BlockEntity blockEntity : level.blockEntities()) {
                BlockEntityRenderState state = blockEntityRenderDispatcher.tryExtractRenderState(blockEntity, partialTick, null, false);
                if (state != null) blockEntityStates.add(state);
            }
            minecraft.particleEngine.extract(particlesState, frustum, camera, partialTick);
        }
        minecraft.gui.extract(deltaTracker);
    }

    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        // Only entities and block entities are submitted; the level's sections, the particles and
        // the GUI captured by extract are not drawn here.
        Work.spin(slowMicros);
        slowMicros = 0;
        // Offsets are taken from the player's feet position without interpolation, whereas the
        // real camera sits at the interpolated eye position.
        double cx = minecraft.player == null ? 0 : minecraft.player.getX();
        double cy = minecraft.player == null ? 0 : minecraft.player.getY();
        double cz = minecraft.player == null ? 0 : minecraft.player.getZ();
        for (EntityRenderState state : entityStates) {
            entityRenderDispatcher.submit(state, cameraState, state.x - cx, state.y - cy, state.z - cz, poseStack, collector);
        }
        for (BlockEntityRenderState state : blockEntityStates) {
            blockEntityRenderDispatcher.submit(state, poseStack, collector, cameraState);
        }
    }
}
