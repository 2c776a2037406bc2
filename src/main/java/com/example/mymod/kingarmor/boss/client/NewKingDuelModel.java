/*
 * Poses the king's humanoid parts each frame from one of three sources: choreography keyframes
 * solved with hit recoil, a procedural pose for the current duel move, or the inherited pose when
 * no move or meteor throw is active. m_6973_ computes recoil before posing, because setupDuel
 * reads it, and afterwards adds recoil tilts and CourtPoses on top. A procedural move computes
 * target arm, torso and leg angles from the move's age and mixes them into the inherited pose by a
 * weight that ramps in and out. Per king, a Transition remembers the last pose drawn, so a change
 * of move or start tick eases over about four ticks from that snapshot.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.anim.HitRecoil;
import com.example.mymod.client.anim.TurnSteps;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.example.mymod.kingarmor.relic.client.MeteorVfxRenderer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Humanoid rig posed from choreography keyframes or procedural duel poses. */
final class NewKingDuelModel extends HumanoidModel<NewKingBossEntity> {

    /**
     * Kept so that setupDuel can reset every part under it before posing.
     */
    private final ModelPart root;
    /**
     * Weak keys let one shared model keep separate transition state for each king without holding
     * the entity.
     */
    private final Map<NewKingBossEntity, Transition> transitions = new WeakHashMap<>();
    /**
     * Set at the start of each m_6973_ and read inside setupDuel through HitRecoil.onPose. It is
     * null when HitRecoil reports nothing.
     */
    private float[] recoil;
    /**
     * Holds the keyframe solve from the current frame, or null when the procedural or idle path
     * ran. m_6973_ checks it so the recoil is not added twice.
     */
    KingChoreo.Solve solved;

    NewKingDuelModel(ModelPart root) {
        super(root);
        this.root = root;
    }

    @Override
    public void m_6973_(NewKingBossEntity king, float limbSwing, float limbSwingAmount,
                      float ageInTicks, float netHeadYaw, float headPitch) {
        // ageInTicks minus f_19797_ gives the partial tick that HitRecoil is sampled at.
        float partialTick = ageInTicks - king.f_19797_;
        recoil = recoil(king, partialTick);
        setupDuel(king, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // A non-null array must hold at least two entries, because both recoil[0] and recoil[1]
        // are read. The z tilt on f_102810_ and f_102808_ is added on both paths.
        if (recoil != null) {
            f_102810_.f_104205_ += recoil[1] * 0.04F;
            f_102808_.f_104205_ += recoil[1] * 0.09F;
            if (solved == null) {
                f_102810_.f_104203_ -= recoil[0] * 0.07F;
                f_102810_.f_104204_ -= recoil[1] * 0.05F;
                f_102808_.f_104203_ -= recoil[0] * 0.12F;
            } // Solved poses already include the recoil.
            f_102809_.m_104315_(f_102808_);
        }
        // Applied last, after recoil, so court poses act on the finished pose.
        CourtPoses.apply(this, king, ageInTicks);
    }

    private static float[] recoil(NewKingBossEntity king, float now) {
        return HitRecoil.of(king, now);
    }

    private void setupDuel(NewKingBossEntity king, float limbSwing, float limbSwingAmount,
                           float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset every part to its default pose before posing.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // The inherited pose is computed first. Keyframes overwrite it, while procedural moves mix
        // into it.
        super.m_6973_(king, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float partial = ageInTicks - king.f_19797_;
        // limbSwingAmount is scaled by 1.6 and passed through m_14036_ with bounds 0 and 1 before
        // sampling.
        KingChoreo.Pose keyframe = KingChoreo.sample(king, partial,
                limbSwing, Mth.m_14036_(limbSwingAmount * 1.6F, 0f, 1f));
        // Cleared every frame, so a solve from an earlier frame cannot stop m_6973_ from adding
        // recoil.
        solved = null;
        if (keyframe != null) {
            solved = KingChoreo.solve(
                    HitRecoil.onPose(keyframe, recoil),
                    KingChoreo.weapon(king));
            boolean mounted = KingRide.mounted(king);
            boolean dyingOrWaking = king.f_20919_ > 0 || KingChoreo.awakening(king);
            // This value goes to apply as its vanillaArm flag. It is true while mounted, during
            // any duel move, while f_20919_ is positive, or while awakening.
            boolean suppressMainHand = mounted
                    || king.duelMove() != RoyalDuelMove.NONE
                    || dyingOrWaking;
            apply(solved, suppressMainHand, mounted);
            // Step turns only while idle.
            if (!mounted && king.duelMove() == RoyalDuelMove.NONE && !dyingOrWaking) {
                TurnSteps.apply(this, king, partial);
            }
            // All three return paths end with this same f_102809_.m_104315_(f_102808_) call.
            f_102809_.m_104315_(f_102808_);
            return;
        }
        RoyalDuelMove move = king.duelMove();
        float preThrowAge = MeteorVfxRenderer.preThrowAge(king, partial);
        float releaseAge = MeteorVfxRenderer.releaseAge(king, partial);
        // A negative preThrowAge or releaseAge means that throw stage is not running. With no move
        // and neither stage running, only the inherited pose and the transition blend apply.
        if (move == RoyalDuelMove.NONE
                && preThrowAge < 0f
                && releaseAge < 0f) {
            blend(king, ageInTicks);
            f_102809_.m_104315_(f_102808_);
            return;
        }

        float age = king.duelAge(partial);
        // Smooth attack start and return prevent vanilla and duel poses from snapping together.
        float linger = move.external ? 3 : 10;
        // The ramp-in argument goes from 0 at age -6 to 1 at age 0. The ramp-out argument is 0 at
        // age duration - linger and 1 at age duration. For example, with duration 40 on a
        // non-external move (linger 10), the fade starts at age 30 and ends at 40.
        float blend = move == RoyalDuelMove.NONE
                ? 1f
                : smooth((age + 6f) / 6f)
                        * (1f - smooth((age - move.duration + linger) / linger));

        // These are the resting targets. Each move branch overwrites only some of them, and the
        // rest keep these values.
        float rightX = -0.55f;
        float rightY = -0.15f;
        float rightZ = 0.12f;
        float leftX = -0.45f;
        float leftY = 0.18f;
        float leftZ = -0.12f;
        float torsoX = 0f;
        float torsoY = 0f;
        float legX = 0f;

        if (move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP) {
            float crouch = move == RoyalDuelMove.HEAVY_LEAP ? 20f : 8f;
            float airborne = move == RoyalDuelMove.HEAVY_LEAP ? 18f : 14f;
            // For HEAVY_LEAP the load argument reaches 1 at age 18 and falls back over ages 20 to
            // 27; for LEAP it peaks at 6, and its fall starts at 8.
            float load = smooth(age / (crouch - 2f)) * (1f - smooth((age - crouch) / 7f));
            // The progress term is bounded to 0..1, so leap stays at 0 until age reaches crouch
            // and peaks at the middle of the air time. For HEAVY_LEAP, that is at age 20 + 18 / 2
            // = 29.
            float leap = (float) Math.sin(Math.PI
                    * Mth.m_14036_((age - crouch) / airborne, 0f, 1f));
            rightX = -0.7f - 1.8f * load;
            leftX = -0.4f - 1.6f * load;
            torsoX = 0.25f * load;
            legX = 0.5f * load + 0.7f * leap;
            // Lowers the body by 1.5 * load. The arms and head are later placed from this offset.
            f_102810_.f_104201_ += 1.5f * load;
        } else if (move == RoyalDuelMove.VICTORY && age >= 20f) {
            // The arguments run from 0 to 1 over these spans: item from age 20 to 30, stand from
            // 67 to 72, settle from 76 to 100.
            float item = smooth((age - 20f) / 10f);
            float stand = smooth((age - 67f) / 5f);
            float settle = smooth((age - 76f) / 24f);
            rightX = Mth.m_14179_(item, -0.6f, -2.95f) + 2.3f * stand - 0.05f * settle;
            leftX = rightX + 0.08f;
            rightY = -0.18f;
            leftY = 0.25f;
            rightZ = 0.09f;
            leftZ = -0.09f;
            torsoX = -0.09f * item + 0.42f * stand * (1f - settle);
            legX = 0.22f * stand;
        } else if (move == RoyalDuelMove.MOON) {
            float raise = smooth(age / 30f);
            rightX = -0.8f - 0.9f * raise;
            leftX = -0.7f - 0.6f * raise;
            torsoY = -0.2f * raise;
            if (age >= 27f) {
                // The swing index is 0 below age 32, 1 below age 35, and 2 after that. Each
                // swing's hit argument rises over the three ticks before its hitTick.
                int swing = age < 32f ? 0 : age < 35f ? 1 : 2;
                float hit = smooth((age - (move.hitTick(swing) - 3)) / 3f);
                // The middle swing (index 1) flips side, so the three cuts alternate direction.
                float side = swing == 1 ? -1f : 1f;
                rightY = side * (-1f + 2f * hit);
                rightZ = side * (0.3f - 0.6f * hit);
                torsoY = side * (-0.3f + 0.6f * hit);
                rightX = -1.1f;
            }
        } else if (move == RoyalDuelMove.AXE_BREAKER) {
            // The chop is split at age 26: a first chop between ages 14 and 20, then a lift, a
            // second chop from age 46, and a settle from age 54.
            if (age < 26f) {
                float chop = smooth((age - 14f) / 6f);
                rightX = 0.1f - 2.1f * chop;
                leftX = -0.3f - 1.5f * chop;
                torsoX = 0.28f - 0.42f * chop;
                torsoY = -0.2f + 0.35f * chop;
                legX = 0.25f;
            } else {
                float lift = smooth((age - 26f) / 10f);
                float chop = smooth((age - 46f) / 4f);
                float settle = smooth((age - 54f) / 14f);
                float raisedX = -2f - 0.95f * lift + 2.8f * chop;
                // Despite its name, raisedY is the left arm's X angle and sits 0.13 above the
                // right arm's.
                float raisedY = raisedX + 0.13f;
                torsoX = (-0.18f * lift + 0.58f * chop) * (1f - settle);
                legX = 0.48f * chop * (1f - settle);
                rightX = Mth.m_14179_(settle, raisedX, -0.55f);
                leftX = Mth.m_14179_(settle, raisedY, -0.45f);
            }
        } else if (move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.SPEAR_DRIVE) {
            // hitTick(0) is treated as the thrust and hitTick(1) as the impact. The pose switches
            // to the cut phase nine ticks after the thrust.
            int telegraph = move.hitTick(0);
            int impact = move.hitTick(1);
            boolean spear = move == RoyalDuelMove.SPEAR_DRIVE;
            if (age < telegraph + 9) {
                float load = smooth(age / (telegraph - 6f));
                float thrust = smooth((age - telegraph + 6f) / 6f);
                float settle = smooth((age - telegraph - 2f) / 7f);
                rightX = -0.7f - 0.4f * load - 0.45f * thrust;
                rightY = -0.45f * load + 0.4f * thrust;
                leftX = spear ? -1.25f : -0.6f;
                leftY = spear ? 0.45f : 0.2f;
                torsoY = -0.42f * load + 0.65f * thrust;
                torsoX = 0.28f * thrust * (1f - settle);
                legX = 0.5f * thrust * (1f - settle);
            } else {
                // The sidestep starts 14 ticks before impact, the cut spans the four ticks before
                // impact, and the settle runs from 3 ticks after impact to 15.
                float sidestep = smooth((age - impact + 14f) / 8f);
                float cut = smooth((age - impact + 4f) / 4f);
                float settle = smooth((age - impact - 3f) / 12f);
                float launchX = -1.05f;
                float supportX = spear ? -1f : -0.6f;
                float rightYPose = 0.95f * sidestep - 1.9f * cut;
                float rightZPose = -0.22f + 0.44f * cut;
                float torsoYPose = 0.4f * sidestep - 0.85f * cut;
                torsoX = 0.12f * cut;
                legX = 0.25f * cut;
                rightX = Mth.m_14179_(settle, launchX, -0.55f);
                leftX = supportX;
                rightY = rightYPose * (1f - settle);
                rightZ = rightZPose;
                leftY = -rightYPose * 0.5f;
                torsoY = torsoYPose * (1f - settle);
            }
        } else if (!move.external) {
            // A strike counts only while age lies between 14 ticks before and 15 ticks after its
            // hitTick. When two windows overlap, the later strike overwrites the earlier one's
            // values.
            for (int strike = 0; strike < move.hitCount(); strike++) {
                float tick = age - move.hitTick(strike);
                if (tick < -14f || tick > 15f) continue;
                float windup = smooth((tick + 14f) / 9f);
                float swing = smooth((tick + 4f) / 4f);
                float followThrough = smooth((tick - 3f) / 12f);
                float sideFactor = strike == 1 ? -1f : 1f;
                float rightRaise;
                float leftPlant;
                float bodyLean;
                // The third strike (index 2) of AXE and SWORD is an overhead blow.
                boolean overhead = (move == RoyalDuelMove.AXE && strike == 2)
                        || (move == RoyalDuelMove.SWORD && strike == 2);
                if (overhead) {
                    // Overhead strike leaves the sideways arm and torso angles untouched.
                    rightRaise = -0.55f - 2.25f * windup + 2.05f * swing;
                    leftPlant = rightRaise + 0.15f;
                    bodyLean = 0.32f * swing;
                    legX = 0.24f * swing;
                } else {
                    rightRaise = -0.55f - 0.95f * windup + 0.3f * swing;
                    rightY = sideFactor * (-0.9f * windup + 1.9f * swing);
                    rightZ = sideFactor * (0.22f + 0.45f * windup - 0.85f * swing);
                    leftPlant = -0.5f - 0.48f * windup;
                    leftY = -rightY * 0.45f;
                    torsoY = sideFactor * (-0.38f * windup + 0.77f * swing);
                    bodyLean = 0.08f * swing;
                    legX = 0.18f * swing;
                }
                // followThrough's argument goes from 0 at 3 ticks after the hit to 1 at 15 ticks
                // after. The resting values -0.55 and -0.45 match the defaults set above.
                rightX = Mth.m_14179_(followThrough, rightRaise, -0.55f);
                // In the overhead branch, rightY, rightZ, leftY and torsoY are not assigned, so
                // these lines scale the defaults or the previous strike's values.
                rightY *= 1f - followThrough;
                rightZ *= 1f - followThrough;
                leftX = Mth.m_14179_(followThrough, leftPlant, -0.45f);
                leftY *= 1f - followThrough;
                torsoX = bodyLean * (1f - followThrough);
                torsoY *= 1f - followThrough;
            }
        } else if (move == RoyalDuelMove.FOX) {
            float stalk = smooth((age - 10f) / 30f);
            // trapped's rise spans ages 50 to 53, and its fall spans ages 54 to 60.
            float trapped = smooth((age - 50f) / 3f) * (1f - smooth((age - 54f) / 6f));
            rightX = -1.25f - 0.25f * stalk + 0.35f * trapped;
            leftX = -1.4f;
            rightY = -0.12f - 0.4f * stalk;
            leftY = 0.55f;
            leftZ = -0.08f;
            torsoY = -0.24f * stalk;
            torsoX = 0.22f * (1f - smooth(age / 10f));
            if (age >= 70f) {
                // Strike timed from the tick stored in the duel motion.
                CompoundTag motion = king.duelMotion();
                long tick = king.m_9236_().m_46467_();
                // Timed from king.m_9236_().m_46467_() minus the motion's stored Tick, plus the
                // partial tick, rather than from duelAge. The argument is 0 three ticks after Tick
                // and 1 at six.
                float lunge = smooth((tick - motion.m_128454_("Tick") + ageInTicks - king.f_19797_ - 3f) / 3f);
                rightX = -1.8f + 1.3f * lunge;
                rightY = -0.7f + 1.4f * lunge;
                leftX = -0.6f;
                torsoX = 0.4f;
                torsoY = -0.3f + 0.6f * lunge;
                legX = 0.45f;
            }
        } else if (move == RoyalDuelMove.METEOR
                || preThrowAge >= 0f
                || releaseAge >= 0f) {
            rightX = -1.4f;
            leftX = -0.9f;
            rightZ = 0.18f;
            // The windup applies only before the release starts. Once releaseAge is non-negative,
            // the release block sets every value the windup touched.
            if (preThrowAge >= 0f
                    && releaseAge < 0f) {
                // Windup: both hands raise the rock and the torso turns into it.
                float windup = smooth((preThrowAge + 0.25f) / 3.5f);
                rightX -= 0.95f * windup;
                rightY = -0.12f - 0.52f * windup;
                rightZ += 0.38f * windup;
                leftX -= 0.55f * windup;
                leftY = 0.15f + 0.13f * windup;
                torsoY = -0.16f * windup;
            }
            if (releaseAge >= 0f) {
                // Release: a fast throw, then settle back to the carry pose.
                float lift = smooth((releaseAge + 0.25f) / 1.8f);
                float throwArm = smooth((releaseAge - 2f) / 5f);
                // Two mixes are nested: lift first swings the arm between -2.35 and -0.45, then
                // throwArm returns it to the -1.4 carry angle.
                rightX = Mth.m_14179_(throwArm, Mth.m_14179_(lift, -2.35f, -0.45f), -1.4f);
                rightY = Mth.m_14179_(throwArm, -0.64f + 0.9f * lift, 0f);
                rightZ = Mth.m_14179_(throwArm, 0.56f * (1f - lift), 0.18f);
                leftX = Mth.m_14179_(throwArm, -1.45f, -0.9f);
                torsoX = 0.18f * lift * (1f - throwArm);
                torsoY = -0.16f * (1f - lift) * (1f - throwArm);
            }
        }

        // Arm angles are mixed between the inherited value and the target by blend, while torso
        // angles are added on top of the inherited pose, scaled by blend.
        f_102811_.f_104203_ = Mth.m_14179_(blend, f_102811_.f_104203_, rightX);
        f_102811_.f_104204_ = Mth.m_14179_(blend, f_102811_.f_104204_, rightY);
        f_102811_.f_104205_ = Mth.m_14179_(blend, f_102811_.f_104205_, rightZ);
        f_102812_.f_104203_ = Mth.m_14179_(blend, f_102812_.f_104203_, leftX);
        f_102812_.f_104204_ = Mth.m_14179_(blend, f_102812_.f_104204_, leftY);
        f_102812_.f_104205_ = Mth.m_14179_(blend, f_102812_.f_104205_, leftZ);
        f_102810_.f_104203_ += torsoX * blend;
        f_102810_.f_104204_ += torsoY * blend;

        // Move the shoulder pivots around with the body's yaw.
        f_102811_.f_104200_ = -5f * Mth.m_14089_(f_102810_.f_104204_);
        // The right and left pivots take opposite signs, so they stay mirrored about the body.
        f_102811_.f_104202_ = 5f * Mth.m_14031_(f_102810_.f_104204_);
        f_102812_.f_104200_ = 5f * Mth.m_14089_(f_102810_.f_104204_);
        f_102812_.f_104202_ = -5f * Mth.m_14031_(f_102810_.f_104204_);
        if (move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.SPEAR_DRIVE) {
            // This thrust bump rises over the six ticks before hitTick(0) and falls from 2 to 9
            // ticks after it. It shifts the right pivot's z by up to -3, and the left pivot's by
            // -2 on a spear drive.
            float thrust = smooth((age - move.hitTick(0) + 6f) / 6f)
                    * (1f - smooth((age - move.hitTick(0) - 2f) / 7f));
            f_102811_.f_104202_ -= 3f * thrust * blend;
            if (move == RoyalDuelMove.SPEAR_DRIVE) f_102812_.f_104202_ -= 2f * thrust * blend;
        }

        // Arms and head follow the body's vertical offset.
        f_102811_.f_104201_ = 2f + f_102810_.f_104201_;
        f_102812_.f_104201_ = 2f + f_102810_.f_104201_;
        f_102808_.f_104201_ = f_102810_.f_104201_;

        // The two legs move in opposite directions by legX, and the second leg moves by only 70
        // percent of it.
        f_102813_.f_104203_ -= legX * blend;
        f_102814_.f_104203_ += legX * 0.7f * blend;
        // Runs after procedural posing, so a change of move eases from the final pose of the last
        // frame drawn.
        blend(king, ageInTicks);
        f_102809_.m_104315_(f_102808_);
    }

    private void apply(KingChoreo.Solve solve, boolean vanillaArm, boolean rideRig) {
        KingChoreo.applyTo(this, solve, vanillaArm, rideRig);
    }

    /**
     * current is ageInTicks. Each call snapshots six parts: the head, the body, both arms and both
     * legs.
     */
    private void blend(NewKingBossEntity king, float current) {
        ModelPart[] parts = {f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_};
        Transition t = transitions.computeIfAbsent(king, k -> new Transition());
        if (t.move != king.duelMove() || t.stamp != king.duelStartTick()) {
            // A snapshot that was not rendered recently is not blended from.
            t.from = current - t.lastRendered > 5f ? null : t.previous;
            t.began = current;
            t.move = king.duelMove();
            t.stamp = king.duelStartTick();
        }
        // The argument reaches 1 four ticks after the change. Until then, each part is eased from
        // the old snapshot toward the newly computed pose.
        float a = smooth((current - t.began) / 4f);
        if (t.from != null && a < 1f) {
            for (int i = 0; i < parts.length; i++) {
                ModelPart part = parts[i];
                PartPose was = t.from[i];
                part.f_104200_ = Mth.m_14179_(a, was.f_171405_, part.f_104200_);
                part.f_104201_ = Mth.m_14179_(a, was.f_171406_, part.f_104201_);
                part.f_104202_ = Mth.m_14179_(a, was.f_171407_, part.f_104202_);
                part.f_104203_ = Mth.m_14179_(a, was.f_171408_, part.f_104203_);
                part.f_104204_ = Mth.m_14179_(a, was.f_171409_, part.f_104204_);
                part.f_104205_ = Mth.m_14179_(a, was.f_171410_, part.f_104205_);
            }
        }
        // The snapshot is taken after easing, so a change in the middle of a transition starts
        // from the pose actually drawn.
        t.lastRendered = current;
        PartPose[] pose = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) pose[i] = parts[i].m_171308_();
        t.previous = pose;
        // The snapshot is dropped once easing ends, so later frames skip the per-part loop.
        if (a >= 1f) t.from = null;
    }

    private static final class Transition {
        /**
         * move and stamp identify the duel the snapshot belongs to. previous is the last drawn
         * pose, and from is the pose being eased away from.
         */
        RoyalDuelMove move;
        long stamp;
        float began;
        float lastRendered;
        PartPose[] previous;
        PartPose[] from;
    }

    private static float smooth(float p) {
        return (float) RoyalDuelMove.smooth(p);
    }
}
