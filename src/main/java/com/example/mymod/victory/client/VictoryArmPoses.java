package com.example.mymod.victory.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

// Client-side paired arm pose for the Victory's charged casts, applied to
// both arms of the vanilla humanoid model.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryArmPoses {
    /**
     * This stays null until client setup has run, and poseFor returns null until then.
     */
    private static HumanoidModel.ArmPose pose;

    private VictoryArmPoses() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The guard keeps a repeated setup call from creating the pose a second time.
            if (pose != null) {
                return;
            }
            // The second argument marks the pose as two-handed.
            pose = HumanoidModel.ArmPose.create(
                "FANTASYWEAPONS_VICTORY", true, VictoryArmPoses::apply);
        });
    }

    public static HumanoidModel.ArmPose poseFor(LivingEntity living) {
        if (pose == null || living == null) {
            return null;
        }
        // Both block checks run before state, so charged casts reach the custom pose only through
        // state.
        VictoryCast cast = VictoryVisualRenderer.cast(living.m_19879_());
        if (cast != null && !cast.hasCharge() && cast.selfActive) {
            // An active self-cast without a charge uses the vanilla block pose.
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (living.m_6117_() && (cast == null || !cast.hasCharge())) {
            // Any other non-charge item use also keeps the vanilla block pose.
            return HumanoidModel.ArmPose.BLOCK;
        }
        // The custom pose is used only while state has a frame to show.
        return state(living) == null ? null : pose;
    }

    /**
     * Returns {@code {pitch, rightYaw, leftYaw, roll, blend}} for the current
     * frame, or {@code null} when no charged cast animation is running.
     */
    private static float[] state(LivingEntity living) {
        VictoryCast cast = VictoryVisualRenderer.cast(living.m_19879_());
        // Canceled or chargeless casts never animate.
        if (cast == null || !cast.hasCharge() || cast.canceled()) {
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        double now = minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
        // Phases are tested latest first: second, follow, first, then charge. The first match
        // wins.
        if (cast.hasSecond() && now >= cast.secondAt) {
            double age = now - cast.secondAt;
            float scene = VictoryBrush.smooth(VictoryBrush.span(age, 8.0, 8.0));
            float keep = 1f - scene;
            // Returning null once fully faded hands the arms back to the vanilla pose.
            if (keep <= 0f) {
                return null;
            }
            float follow = VictoryBrush.easeInOut(
                (float) Mth.m_14008_(age / 4.0, 0.0, 1.0));
            float v = Mth.m_14179_(follow, -0.95f, 1f);
            return new float[] {-1.45f, v, v, 0.10f, keep};
        }
        if (cast.hasFollow() && now >= cast.followAt) {
            // Follow-up: blend into the centered forward hold.
            float hold = VictoryBrush.smooth(
                VictoryBrush.span(now, cast.followAt, 4.0));
            return new float[] {-1.45f, -0.95f, -0.95f, 0.10f, hold};
        }
        if (cast.hasFirst() && now >= cast.firstAt) {
            double age = now - cast.firstAt;
            // A follow-up keeps the launch marker for 30 instead of 10 before fading.
            float marker = 1f - VictoryBrush.smooth(
                VictoryBrush.span(age, cast.followUp ? 30.0 : 10.0, 8.0));
            if (marker <= 0f) {
                return null;
            }
            float launch = VictoryBrush.easeIn(
                (float) Mth.m_14008_(age / 3.0, 0.0, 1.0));
            return new float[] {
                Mth.m_14179_(launch, -3.10f, -0.95f), 0f, 0f,
                Mth.m_14179_(launch, 0.32f, 0.12f), marker
            };
        }
        // A NaN holdAt means there was no hold, so the fold is timed from chargeAt instead.
        float fold = VictoryBrush.smooth(VictoryBrush.span(
            now, Double.isNaN(cast.holdAt) ? cast.chargeAt : cast.holdAt, 4.0));
        // On release the arms swing from the charge spread into the raised pose.
        float loose = cast.released()
            ? VictoryBrush.easeOut(VictoryBrush.span(now, cast.releaseAt,
                cast.releaseTicks))
            : 0f;
        // Each pair holds the charge value first and the raised value second, chosen by loose.
        float spread = Mth.m_14179_(loose, -1.15f, -3.10f);
        float yaw = Mth.m_14179_(loose, -0.5f, 0f);
        float yawRight = Mth.m_14179_(loose, 0.5f, 0f);
        float roll = Mth.m_14179_(loose, 0f, 0.32f);
        return new float[] {spread, yaw, yawRight, roll, fold};
    }

    private static void apply(
        HumanoidModel<?> model, LivingEntity actor, HumanoidArm arm
    ) {
        // Leave the camera entity alone in first person.
        Minecraft minecraft = Minecraft.m_91087_();
        if (actor == minecraft.m_91288_()
            && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // Only the main-arm call poses both arms, so they are set once per frame.
        if (arm != actor.m_5737_()) {
            return;
        }
        // The second part uses s[2] and a negated roll, so the two arms mirror each other.
        float[] s = state(actor);
        if (s == null) {
            return;
        }
        set(model.f_102811_, s[0], s[1], s[3], s[4]);
        set(model.f_102812_, s[0], s[2], -s[3], s[4]);
    }

    /**
     * Blends each rotation axis of the part toward the target by the given
     * amount.
     */
    private static void set(
        ModelPart part, float x, float y, float z, float a
    ) {
        // An amount of 0 leaves the part as vanilla posed it, and 1 sets the target exactly.
        part.f_104203_ = Mth.m_14179_(a, part.f_104203_, x);
        part.f_104204_ = Mth.m_14179_(a, part.f_104204_, y);
        part.f_104205_ = Mth.m_14179_(a, part.f_104205_, z);
    }
}
