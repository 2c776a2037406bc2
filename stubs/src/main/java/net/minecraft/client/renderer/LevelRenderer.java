// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (plain replacement; the real game can't be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;

/** Keeps the block-breaking progress shown per breaker; draws nothing. There is no light engine: light is full. */
public class LevelRenderer {
    /**
     * Progress entries are only stored here: no tick expires them and nothing draws a crumbling
     * overlay, unlike the game, which drops entries that stop being updated.
     */
    private final Map<Integer, BlockPos> destroyingBlocks = new HashMap<>();
    private final Map<Integer, Integer> destroyProgress = new HashMap<>();
    private int f_109477_;

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    /**
     * The level seen from the camera: every entity but the camera's own body in first person, then the clouds. Forge's
     * RenderLevelStageEvent is posted after each stage the game draws (the sky, solid blocks, entities, particles, weather,
     * the whole level) with the view frustum of this pose and projection.
     */
    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline, Camera camera,
                          GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 cam = camera.m_90583_();
        Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), projectionMatrix);
        frustum.m_113002_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        ForgeHooksClient.dispatchRenderStage(RenderLevelStageEvent.Stage.AFTER_SKY, this, poseStack, projectionMatrix, f_109477_, camera, frustum);
        ForgeHooksClient.dispatchRenderStage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, this, poseStack, projectionMatrix, f_109477_, camera, frustum);
        minecraft.m_91290_().m_114408_(minecraft.f_91073_, camera, null);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Every entity of the level is drawn, with no frustum or distance check, unlike the game,
        // which skips entities outside the view.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity != camera.m_90592_() || camera.m_90594_()) {
                m_109517_(entity, cam.f_82479_, cam.f_82480_, cam.f_82481_, partialTick, poseStack, buffers);
            }
        }
        buffers.m_109911_();
        ForgeHooksClient.dispatchRenderStage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, this, poseStack, projectionMatrix, f_109477_, camera, frustum);
        ForgeHooksClient.dispatchRenderStage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, this, poseStack, projectionMatrix, f_109477_, camera, frustum);
        m_253054_(poseStack, projectionMatrix, partialTick, cam.f_82479_, cam.f_82480_, cam.f_82481_);
        ForgeHooksClient.dispatchRenderStage(RenderLevelStageEvent.Stage.AFTER_WEATHER, this, poseStack, projectionMatrix, f_109477_, camera, frustum);
        ForgeHooksClient.dispatchRenderStage(RenderLevelStageEvent.Stage.AFTER_LEVEL, this, poseStack, projectionMatrix, f_109477_, camera, frustum);
    }

    /** A client tick: the render tick that RenderLevelStageEvent carries. */
    public void m_109823_() {
        f_109477_++;
    }

    private void m_109517_(Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack poseStack,
                           MultiBufferSource buffers) {
        double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
        double y = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
        // The light passed is always full, looked up at the entity's block, unlike the game, which
        // asks the dispatcher for the entity's own light.
        Minecraft.m_91087_().m_91290_().m_114384_(entity, x - camX, y - camY, z - camZ, entity.m_5675_(partialTick), partialTick,
                poseStack, buffers, m_109541_(entity.m_9236_(), entity.m_20183_()));
    }

    /** The cloud layer (nothing is drawn). */
    public void m_253054_(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick, double camX, double camY, double camZ) {
    }

    public void m_109774_(int breakerId, BlockPos pos, int progress) {
        if (progress >= 0 && progress < 10) {
            destroyingBlocks.put(breakerId, pos.m_7949_());
            destroyProgress.put(breakerId, progress);
        } else {
            destroyingBlocks.remove(breakerId);
            destroyProgress.remove(breakerId);
        }
    }
}
