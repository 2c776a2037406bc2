/*
 * Turns Golden Rush effect state from GoldenRushVisualEffects into lance poses. sample checks the
 * entity's rush first, then its throw or lunge motion, then its choir, and blends the first active
 * one out of REST into a Frame. getArmPose and apply use that frame for the third-person arm, and
 * firstPerson uses it for the held item, all sampled with the same clock. lean reads the rush
 * directly and tilts the whole player model. The custom arm pose sits in the static pose field,
 * which client setup creates once, and a null frame means the consumers of sample leave the model
 * as it is.
 */
package com.example.mymod.GoldenRush.client;

import com.example.mymod.ModEntityTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/** Arm, first-person and body poses for the Golden Rush lance. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GoldenRushPoses {
    /**
     * The third-person pose is offered only for the main hand and only while sample yields a
     * frame, and the first-person item is moved only for the arm equal to player.m_5737_().
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // pose stays null until client setup has run, so no custom pose is reported before
            // then.
            if (hand != InteractionHand.MAIN_HAND || pose == null) return null;
            Frame frame = sample(entity.m_19879_(),
                    GoldenRushVisualEffects.now(Minecraft.m_91087_().m_91296_()));
            // The frame is only checked for null here, and its values reach the model later
            // through apply, the pose's callback.
            return frame == null ? null : pose;
        }

        @Override public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                HumanoidArm arm, ItemStack itemStack, float partialTick,
                float equipProgress, float swingProgress) {
            if (arm == player.m_5737_()) {
                firstPerson(poseStack, player, arm, partialTick);
            }
            // Let Forge apply the vanilla item-swing/equip transforms.
            return false;
        }
    };

    /**
     * Created once in Setup.clientSetup with apply as its callback.
     */
    private static HumanoidModel.ArmPose pose;

    /** First-person pivot the held item is rotated around. */
    private static final float PIVOT_X = 0.56F;
    private static final float PIVOT_Y = -0.52F;
    private static final float PIVOT_Z = -0.72F;

    private GoldenRushPoses() {}

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs this on the main thread after the parallel setup event, and the
            // null check stops a repeated setup from creating a second GOLDEN_RUSH_LANCE pose.
            event.enqueueWork(() -> {
                if (pose == null) {
                    pose = HumanoidModel.ArmPose.create(
                            "GOLDEN_RUSH_LANCE", false, GoldenRushPoses::apply);
                }
                EntityRenderers.m_174036_(ModEntityTypes.GOLDEN_SPEAR.get(), GoldenSpearRenderer::new);
            });
        }
    }

    /** A blendable pose for the first-person item and the third-person arm. */
    record Frame(float toward, float lift, float depth,
                 float pitch, float yaw, float roll,
                 float armX, float armY, float reach,
                 float twist, float weight) {
        /**
         * REST has weight 0 and every target has weight 1, so a mixed frame's weight runs from 0
         * to 1 with the blend factor.
         */
        static final Frame REST = new Frame(0F, 0F, 0F,
                0F, 0F, 0F, -0.31F, 0F, 0F, 0F, 0F);

        /**
         * Builds a new frame with each of the eleven components blended between this and other by
         * t, and changes neither frame.
         */
        Frame mix(Frame other, float t) {
            return new Frame(Mth.m_14179_(t, toward, other.toward),
                    Mth.m_14179_(t, lift, other.lift),
                    Mth.m_14179_(t, depth, other.depth),
                    Mth.m_14179_(t, pitch, other.pitch),
                    Mth.m_14179_(t, yaw, other.yaw),
                    Mth.m_14179_(t, roll, other.roll),
                    Mth.m_14179_(t, armX, other.armX),
                    Mth.m_14179_(t, armY, other.armY),
                    Mth.m_14179_(t, reach, other.reach),
                    Mth.m_14179_(t, twist, other.twist), Mth.m_14179_(t, weight, other.weight));
        }
    }

    /**
     * In these key poses the first six components move and rotate the first-person item, armX and
     * armY set the third-person arm, reach is added to an arm position field in apply, and twist
     * turns the body.
     */
    private static final Frame GUARD = new Frame(0.05F, 0.05F, 0.02F,
            -34F, 12F, 5F, -0.55F, -0.12F, 0F, 0F, 1F);
    private static final Frame JAB = new Frame(0.10F, 0.08F, -0.46F,
            -44F, 15F, 5F, -0.75F, -0.10F, -2.2F, -0.30F, 1F);
    private static final Frame COUCH = new Frame(0.12F, 0.02F, -0.16F,
            -56F, 10F, 0F, -0.30F, -0.14F, -1F, -0.35F, 1F);
    private static final Frame THROW_BACK = new Frame(-0.06F, 0.15F, 0.22F,
            26F, -12F, -8F, -2.90F, 0.10F, 1F, 0.35F, 1F);
    private static final Frame THROW_OUT = new Frame(0.12F, 0.02F, -0.42F,
            -54F, 14F, 4F, -1.10F, -0.12F, -2F, -0.40F, 1F);
    private static final Frame LUNGE = new Frame(0.14F, 0F, -0.55F,
            -58F, 16F, 0F, -0.90F, -0.12F, -2.6F, -0.45F, 1F);

    /**
     * An active rush wins over a throw or lunge motion, which wins over the choir, and null comes
     * back when none applies or the choir's presence is zero or below.
     */
    static Frame sample(int entityId, double time) {
        RushRenderer.Rush rush = GoldenRushVisualEffects.rush(entityId);
        if (rush != null) {
            float weight = rush.poseWeight(time);
            if (weight > 0F) {
                // Couched pose with a small vertical bob while rushing.
                float bob = 0.012F * (float) Math.sin(time * 9.0D);
                Frame brush = new Frame(COUCH.toward, COUCH.lift + bob, COUCH.depth,
                        COUCH.pitch, COUCH.yaw, COUCH.roll, COUCH.armX, COUCH.armY,
                        COUCH.reach, COUCH.twist, 1F);
                return Frame.REST.mix(brush, weight);
            }
        }

        GoldenRushVisualEffects.Motion motion =
                GoldenRushVisualEffects.motion(entityId);
        if (motion != null && !motion.finished(time)) {
            float t = motion.progress(time);
            // A throw winds back to THROW_BACK until 0.36, snaps to THROW_OUT over the next 0.20
            // with easeOut, then settles over the last 0.44, so t = 0.46 feeds easeOut (0.46 -
            // 0.36) / 0.20 = 0.5.
            if (motion.type() == GoldenRushVisualEffects.MotionType.THROW) {
                if (t < 0.36F) {
                    return Frame.REST.mix(THROW_BACK,
                            RadianceBrush.smooth(t / 0.36F));
                }
                if (t < 0.56F) {
                    return THROW_BACK.mix(THROW_OUT,
                            RadianceBrush.easeOut((t - 0.36F) / 0.20F));
                }
                return THROW_OUT.mix(Frame.REST,
                        RadianceBrush.smooth((t - 0.56F) / 0.44F));
            }
            // Any other motion type plays as a lunge: it goes out over the first 0.22 of progress
            // (t = 0.11 gives easeOut(0.5)) and returns over the remaining 0.78.
            if (t < 0.22F) {
                return Frame.REST.mix(LUNGE,
                        RadianceBrush.easeOut(t / 0.22F));
            }
            return LUNGE.mix(Frame.REST,
                    RadianceBrush.smooth((t - 0.22F) / 0.78F));
        }

        HymnRenderer.Choir choir = GoldenRushVisualEffects.choir(entityId);
        if (choir == null) return null;
        float weight = choir.presence(time);
        if (weight <= 0F) return null;
        Frame active = GUARD;
        // A negative thrust progress means no thrust is running, which leaves the plain guard.
        float progress = choir.thrust(time);
        if (progress >= 0F) {
            float anticipation = RadianceBrush.smooth(progress / 0.18F);
            float strike = RadianceBrush.easeOut((progress - 0.18F) / 0.24F);
            float recovery = RadianceBrush.smooth((progress - 0.42F) / 0.58F);
            // Before 0.18 the blend is -0.12 times anticipation, drawing the lance back. After
            // that it is the strike eased in over 0.24 and faded by recovery from 0.42 on, so
            // progress 0.30 gives strike easeOut(0.5).
            float blend = progress < 0.18F ? -0.12F * anticipation
                    : strike * (1F - recovery);
            // Even and odd strike indices mirror the jab, shifting toward by 0.05, yaw by 5 and
            // armY by 0.08 in opposite directions.
            float side = (choir.strikeIndex & 1) == 0 ? 1F : -1F;
            Frame attack = new Frame(JAB.toward + 0.05F * side,
                    JAB.lift, JAB.depth, JAB.pitch, JAB.yaw + 5F * side,
                    JAB.roll, JAB.armX, JAB.armY + 0.08F * side,
                    JAB.reach, JAB.twist, 1F);
            // A negative blend builds a wound-up guard directly, so blend -0.12 adds 0.06 to depth
            // and 4.8 to pitch and sets reach to 0.72.
            active = blend >= 0F ? GUARD.mix(attack, blend)
                    : new Frame(GUARD.toward, GUARD.lift, GUARD.depth - blend * 0.5F,
                    GUARD.pitch - blend * 40F, GUARD.yaw, GUARD.roll,
                    GUARD.armX, GUARD.armY, -blend * 6F, GUARD.twist, 1F);
        }
        // The choir's presence fades the whole result in from REST.
        return Frame.REST.mix(active, weight);
    }

    /**
     * With no frame or a weight of 0 or below, poseStack is left untouched.
     */
    private static void firstPerson(PoseStack poseStack, LocalPlayer player,
                                    HumanoidArm arm, float partialTick) {
        Frame f = sample(player.m_19879_(),
                GoldenRushVisualEffects.now(partialTick));
        if (f == null || f.weight <= 0F) return;
        // side mirrors toward, the pivot's x, yaw and roll for the left arm. lift, depth, pitch
        // and the pivot's y and z are not mirrored.
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float px = side * PIVOT_X;

        // Move the first-person grip, then rotate the item around the pivot.
        poseStack.m_252880_(-side * f.toward, f.lift, f.depth);
        // Moving to the pivot, rotating and moving back makes the yaw, pitch and roll rotations
        // turn about the pivot instead of the current origin.
        poseStack.m_252880_(px, PIVOT_Y, PIVOT_Z);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * f.yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(f.pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * f.roll));
        poseStack.m_252880_(-px, -PIVOT_Y, -PIVOT_Z);
    }

    /**
     * The arm pose calls this during posing, and it changes nothing when sample returns null.
     */
    private static void apply(HumanoidModel<?> model,
                              LivingEntity entity, HumanoidArm side) {
        Frame f = sample(entity.m_19879_(),
                GoldenRushVisualEffects.now(Minecraft.m_91087_().m_91296_()));
        if (f == null) return;
        float weight = f.weight;
        boolean right = side == HumanoidArm.RIGHT;
        float outward = right ? 1F : -1F;
        ModelPart arm = right ? model.f_102811_ : model.f_102812_;

        // Blend the posing arm toward the frame by the frame's weight.
        arm.f_104203_ = Mth.m_14179_(weight, arm.f_104203_, f.armX);
        arm.f_104204_ = Mth.m_14179_(weight, arm.f_104204_, outward * f.armY);
        // The third rotation field is pulled toward 0, reaching it at full weight.
        arm.f_104205_ = Mth.m_14179_(weight, arm.f_104205_, 0F);

        // Twisting the body carries both shoulders around with it.
        float twist = outward * f.twist * weight;
        // A near-zero twist is skipped, so the body and both shoulders keep their existing values
        // outside twisting poses.
        if (Math.abs(twist) > 0.0001F) {
            model.f_102810_.f_104204_ = twist;
            // Both shoulders are placed from the twist angle, mirrored and scaled by 5, and both
            // arms' rotations also gain the same twist.
            model.f_102811_.f_104202_ = Mth.m_14031_(twist) * 5F;
            model.f_102811_.f_104200_ = -Mth.m_14089_(twist) * 5F;
            model.f_102812_.f_104202_ = -Mth.m_14031_(twist) * 5F;
            model.f_102812_.f_104200_ = Mth.m_14089_(twist) * 5F;
            model.f_102811_.f_104204_ += twist;
            model.f_102812_.f_104204_ += twist;
        }
        // reach is added after the twist step because that step overwrites this field. For
        // example, JAB's reach of -2.2 at weight 0.5 moves it by -1.1.
        arm.f_104202_ += f.reach * weight;
    }

    @SubscribeEvent
    public static void lean(RenderPlayerEvent.Pre event) {
        RushRenderer.Rush rush =
                GoldenRushVisualEffects.rush(event.getEntity().m_19879_());
        if (rush == null) return;
        float weight = rush.poseWeight(GoldenRushVisualEffects.now(event.getPartialTick()));
        Vec3 d = rush.direction;
        double horizontal = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // This check runs before the direction is divided by horizontal, which keeps that division
        // away from zero.
        if (weight <= 0F || horizontal < 0.001D) return;

        // Lean the body along the horizontal rush direction, pivoting 0.9 blocks up.
        float pitch = (float) Math.toRadians(24D) * weight * (float) horizontal;
        Vec3 tilt = RadianceBrush.UP.m_82537_(new Vec3(d.f_82479_ / horizontal, 0D,
                d.f_82481_ / horizontal));
        PoseStack pose = event.getPoseStack();
        pose.m_85837_(0D, 0.9D, 0D);
        pose.m_252781_(new Quaternionf().rotateAxis(pitch,
                (float) tilt.f_82479_, (float) tilt.f_82480_, (float) tilt.f_82481_));
        pose.m_85837_(0D, -0.9D, 0D);
    }
}
