package com.example.mymod.Divine.watcherhelmet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the watcher's figure, client-side only: a dimmed, greyish copy of the local player's own
 * skin standing at a chosen point and always turned to face the player's eyes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazeFigure {

    private static RemotePlayer puppet;
    private static ClientLevel puppetLevel;
    private static Vec3 at;
    private static boolean shown;

    private GazeFigure() {}

    /** Show the figure standing at the given point. */
    static void show(Vec3 position) {
        at = position;
        shown = true;
    }

    static void hide() {
        shown = false;
        at = null;
    }

    static boolean shown() { return shown && at != null; }

    /** Where its eye-line sits, for effects that want to come from it. */
    static Vec3 head() {
        // 1.62 is the standing player's eye height above the feet.
        return at == null ? Vec3.ZERO : at.add(0, 1.62, 0);
    }

    /**
     * Find a spot it could honestly be standing: a solid block below, no collision and no fluid where
     * a body would be. Searches up to 8 blocks above and below, nearest first, and returns null when
     * there is no such spot.
     */
    static Vec3 ground(ClientLevel level, Vec3 around) {
        BlockPos feet = BlockPos.containing(around);
        // Search order is the starting level, then one below, one above, two below, and so on.
        for (int dy = 0; dy <= 8; dy++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                BlockPos spot = feet.above(sign * dy);
                // A spot needs a sturdy top face beneath it and empty collision in two blocks
                // above, so a full body fits.
                boolean foot = level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP);
                boolean body = level.getBlockState(spot).getCollisionShape(level, spot).isEmpty();
                boolean head = level.getBlockState(spot.above()).getCollisionShape(level, spot.above()).isEmpty();
                boolean air = level.getFluidState(spot).isEmpty();
                if (foot && body && head && air) return Vec3.atBottomCenterOf(spot);
                if (dy == 0) break; // dy 0 is the same spot either sign.
            }
        }
        return null;
    }

    /**
     * Whether the player's eyes have a clear line, with no block in the way, to chest height of a
     * figure standing at a point.
     */
    static boolean inSight(Player p, Vec3 point) {
        Vec3 eye = p.getEyePosition();
        // 1.5 above the feet, near chest height for a standing body.
        Vec3 chest = point.add(0, 1.5, 0);
        // Uses visual block shapes and ignores fluids, so water does not block sight.
        return p.level().clip(new ClipContext(eye, chest, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !shown()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Rebuilt on a level change because the RemotePlayer is bound to the level it was made
        // with.
        if (puppet == null || puppetLevel != mc.level) {
            // A RemotePlayer with the local player's profile, used only to drive the player
            // renderer's model; it is never added to the world.
            puppet = new RemotePlayer(mc.level, mc.player.getGameProfile());
            puppet.setId(-1518);
            puppetLevel = mc.level;
        }

        // Always square with the eye, whatever the player does with their own.
        Vec3 toEye = mc.player.getEyePosition(event.getPartialTick()).subtract(head());
        // atan2 measures from +X; subtracting 90 turns it into Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(toEye.z, toEye.x) * Mth.RAD_TO_DEG) - 90f;
        // Negated because in Minecraft a negative pitch looks up.
        float pitch = (float) -(Mth.atan2(toEye.y, Math.sqrt(toEye.x * toEye.x + toEye.z * toEye.z)) * Mth.RAD_TO_DEG);

        puppet.setPos(at.x, at.y, at.z);
        // Old and current values match, so any interpolation at a partial tick lands on the same
        // spot.
        puppet.xOld = puppet.xo = at.x;
        puppet.yOld = puppet.yo = at.y;
        puppet.zOld = puppet.zo = at.z;
        puppet.setYRot(yaw);
        puppet.yRotO = yaw;
        puppet.yBodyRot = puppet.yBodyRotO = yaw;
        puppet.yHeadRot = puppet.yHeadRotO = yaw;
        puppet.setXRot(pitch);
        puppet.xRotO = pitch;

        // Lit with the light at its head, so it matches the surrounding darkness.
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(head()));
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        EntityRenderer<? super RemotePlayer> renderer = mc.getEntityRenderDispatcher().getRenderer(puppet);
        if (!(renderer instanceof PlayerRenderer skinned)) return;
        PlayerModel model = skinned.getModel();

        pose.pushPose();
        pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
        // Same transform as the living-entity renderer: turn by 180 minus body yaw, then flip X
        // and Y with the scale.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.scale(-1f, -1f, 1f);
        // The player renderer's own scale.
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        pose.translate(0f, -1.501f, 0f);

        model.crouching = false;
        model.riding = false;
        model.young = false;
        model.attackTime = 0f;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.setAllVisible(true);

        float limbSwing = 0f, limbSwingAmount = 0f, bob = 0f;
        // Body and head share one yaw, so the relative head yaw passed is 0; only pitch moves the
        // head.
        model.setupAnim(puppet, limbSwing, limbSwingAmount, bob, 0f, pitch);

        VertexConsumer sink = buffers.getBuffer(RenderType.entityCutoutNoCull(mc.player.getSkinTextureLocation()));
        // The colour multipliers dim the skin and shift it toward grey.
        model.renderToBuffer(pose, sink, light, OverlayTexture.NO_OVERLAY, 0.30f, 0.29f, 0.33f, 1f);

        pose.popPose();
        // Flushed at once because this draw happens outside the normal entity pass.
        buffers.endBatch();
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // The puppet never shows a name tag.
        if (puppet != null && event.getEntity() == puppet) {
            event.setResult(Event.Result.DENY);
        }
    }
}
