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
        return at == null ? Vec3.f_82478_ : at.m_82520_(0, 1.62, 0);
    }

    /**
     * Find a spot it could honestly be standing: a solid block below, no collision and no fluid where
     * a body would be. Searches up to 8 blocks above and below, nearest first, and returns null when
     * there is no such spot.
     */
    static Vec3 ground(ClientLevel level, Vec3 around) {
        BlockPos feet = BlockPos.m_274446_(around);
        // Search order is the starting level, then one below, one above, two below, and so on.
        for (int dy = 0; dy <= 8; dy++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                BlockPos spot = feet.m_6630_(sign * dy);
                // A spot needs a sturdy top face beneath it and empty collision in two blocks
                // above, so a full body fits.
                boolean foot = level.m_8055_(spot.m_7495_()).m_60783_(level, spot.m_7495_(), Direction.UP);
                boolean body = level.m_8055_(spot).m_60812_(level, spot).m_83281_();
                boolean head = level.m_8055_(spot.m_7494_()).m_60812_(level, spot.m_7494_()).m_83281_();
                boolean air = level.m_6425_(spot).m_76178_();
                if (foot && body && head && air) return Vec3.m_82539_(spot);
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
        Vec3 eye = p.m_146892_();
        // 1.5 above the feet, near chest height for a standing body.
        Vec3 chest = point.m_82520_(0, 1.5, 0);
        // Uses visual block shapes and ignores fluids, so water does not block sight.
        return p.m_9236_().m_45547_(new ClipContext(eye, chest, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !shown()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Rebuilt on a level change because the RemotePlayer is bound to the level it was made
        // with.
        if (puppet == null || puppetLevel != mc.f_91073_) {
            // A RemotePlayer with the local player's profile, used only to drive the player
            // renderer's model; it is never added to the world.
            puppet = new RemotePlayer(mc.f_91073_, mc.f_91074_.m_36316_());
            puppet.m_20234_(-1518);
            puppetLevel = mc.f_91073_;
        }

        // Always square with the eye, whatever the player does with their own.
        Vec3 toEye = mc.f_91074_.m_20299_(event.getPartialTick()).m_82546_(head());
        // atan2 measures from +X; subtracting 90 turns it into Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.m_14136_(toEye.f_82481_, toEye.f_82479_) * Mth.RAD_TO_DEG) - 90f;
        // Negated because in Minecraft a negative pitch looks up.
        float pitch = (float) -(Mth.m_14136_(toEye.f_82480_, Math.sqrt(toEye.f_82479_ * toEye.f_82479_ + toEye.f_82481_ * toEye.f_82481_)) * Mth.RAD_TO_DEG);

        puppet.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Old and current values match, so any interpolation at a partial tick lands on the same
        // spot.
        puppet.f_19790_ = puppet.f_19854_ = at.f_82479_;
        puppet.f_19791_ = puppet.f_19855_ = at.f_82480_;
        puppet.f_19792_ = puppet.f_19856_ = at.f_82481_;
        puppet.m_146922_(yaw);
        puppet.f_19859_ = yaw;
        puppet.f_20883_ = puppet.f_20884_ = yaw;
        puppet.f_20885_ = puppet.f_20886_ = yaw;
        puppet.m_146926_(pitch);
        puppet.f_19860_ = pitch;

        // Lit with the light at its head, so it matches the surrounding darkness.
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(head()));
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        EntityRenderer<? super RemotePlayer> renderer = mc.m_91290_().m_114382_(puppet);
        if (!(renderer instanceof PlayerRenderer skinned)) return;
        PlayerModel model = skinned.m_7200_();

        pose.m_85836_();
        pose.m_85837_(at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_);
        // Same transform as the living-entity renderer: turn by 180 minus body yaw, then flip X
        // and Y with the scale.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        pose.m_85841_(-1f, -1f, 1f);
        // The player renderer's own scale.
        pose.m_85841_(0.9375f, 0.9375f, 0.9375f);
        pose.m_85837_(0f, -1.501f, 0f);

        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102608_ = 0f;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.m_8009_(true);

        float limbSwing = 0f, limbSwingAmount = 0f, bob = 0f;
        // Body and head share one yaw, so the relative head yaw passed is 0; only pitch moves the
        // head.
        model.m_6973_(puppet, limbSwing, limbSwingAmount, bob, 0f, pitch);

        VertexConsumer sink = buffers.m_6299_(RenderType.m_110458_(mc.f_91074_.m_108560_()));
        // The colour multipliers dim the skin and shift it toward grey.
        model.m_7695_(pose, sink, light, OverlayTexture.f_118083_, 0.30f, 0.29f, 0.33f, 1f);

        pose.m_85849_();
        // Flushed at once because this draw happens outside the normal entity pass.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // The puppet never shows a name tag.
        if (puppet != null && event.getEntity() == puppet) {
            event.setResult(Event.Result.DENY);
        }
    }
}
