/*
 * Poses players who are in a Yukong sequence at render time: body lift and rotation, leg swing,
 * and a first-person hand offset. Each render samples ClientYukongState, turns the sample into a
 * YukongPoseProfile frame and uses that frame for all three effects. Leg swing works by saving
 * three float fields of the player's walk-animation state through reflection, overwriting them,
 * and handing a restore callback to EntityRenderScope. A reflective failure turns leg posing off
 * for the rest of the run with a single warning, while body and hand posing go on.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.yukong.YukongPoseProfile;
import com.example.mymod.yukong.YukongTuning;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/**
 * Client-side body, leg and first-person hand posing for players in a Yukong sequence.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus =
Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongPlayerPoseRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Resolved once when the class loads; resolve returns null for any field it cannot find.
     */
    private static final Field WALK_SPEED_OLD = resolve("f_267406_");
    private static final Field WALK_SPEED = resolve("f_267371_");
    private static final Field WALK_POSITION = resolve("f_267358_");
    /**
     * Starts true only if all three fields resolved; disableWalkRig can switch it off later, and
     * nothing switches it back on.
     */
    private static boolean walkRigAvailable = WALK_SPEED_OLD != null && WALK_SPEED != null && WALK_POSITION != null;
    private static boolean warned;

    private YukongPlayerPoseRenderer() {}

    /**
     * LOWEST priority makes this run after listeners of higher priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        ClientYukongState.PoseSample sample = ClientYukongState.pose(player.m_19879_(), event.getPartialTick());
        // A null sample means the player has no active pose, and the render is left untouched.
        if (sample == null) return;
        YukongPoseProfile.Frame frame = YukongPoseProfile.sample(
            sample.phase(), sample.leftStride(), sample.finalStride(), sample.progress()
        );

        if (walkRigAvailable) {
            WalkSnapshot snapshot = snapshot(player.f_267362_);
            // Fields are overwritten only after a snapshot exists and onRestore accepted the
            // restore callback, so every change has a matching undo.
            if (snapshot != null && EntityRenderScope.onRestore(event.getPoseStack(), () -> restore(snapshot))) {
                forceWalkFrame(player.f_267362_, frame, event.getPartialTick());
            }
        }

        PoseStack pose = event.getPoseStack();
        // Body transforms are pushed only when savePose returns true.
        if (EntityRenderScope.savePose(pose)) applyBodyTransform(pose, player, sample, frame, event.getPartialTick());
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        ClientYukongState.PoseSample sample = ClientYukongState.pose(
            minecraft.f_91074_.m_19879_(), event.getPartialTick()
        );
        if (sample == null) return;
        YukongPoseProfile.Frame frame = YukongPoseProfile.sample(
            sample.phase(), sample.leftStride(), sample.finalStride(), sample.progress()
        );
        // The main hand uses m_5737_ as it is; the off hand uses m_20828_ applied to it.
        HumanoidArm attackArm = event.getHand() == InteractionHand.MAIN_HAND
            ? minecraft.f_91074_.m_5737_()
            : minecraft.f_91074_.m_5737_().m_20828_();
        applyFirstPersonInertia(event.getPoseStack(), attackArm, sample, frame);
    }

    private static void applyBodyTransform(
        PoseStack pose,
        AbstractClientPlayer player,
        ClientYukongState.PoseSample sample,
        YukongPoseProfile.Frame frame,
        float partialTick
    ) {
        // Lifts the body, then moves to a point 0.9 higher and back after rotating, so yaw, pitch
        // and roll pivot around that point.
        pose.m_85837_(0.0, frame.bodyLift(), 0.0);
        pose.m_85837_(0.0, 0.9, 0.0);
        // During CHARGE no yaw correction is made; otherwise the body turns by the difference
        // between the interpolated body yaw and lockedYaw, passed through m_14177_.
        if (sample.phase() != YukongPoseProfile.Phase.CHARGE) {
            float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
            pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14177_(bodyYaw - sample.lockedYaw())));
        }
        pose.m_252781_(Axis.f_252529_.m_252977_(-frame.bodyPitchDegrees()));
        pose.m_252781_(Axis.f_252403_.m_252977_(frame.bodyRollDegrees()));
        pose.m_85837_(0.0, -0.9, 0.0);
    }

    private static void applyFirstPersonInertia(
        PoseStack pose,
        HumanoidArm attackArm,
        ClientYukongState.PoseSample sample,
        YukongPoseProfile.Frame frame
    ) {
        // With a right arm (1) on a left stride (-1), sideways is 0.72 times sway distance times
        // intensity; CHARGE scales everything by a further 0.72.
        float arm = attackArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float stride = sample.leftStride() ? -1.0F : 1.0F;
        float intensity = frame.firstPersonPulse();
        float chargeScale = sample.phase() == YukongPoseProfile.Phase.CHARGE ? 0.72F : 1.0F;
        float sideways = (arm * YukongTuning.FIRST_PERSON_SWAY_DISTANCE + stride * YukongTuning.FIRST_PERSON_SWAY_DISTANCE * 0.28F) * intensity * chargeScale;
        float released = YukongTuning.FIRST_PERSON_DIP_DISTANCE * intensity * chargeScale;
        // The dip moves along y and pulls back along z by 0.62 of the same amount.
        pose.m_252880_(sideways, released, -released * 0.62F);
        // Roll follows the same signs: a left arm (-1) on a right stride (+1) gives -0.76 times
        // the roll degrees.
        pose.m_252781_(Axis.f_252403_.m_252977_((arm + stride * 0.24F) * YukongTuning.FIRST_PERSON_ROLL_DEGREES * intensity * chargeScale));
    }

    /**
     * On failure this disables the leg rig and returns null, so the caller skips overwriting.
     */
    private static WalkSnapshot snapshot(WalkAnimationState walkAnimation) {
        try {
            return new WalkSnapshot(
                walkAnimation, WALK_SPEED_OLD.getFloat(walkAnimation), WALK_SPEED.getFloat(walkAnimation),
                WALK_POSITION.getFloat(walkAnimation)
            );
        } catch (ReflectiveOperationException exception) {
            disableWalkRig(exception);
            return null;
        }
    }

    /**
     * Old and current speed get the same value; position gets walkSpeed times (1 minus partialTick
     * bounded to 0..1) added, e.g. speed 0.8 at partialTick 0.25 adds 0.6.
     */
    private static void forceWalkFrame(WalkAnimationState walkAnimation, YukongPoseProfile.Frame frame, float partialTick) {
        try {
            WALK_SPEED_OLD.setFloat(walkAnimation, frame.walkSpeed());
            WALK_SPEED.setFloat(walkAnimation, frame.walkSpeed());
            WALK_POSITION.setFloat(
                walkAnimation, frame.walkPosition() + frame.walkSpeed() * (1.0F - Mth.m_14036_(partialTick, 0.0F, 1.0F))
            );
        } catch (ReflectiveOperationException exception) {
            disableWalkRig(exception);
        }
    }

    /**
     * Writes back the three values read by snapshot, into the same instance they came from.
     */
    private static void restore(WalkSnapshot snapshot) {
        try {
            WALK_SPEED_OLD.setFloat(snapshot.walkAnimation, snapshot.speedOld);
            WALK_SPEED.setFloat(snapshot.walkAnimation, snapshot.speed);
            WALK_POSITION.setFloat(snapshot.walkAnimation, snapshot.position);
        } catch (ReflectiveOperationException exception) {
            disableWalkRig(exception);
        }
    }

    /**
     * A RuntimeException from findField is logged once per field, and null is returned.
     */
    private static Field resolve(String field) {
        try {
            return ObfuscationReflectionHelper.findField(WalkAnimationState.class, field);
        } catch (RuntimeException exception) {
            LOGGER.warn("Yukong player walk-rig field {} is unavailable", field, exception);
            return null;
        }
    }

    /**
     * Every failure disables the rig, but only the first one is logged.
     */
    private static void disableWalkRig(Exception exception) {
        walkRigAvailable = false;
        if (!warned) {
            warned = true;
            LOGGER.warn("Yukong leg animation disabled; body and hand presentation remain active", exception);
        }
    }

    /**
     * Keeps the instance together with its values, so restore writes to the object that was read.
     */
    private record WalkSnapshot(WalkAnimationState walkAnimation, float speedOld, float speed, float position) {}
}
