/*
 * Poses humanoid models for figures whose CourtState carries a CourtPose, by setting the rotations
 * and offsets of named model parts each frame. apply runs only for entities that pass active and
 * implement CourtFigure. It sets the seat unless portrait is set or the figure is walking, sets
 * the arms unless walking, sets the f_102808_ pitch from the gaze, adds a small periodic sway, and
 * finally layers any running gesture. reset zeroes the fields that seat and gesture later add to,
 * so it belongs before apply. rotate and headroom are separate hooks that read only the pose's
 * seat.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.court.CourtFigure;
import com.example.mymod.kingarmor.boss.court.CourtGesture;
import com.example.mymod.kingarmor.boss.court.CourtPose;
import com.example.mymod.kingarmor.boss.court.CourtState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Turns each holdout's CourtState into humanoid-model angles: a seat, hands doing this or that,
 * a head turn, and one-shot gestures that ride on top, eased in and out.
 */
public final class CourtPoses {
    private CourtPoses() {}

    /** True for the holdouts; only they have poses. */
    public static boolean active(LivingEntity entity) {
        // True only for the two entity types shown, and only when their isEpilogueNpc returns
        // true; every other LivingEntity gets no posing, rotation or offset.
        return (entity instanceof NewKingBossEntity king && king.isEpilogueNpc())
                || (entity instanceof OldKingdomLegionEntity legion && legion.isEpilogueNpc());
    }

    /**
     * Clear the head and body offsets and roll before posing, and bring the hat back in line with
     * the head.
     */
    public static void reset(HumanoidModel<?> model) {
        model.f_102808_.f_104200_ = 0.0F;
        model.f_102808_.f_104202_ = 0.0F;
        model.f_102808_.f_104205_ = 0.0F;
        model.f_102810_.f_104200_ = 0.0F;
        model.f_102810_.f_104202_ = 0.0F;
        model.f_102810_.f_104205_ = 0.0F;
        // Copies f_102808_ onto f_102809_ so the two parts start the frame aligned.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Position the figure for this frame.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Both checks are needed: active limits posing to the two holdout types, and the pattern
        // binds figure so courtState can be read.
        if (!active(entity) || !(entity instanceof CourtFigure figure)) {
            return;
        }
        CourtState state = figure.courtState();
        CourtPose pose = state.pose();

        // time stays 0 when f_91073_ is null, so gestureAge is computed against zero.
        long time = 0L;
        if (Minecraft.m_91087_().f_91073_ != null) {
            time = Minecraft.m_91087_().f_91073_.m_46467_();
        }
        float partial = Minecraft.m_91087_().m_91296_();
        // Counts as walking once the value read from f_267362_ exceeds 0.05, which skips both the
        // seat and the hand poses.
        boolean walking = entity.f_267362_.m_267731_() > 0.05F;

        // a walking figure keeps its legs and arms free
        if (!portrait && !walking) {
            seat(model, pose, ageInTicks);
        }
        if (!walking) {
            hands(model, pose, ageInTicks);
        }

        // while nothing has their attention, the head follows the pose's gaze
        if (!state.attending()) {
            ModelPart head = model.f_102808_;
            // DOWN and UP set a fixed pitch, and any other gaze keeps the current f_104203_. With
            // UP and TOSS hands the pitch moves further by -0.25 times the toss lift, so the head
            // tracks the raised hand.
            float pitch = switch (pose.gaze) {
                case DOWN -> 0.3F;
                case UP -> -0.58F + (pose.hands == CourtPose.Hands.TOSS ? -0.25F * toss(ageInTicks) : 0.0F);
                default -> model.f_102808_.f_104203_; // leave it as it is
            };
            head.f_104203_ = pitch;
        }

        // slow breath so the figure isn't a statue
        float breathe = Mth.m_14031_(ageInTicks * 0.055F);
        // Added after seat and hands have written absolute values, so the sway rides on the pose
        // instead of being overwritten; f_102811_ and f_102812_ get opposite signs so the two arms
        // move as mirror images.
        model.f_102810_.f_104203_ += 0.012F * breathe;
        model.f_102811_.f_104205_ += 0.018F * breathe;
        model.f_102812_.f_104205_ -= 0.018F * breathe;

        // A negative age means no gesture is running, so nothing is layered.
        float age = state.gestureAge(time, partial);
        if (age >= 0.0F) {
            gesture(model, state.gesture(), age);
        }
        // Repeated after the gesture so f_102809_ follows every change made to f_102808_ this
        // frame.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /** Lay a reclining figure on its back; every other seat stays upright. */
    public static void rotate(LivingEntity entity, PoseStack stack) {
        // Does nothing while portrait is set, for non-holdouts, or for any seat other than
        // RECLINE.
        if (portrait || !active(entity) || !(entity instanceof CourtFigure figure)) {
            return;
        }
        if (figure.courtState().pose().seat != CourtPose.Seat.RECLINE) {
            return;
        }
        // Order matters: the first shift happens before the -90 degree turn about Axis.f_252529_,
        // and the second happens in the turned frame, so it moves along a different world
        // direction than the first.
        stack.m_252880_(0.0F, 0.16F, 0.0F);
        stack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        stack.m_252880_(0.0F, -0.95F, 0.0F);
    }

    /**
     * Vertical offset for the figure's seat; zero for anything that isn't a posed holdout or
     * isn't seated.
     */
    public static float headroom(LivingEntity entity) {
        if (!active(entity) || !(entity instanceof CourtFigure figure)) {
            return 0.0F;
        }
        // BENCH, LEDGE and GROUND share -0.72, RECLINE drops furthest at -1.55, CROUCH uses -0.40,
        // and any other seat returns 0.
        return switch (figure.courtState().pose().seat) {
            case BENCH -> -0.72F;
            case LEDGE -> -0.72F;
            case GROUND -> -0.72F;
            case RECLINE -> -1.55F;
            case CROUCH -> -0.40F;
            default -> 0.0F;
        };
    }

    /**
     * Set the body from the seat: where the pelvis is, and which way the legs go.
     */
    private static void seat(HumanoidModel<?> model, CourtPose pose, float ageInTicks) {
        // Each case adds to or sets rotations and offsets on top of the model's current values.
        // The RECLINE case only bends the legs, because the body itself is turned in rotate.
        switch (pose.seat) {
            case BENCH -> {
                lower(model, 10.5F);
                legs(model, -1.40F, 0.10F);
            }
            case LEDGE -> {
                lower(model, 12.0F);
                legs(model, -1.02F, 0.14F);
                model.f_102810_.f_104203_ += 0.08F;
                // LEDGE also leans the body forward by 0.08 and pulls f_102808_ back 0.6 on
                // f_104202_ to match.
                model.f_102808_.f_104202_ -= 0.6F;
            }
            case GROUND -> {
                lower(model, 10.5F);
                legs(model, -1.50F, 0.34F);
                model.f_102813_.f_104205_ = 0.08F;
                model.f_102814_.f_104205_ = -0.08F;
            }
            case CROUCH -> {
                lower(model, 6.0F);
                model.f_102810_.f_104203_ = 0.46F;
                model.f_102808_.f_104202_ -= 1.5F;
                model.f_102811_.f_104202_ -= 1.0F;
                model.f_102812_.f_104202_ -= 1.0F;
                model.f_102813_.f_104203_ = -1.05F;
                model.f_102814_.f_104203_ = -0.35F;
                model.f_102813_.f_104202_ = -1.5F;
                model.f_102814_.f_104202_ = 1.0F;
            }
            case RECLINE -> {
                // Only this leg rocks slowly, by ±0.04 times m_14031_ of ageInTicks·0.03 around
                // -0.38, while the other leg stays fixed at 0.06.
                model.f_102813_.f_104203_ = -0.38F + Mth.m_14031_(ageInTicks * 0.03F) * 0.04F;
                model.f_102814_.f_104203_ = 0.06F;
                model.f_102813_.f_104204_ = 0.10F;
                model.f_102814_.f_104204_ = -0.12F;
            }
            default -> { }
        }
    }

    /** Drop every part by the same measure. */
    private static void lower(HumanoidModel<?> model, float pixels) {
        // Adds the same amount to f_104201_ of all six parts, so their layout relative to each
        // other is kept while the whole figure drops.
        for (ModelPart part : new ModelPart[] { model.f_102808_, model.f_102810_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_ }) {
            part.f_104201_ += pixels;
        }
    }

    /** Legs for a seat: how bent, and how wide apart. */
    private static void legs(HumanoidModel<?> model, float bend, float spread) {
        // Both legs share the bend, while the spread is mirrored: +spread on f_102813_ and -spread
        // on f_102814_, so 0.34 for GROUND opens them symmetrically.
        model.f_102813_.f_104203_ = bend;
        model.f_102814_.f_104203_ = bend;
        model.f_102813_.f_104204_ = spread;
        model.f_102814_.f_104204_ = -spread;
    }

    private static void hands(HumanoidModel<?> model, CourtPose pose, float t) {
        // Every case sets the arms absolutely through arms, replacing whatever the model had.
        // Animated cases use t (ageInTicks) at their own rate, and Math.max with zero keeps only
        // the positive half of a cycle, so READ, MEND and POKE move one way and rest. READ at its
        // peak gives -0.86 - 0.14 = -1.00 on both arms.
        switch (pose.hands) {
            case AT_SIDES -> arms(model, 0.0F, 0.0F, 0.04F, 0.0F, 0.0F, -0.04F);
            case CROSSED -> arms(model, -1.02F, -0.72F, 0.12F, -0.98F, 0.72F, -0.12F);
            case BEHIND -> arms(model, 0.38F, 0.10F, 0.14F, 0.38F, -0.10F, -0.14F);
            case ON_KNEES -> arms(model, -0.72F, -0.08F, 0.06F, -0.72F, 0.08F, -0.06F);
            case READ -> {
                float breathe = Math.max(0.0F, Mth.m_14031_(t * 0.045F)) * 0.14F;
                arms(model, -0.86F - breathe, -0.46F, 0.02F, -0.86F - breathe, 0.46F, -0.02F);
            }
            case POLISH -> {
                float wipe = Mth.m_14031_(t * 0.33F);
                arms(model, -0.95F + wipe * 0.16F, -0.30F + wipe * 0.22F, 0.08F, -0.88F, 0.42F, -0.08F);
            }
            case WRITE -> {
                float scratch = Mth.m_14031_(t * 0.9F) * 0.05F;
                arms(model, -0.86F + scratch, -0.28F + Mth.m_14031_(t * 0.21F) * 0.10F, 0.05F, -0.98F, 0.38F, -0.06F);
            }
            case MEND -> {
                float needle = Math.max(0.0F, Mth.m_14031_(t * 0.24F));
                arms(model, -0.92F + needle * 0.35F, -0.22F, 0.06F, -0.92F, 0.26F, -0.06F);
            }
            case TOSS -> {
                float arc = toss(t);
                arms(model, -0.90F - arc * 0.75F, -0.12F, 0.10F, -0.70F, 0.10F, -0.06F);
            }
            case POKE -> {
                float twirl = Math.max(0.0F, Mth.m_14031_(t * 0.16F));
                arms(model, -1.15F + twirl * 0.22F, -0.10F, 0.06F, -0.55F, 0.20F, -0.08F);
            }
            case BEHIND_HEAD -> arms(model, -2.75F, 0.20F, 0.55F, -2.75F, -0.20F, -0.55F);
            default -> { }
        }
    }

    /** 0..1 lift of the little overhand toss, shared by the hand and the head track. */
    private static float toss(float t) {
        // One cycle every 40 ticks. In the first 20 the result is m_14031_ of phase·2π, with the
        // argument running from 0 to π; in the last 20 it is 0. For example t = 50 gives phase
        // 0.25 and an argument of π/2. A negative t yields a negative phase, which still takes the
        // first branch.
        float phase = (t % 40.0F) / 40.0F;
        return phase < 0.5F ? Mth.m_14031_(phase * 2.0F * (float) Math.PI) : 0.0F;
    }

    /**
     * Sets all six rotation fields of f_102811_ and f_102812_ outright, with right values first
     * and then left.
     */
    private static void arms(HumanoidModel<?> model, float rX, float rY, float rZ, float lX, float lY, float lZ) {
        model.f_102811_.f_104203_ = rX;
        model.f_102811_.f_104204_ = rY;
        model.f_102811_.f_104205_ = rZ;
        model.f_102812_.f_104203_ = lX;
        model.f_102812_.f_104204_ = lY;
        model.f_102812_.f_104205_ = lZ;
    }

    private static void gesture(HumanoidModel<?> model, CourtGesture gesture, float age) {
        float length = gesture.duration;
        // Fades in over the first 5 ticks of age and out over the last 6 before duration. For
        // example, with length 20 and age 2.5, smooth(0.5) = 0.5 and smooth(17.5/6) = 1, so the
        // envelope is 0.5. At age 0 or at any age at or past the length it is 0, so the method
        // returns early.
        float envelope = smooth(age / 5.0F) * smooth((length - age) / 6.0F);
        if (envelope <= 0.0F) {
            return;
        }
        ModelPart right = model.f_102811_;
        ModelPart left = model.f_102812_;
        // Additive cases shift the current angle in proportion to the envelope. The m_14179_ cases
        // blend from the current angle toward a fixed target, reaching it only when the envelope
        // is 1, so they override the hand pose while they run.
        switch (gesture) {
            case TALK -> {
                right.f_104203_ += (-0.32F + Mth.m_14031_(age * 0.23F) * 0.12F) * envelope;
                right.f_104205_ += 0.08F * envelope;
                model.f_102808_.f_104203_ += Mth.m_14031_(age * 0.31F) * 0.05F * envelope;
            }
            // Squaring keeps the value non-negative, so the head only dips and never tips back.
            // One dip lasts 9 ticks of age.
            case NOD -> model.f_102808_.f_104203_ += 0.26F * sq(Mth.m_14031_((float) Math.PI * age / 9.0F)) * envelope;
            case SHAKE -> model.f_102808_.f_104204_ += 0.34F * Mth.m_14031_(age * 0.62F) * envelope;
            case BOW -> {
                model.f_102810_.f_104203_ += 0.42F * envelope;
                model.f_102808_.f_104203_ += 0.30F * envelope;
                right.f_104203_ += 0.20F * envelope;
                left.f_104203_ += 0.20F * envelope;
            }
            case WAVE -> {
                right.f_104203_ = Mth.m_14179_(envelope, right.f_104203_, -2.7F);
                right.f_104205_ = Mth.m_14179_(envelope, right.f_104205_, 0.35F + Mth.m_14031_(age * 0.7F) * 0.3F);
            }
            case SHRUG -> {
                right.f_104205_ += 0.45F * envelope;
                left.f_104205_ -= 0.45F * envelope;
                right.f_104203_ += -0.25F * envelope;
                left.f_104203_ += -0.25F * envelope;
                model.f_102808_.f_104205_ += 0.12F * envelope;
            }
            case LOOK -> model.f_102808_.f_104205_ += 0.08F * envelope;
            case SIGH -> {
                model.f_102810_.f_104203_ += 0.08F * envelope;
                model.f_102808_.f_104203_ += 0.16F * envelope;
                right.f_104205_ -= 0.05F * envelope;
                left.f_104205_ += 0.05F * envelope;
            }
            case SALUTE -> {
                right.f_104203_ = Mth.m_14179_(envelope, right.f_104203_, -1.3F);
                right.f_104204_ = Mth.m_14179_(envelope, right.f_104204_, 0.95F);
                right.f_104205_ = Mth.m_14179_(envelope, right.f_104205_, 0.0F);
                model.f_102808_.f_104203_ = Mth.m_14179_(envelope, model.f_102808_.f_104203_, 0.05F);
            }
            // Scaled by age/length, so a single half cycle spans the whole gesture whatever its
            // duration; PAGE uses the same form for its sweep.
            case TOSS -> right.f_104203_ += -0.80F * Mth.m_14031_((float) Math.PI * age / length) * envelope;
            case YAWN -> {
                right.f_104203_ = Mth.m_14179_(envelope, right.f_104203_, -2.90F);
                left.f_104203_ = Mth.m_14179_(envelope, left.f_104203_, -2.90F);
                right.f_104205_ = Mth.m_14179_(envelope, right.f_104205_, 0.30F);
                left.f_104205_ = Mth.m_14179_(envelope, left.f_104205_, -0.30F);
                model.f_102808_.f_104203_ += -0.30F * envelope;
            }
            case WRITE -> right.f_104203_ += Mth.m_14031_(age * 1.1F) * 0.10F * envelope;
            case POINT -> {
                right.f_104203_ = Mth.m_14179_(envelope, right.f_104203_, -1.95F);
                right.f_104204_ = Mth.m_14179_(envelope, right.f_104204_, -0.15F);
                right.f_104205_ = Mth.m_14179_(envelope, right.f_104205_, 0.0F);
            }
            case PAGE -> {
                right.f_104203_ = Mth.m_14179_(envelope, right.f_104203_, -0.95F);
                right.f_104204_ = Mth.m_14179_(envelope, right.f_104204_, -0.35F + Mth.m_14031_((float) Math.PI * age / length) * 0.7F);
            }
            case RUB_NOSE -> {
                right.f_104203_ = Mth.m_14179_(envelope, right.f_104203_, -2.20F);
                right.f_104204_ = Mth.m_14179_(envelope, right.f_104204_, 0.55F);
                right.f_104205_ = Mth.m_14179_(envelope, right.f_104205_, Mth.m_14031_(age * 1.2F) * 0.06F);
                model.f_102808_.f_104203_ += 0.10F * envelope;
            }
            case LAUGH -> {
                float shake = Mth.m_14031_(age * 0.95F);
                model.f_102810_.f_104203_ += 0.10F * shake * envelope;
                model.f_102808_.f_104203_ += (-0.22F + shake * 0.08F) * envelope;
                right.f_104203_ += -0.45F * envelope;
                left.f_104203_ += -0.45F * envelope;
            }
            default -> { }
        }
    }

    private static float smooth(float t) {
        // Clamped to 0..1 first, then shaped by the cubic t²(3-2t): 0 stays 0, 0.5 stays 0.5, 1
        // stays 1, with zero slope at both ends.
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float sq(float v) {
        return v * v;
    }

    /** While set, the seat pose and the reclining turn are skipped. */
    static boolean portrait;
}
