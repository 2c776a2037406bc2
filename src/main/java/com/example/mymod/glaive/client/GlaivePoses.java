package com.example.mymod.glaive.client;

import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.glaive.GlaiveItem;
import com.example.mymod.mount.MountEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Body poses for the technique presentation, so the body sells the technique and not just the glaive. */
public final class GlaivePoses {

    private GlaivePoses() {
    }

    /**
     * The whole-body tilt for a pose: the flip about the axis across the facing, the bank about the axis
     * across the side.
     *
     * @return the rotation, or null where there is nothing to turn
     */
    static Quaternionf tilt(GlaiveChoreo.Pose pose, float signX, float yaw) {
        // Wrapped to less than a whole turn.
        float flip = pose.flip() % 360.0F;
        // A signX of -1 mirrors the bank. Frame passes -1 for a left-handed player.
        float bank = pose.bank() * signX;
        // Below 0.01 degrees on both axes there is no turn, so callers must handle a null result.
        if (Math.abs(flip) < 0.01F && Math.abs(bank) < 0.01F) {
            return null;
        }
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f forward = GlaiveChoreo.toWorld(new Vector3f(0, 0, 1), yaw);
        Vector3f side = GlaiveChoreo.toWorld(new Vector3f(1, 0, 0), yaw);

        // Angles are in degrees, converted to radians here. The two axes are applied in this
        // order, and swapping them changes the result when both angles are nonzero.
        return new Quaternionf()
                .rotateAxis(flip * (float) (Math.PI / 180.0), new Vector3f(up).cross(forward).normalize())
                .rotateAxis(bank * (float) (Math.PI / 180.0), new Vector3f(up).cross(side).normalize());
    }

    /**
     * A model-space point, in pixels, carried into world space around the player: scaled, spun, turned to
     * the yaw, raised to the neck and tilted about the hips.
     */
    static Vector3f place(Vector3f point, GlaiveChoreo.Pose pose, float signX, float yaw, float scale) {
        // The spin is mirrored by signX like the bank.
        float spin = pose.spin() * signX * (float) (Math.PI / 180.0);
        // 0.05859375 is 0.9375 / 16, turning model pixels into blocks at the player model scale.
        Vector3f turned = GlaiveChoreo.rotY(new Vector3f(point).mul(0.05859375F), spin);
        // With scale 1 the point is raised by 1.4071876 - 0.9375 = 0.4696876.
        Vector3f world = GlaiveChoreo.toWorld(turned, yaw).add(0, NECK - scale * 0.9375F, 0);

        Quaternionf tilt = tilt(pose, signX, yaw);
        if (tilt != null) {
            // The tilt pivots at HIPS lowered by the same scale offset: shift down, rotate, shift
            // back.
            float above = HIPS - scale * 0.9375F;
            world.sub(0, above, 0);
            tilt.transform(world);
            world.add(0, above, 0);
        }
        return world;
    }

    /** Whether the entity is a player with a glaive in the main hand. */
    static boolean holds(LivingEntity entity) {
        // Only the main hand counts. A glaive in the off hand does not.
        return entity instanceof Player player && player.m_21205_().m_41720_() instanceof GlaiveItem;
    }

    /** The vanilla player model scale. */
    static final float PLAYER_SCALE = 0.9375F;

    /** The neck pivot's height above the ground, in blocks. */
    static final float NECK = 1.4071876F;

    /** The hip pivot's height above the ground, in blocks. The whole-body tilt turns about it. */
    static final float HIPS = 0.7040626F;

    /** Moves a part's pivot to a joint given with +y up; the model's y points down. */
    private static void pivot(ModelPart part, Vector3f joint) {
        // All three axes are negated, not only y.
        part.f_104200_ = -joint.x;
        part.f_104201_ = -joint.y;
        part.f_104202_ = -joint.z;
    }

    /**
     * Shape the body, legs and arms after the vanilla pose has filled them, while a glaive is held on foot,
     * on a mount, or during a performance.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (!holds(entity)) {
            return;
        }
        // Riding anything other than a MountEntity keeps the vanilla pose unless a performance is
        // running.
        if (entity.m_20159_() && !(entity.m_20202_() instanceof MountEntity)
                && GlaivePresentation.performance(entity.m_19879_()) == null) {
            return;
        }

        float partialTick = Minecraft.m_91087_().m_91296_();
        double time = GlaivePresentation.now(partialTick);
        GlaiveChoreo.Pose pose = GlaivePresentation.tpPose(entity, time);
        boolean left = GlaivePresentation.leftHanded(entity);
        GlaiveChoreo.Solve solve = GlaiveChoreo.solve(pose, left);
        float blend = GlaivePresentation.activity(entity.m_19879_(), time);
        // Crouching with no technique: leave the body and legs as vanilla set them.
        boolean idle = model.f_102817_ && blend < 0.01F;
        if (!idle) {
            model.f_102810_.f_104203_ = solve.lean();
            model.f_102810_.f_104204_ = -solve.twist();
            pivot(model.f_102810_, solve.neck());
            // The head and hat ride on the neck.
            model.f_102808_.f_104200_ = model.f_102809_.f_104200_ = -solve.neck().x;
            model.f_102808_.f_104201_ = model.f_102809_.f_104201_ = -solve.neck().y;
            model.f_102808_.f_104202_ = model.f_102809_.f_104202_ = -solve.neck().z;

            // backLeg is the leg opposite the main hand.
            ModelPart backLeg = left ? model.f_102813_ : model.f_102814_;
            ModelPart frontLeg = left ? model.f_102814_ : model.f_102813_;

            // Tuck is clamped to 0..1 because it is used as the blend weight. Legs are tucked only
            // when not riding.
            float tuck = Mth.m_14036_(solve.tuck(), 0.0F, 1.0F);
            if (tuck > 0.01F && !entity.m_20159_()) {
                // Drawn up under the body, blended from the vanilla walk swing.
                backLeg.f_104203_ = Mth.m_14179_(tuck, backLeg.f_104203_, -1.25F);
                frontLeg.f_104203_ = Mth.m_14179_(tuck, frontLeg.f_104203_, -0.55F);
                // Parted slightly sideways.
                backLeg.f_104205_ = Mth.m_14179_(tuck, backLeg.f_104205_, (left ? -1 : 1) * -0.12F);
                frontLeg.f_104205_ = Mth.m_14179_(tuck, frontLeg.f_104205_, (left ? -1 : 1) * 0.18F);
                backLeg.f_104204_ = frontLeg.f_104204_ = solve.twist() * 0.5F;
            } else if (blend > 0.01F && !entity.m_20159_()) {
                // Spread the legs by the solve, weighed by how planted the body is.
                float steer = planted(entity, partialTick);
                backLeg.f_104203_ -= blend * solve.frontLeg() * steer;
                frontLeg.f_104203_ += blend * solve.backLeg() * steer;

                // The weight is blend × steer. At full blend while standing still, the sideways
                // angle goes to 0.
                backLeg.f_104205_ = Mth.m_14179_(blend * steer, backLeg.f_104205_, 0.0F);
                frontLeg.f_104205_ = Mth.m_14179_(blend * steer, frontLeg.f_104205_, 0.0F);

                // Leg pivots at fixed spots under the hips.
                backLeg.f_104202_ = frontLeg.f_104202_ = 0.1F;
                backLeg.f_104201_ = frontLeg.f_104201_ = 12.0F;
            }
        }

        ModelPart mainArm = left ? model.f_102812_ : model.f_102811_;
        ModelPart offArm = left ? model.f_102811_ : model.f_102812_;
        // Shoulder pivots move only when not idle. The main arm's angles are always taken from the
        // solve while a glaive is held.
        if (!idle) {
            pivot(mainArm, solve.mainShoulder());
            pivot(offArm, solve.offShoulder());
        }

        mainArm.f_104203_ = solve.rx();
        mainArm.f_104204_ = solve.ry();
        mainArm.f_104205_ = solve.rz();

        // When offWeight is above 0.001 the off arm blends towards the solved grip. Otherwise it
        // gets the balance swing, and only while a technique is active.
        float off = solve.offWeight();
        if (off > 0.001F) {
            offArm.f_104203_ = Mth.m_14179_(off, offArm.f_104203_, solve.lx());
            offArm.f_104204_ = Mth.m_14179_(off, offArm.f_104204_, solve.ly());
            offArm.f_104205_ = Mth.m_14179_(off, offArm.f_104205_, solve.lz());
        } else if (blend > 0.01F) {
            // No grip for the off hand: swing it up and out for balance.
            float facing = left ? -1.0F : 1.0F;
            offArm.f_104203_ = Mth.m_14179_(blend, offArm.f_104203_, -0.3F);
            offArm.f_104205_ = Mth.m_14179_(blend, offArm.f_104205_, -facing * 0.5F);
        }
    }

    /**
     * How much the posed legs should still rule over the walk: 1 when not walking, falling towards 0.15
     * as the walk speed builds.
     */
    static float planted(LivingEntity entity, float partialTick) {
        // Walk amount × 2.2 is clamped to 0..1. E.g. 0.2 gives 0.44, so the result is 1 - 0.85 ×
        // 0.44 = 0.626. The floor of 0.15 is reached from about 0.455 upwards.
        float gait = Mth.m_14036_(entity.f_267362_.m_267711_(partialTick) * 2.2F, 0.0F, 1.0F);
        return 1.0F - 0.85F * gait;
    }

    /**
     * How far the body drops for the current technique, in pixels. Zero while riding, in the air, or with
     * no activity.
     */
    static float drop(LivingEntity entity, float partialTick) {
        if (!holds(entity) || entity.m_20159_() || !entity.m_20096_()) {
            return 0.0F;
        }
        double time = GlaivePresentation.now(partialTick);
        if (GlaivePresentation.activity(entity.m_19879_(), time) <= 0.001F) {
            return 0.0F;
        }
        // The hand flag is fixed to false in this solve.
        return GlaiveChoreo.solve(GlaivePresentation.tpPose(entity, time), false).drop()
                * planted(entity, partialTick);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private Frame() {
        }

        /**
         * Settles {@link GlaiveLayer#drawing} for this player, then lowers, tilts and spins the whole model
         * for the current technique.
         */
        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
                return;
            }

            // Set the layer's flag for this render and restore the previous value when the pose is restored.
            boolean held = holds(player);
            boolean showed = GlaiveLayer.drawing;
            PoseStack stack = event.getPoseStack();
            // The flag changes only when it differs, and only if onRestore accepted the callback
            // that puts the old value back. So every change has a matching restore.
            if (held != showed && EntityRenderScope.onRestore(stack, () -> GlaiveLayer.drawing = showed)) {
                GlaiveLayer.drawing = held;
            }
            // Nothing more to do without a glaive, but the flag above still had to be settled.
            if (!held) {
                return;
            }

            float drop = drop(player, event.getPartialTick());
            // Any change to the stack waits for savePose to succeed. The drop is in pixels and
            // divided by 16 for blocks, e.g. 8 gives 0.5.
            if (drop > 0.01F && EntityRenderScope.savePose(stack)) {
                stack.m_252880_(0.0F, -drop / 16.0F, 0.0F);
            }

            double time = GlaivePresentation.now(event.getPartialTick());
            if (GlaivePresentation.performance(player.m_19879_()) != null) {
                GlaiveChoreo.Pose pose = GlaivePresentation.tpPose(player, time);
                float signX = GlaivePresentation.leftHanded(player) ? -1.0F : 1.0F;
                // Tilt about the hips, against the interpolated body yaw.
                Quaternionf tilt = GlaivePoses.tilt(pose, signX,
                        Mth.m_14189_(event.getPartialTick(), player.f_20884_, player.f_20883_));
                // Shifting up to HIPS and back makes the tilt pivot at hip height rather than at
                // the feet.
                if (tilt != null && EntityRenderScope.savePose(stack)) {
                    stack.m_252880_(0.0F, HIPS, 0.0F);
                    stack.m_252781_(tilt);
                    stack.m_252880_(0.0F, -HIPS, 0.0F);
                }

                // Spin about the vertical axis, wrapped to less than a whole turn.
                float spin = pose.spin() % 360.0F;
                // The spin is mirrored by signX, and turns under 0.01 degrees are skipped.
                if (Math.abs(spin) > 0.01F && EntityRenderScope.savePose(stack)) {
                    stack.m_252781_(Axis.f_252436_.m_252977_(spin * signX));
                }
            }
        }
    }
}
