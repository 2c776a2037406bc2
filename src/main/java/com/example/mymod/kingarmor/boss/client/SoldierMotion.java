package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.anim.HitFlinch;
import com.example.mymod.client.anim.HitRecoil;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.SoldierBody;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class SoldierMotion {
    /**
     * Enabled unless the variable is exactly "0"; leaving it unset enables the motion.
     */
    public static final boolean ENABLED = !"0".equals(System.getenv("FW_SOLDIER_MOTION"));

    private SoldierMotion() {}

    public static boolean soldier(Mob mob) {
        if (!ENABLED) return false;
        // Champions, and the other cases below, leave the model to its usual animation.
        if (mob instanceof OldKingdomLegionEntity legion && legion.isChampion()) return false;
        return mob.m_20089_() != Pose.SLEEPING && !mob.m_6047_()
                && LegionArts.performing(mob) == null;
    }

    /** How much the legs are allowed to follow the body: 1.0 on the ground or riding, less in the air. */
    public static float legs(Mob mob) {
        return mob.m_20096_() || mob.m_20159_() ? 1f : 0.3f;
    }

    private static final class State {
        /** Age at the previous pose, for easing by elapsed time. */
        float lastAge = Float.NaN;
        /** 0 relaxed .. 1 guarded, eased toward the [guarding] target. */
        float guard;
        /** Age at which the current cut started, back-dated by the swing time already elapsed. */
        float cutStart = Float.NaN;
        boolean swinging;
        int lastSwing;
        int cuts;
        SoldierPoses.Track cut;
        SoldierPoses.Fall fall;
        boolean fallRight;
        final int hash;

        State(LivingEntity mob) {
            // Mix the id so neighbouring ids get unrelated hashes.
            int h = mob.m_19879_() * 0x9E3779B9;
            hash = h ^ (h >>> 15);
            // Start the cut counter at a per-soldier offset so soldiers do not all open with the
            // same cut.
            cuts = hash >>> 8;
        }

        /** A stable value in [-1, 1], different per soldier and per axis. */
        float own(int salt) {
            int h = (hash + salt * 0x632BE5AB) * 0x85EBCA6B;
            // The low 16 bits give 0..65535; dividing by 32767.5 maps that to 0..2, so 0 gives -1
            // and 65535 gives 1.
            return ((h ^ (h >>> 13)) & 0xFFFF) / 32767.5f - 1f;
        }
    }

    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private static State state(LivingEntity mob) {
        return STATES.computeIfAbsent(mob, State::new);
    }

    private static SoldierPoses.Kit kit(Mob mob) {
        var item = mob.m_21205_().m_41720_();
        boolean sword = item instanceof SwordItem;
        boolean axe = item instanceof AxeItem;
        // The staff is checked first because it is neither sword nor axe; a mounted staff holder
        // gets no kit.
        if (item == Items.f_42001_ && !mob.m_20159_()) return SoldierPoses.Kit.STAFF;
        if (!sword && !axe) return SoldierPoses.Kit.NONE;
        // Mounted takes priority over a shield.
        if (mob.m_20159_()) return SoldierPoses.Kit.RIDER;
        if (mob.m_21206_().m_41720_() instanceof ShieldItem) return SoldierPoses.Kit.SHIELD;
        return axe ? SoldierPoses.Kit.AXE : SoldierPoses.Kit.SWORD;
    }

    // --------------------------------------------------------------------
    // Cost measurement
    // --------------------------------------------------------------------

    private static final boolean PROFILE = System.getenv("FW_SOLDIER_PREVIEW") != null;
    private static long nanos;
    private static long calls;

    /** Average cost of the pose pass since the last call; resets the counters. */
    public static String cost() {
        // Counters reset on every read, so each report covers only the time since the previous
        // one.
        String s = calls == 0 ? "no poses"
                : String.format("%d poses, %.0f ns each", calls, (double) nanos / calls);
        calls = 0;
        nanos = 0;
        return s;
    }

    /**
     * Timing runs only when FW_SOLDIER_PREVIEW is set, so the normal path adds no clock reads.
     */
    public static void pose(HumanoidModel<?> model, Mob mob, float t, float handSwing) {
        if (!PROFILE) {
            lay(model, mob, t, handSwing);
            return;
        }
        long t0 = System.nanoTime();
        lay(model, mob, t, handSwing);
        nanos += System.nanoTime() - t0;
        calls++;
    }

    /** Builds the pose channels for this frame and applies them to the model. */
    private static void lay(HumanoidModel<?> model, Mob mob, float t, float handSwing) {
        State state = state(mob);
        // Fraction of the current tick already rendered, kept within 0..1.
        float phase = Mth.m_14036_(t - mob.f_19797_, 0f, 1f);
        // A NaN lastAge compares unequal to itself, so the first pose gets an elapsed time of 0;
        // clamping to 5 keeps a long pause or backwards time from jumping the easing.
        float tick = state.lastAge != state.lastAge ? 0f : Mth.m_14036_(t - state.lastAge, 0f, 5f);
        state.lastAge = t;
        handSwing = Mth.m_14036_(handSwing, 0f, 1f);

        boolean riding = mob.m_20159_();
        boolean heavy = mob instanceof ExpeditionLegionEntity;
        boolean left = mob.m_5737_() == HumanoidArm.LEFT;
        SoldierPoses.Kit kit = kit(mob);

        // C is one shared buffer, cleared here and fully consumed by apply before lay returns, so
        // this pass must not re-enter itself.
        float[] c = C;
        Arrays.fill(c, 0f);
        ModelPart m = left ? model.f_102812_ : model.f_102811_;   // mainhand
        ModelPart o = left ? model.f_102811_ : model.f_102812_;   // offhand
        float mirror = left ? -1f : 1f;

        // Arm channels start from the model's current rotation; yaw and roll are mirrored so
        // channels always describe a right-handed layout.
        c[3] = m.f_104203_;
        c[4] = m.f_104204_ * mirror;
        c[5] = m.f_104205_ * mirror;
        c[6] = o.f_104203_;
        c[7] = o.f_104204_ * mirror;
        c[8] = o.f_104205_ * mirror;

        float life = state.own(1) * 3.14f;     // each soldier on its own breathing phase
        if (kit != SoldierPoses.Kit.NONE && !riding) {
            if (kit == SoldierPoses.Kit.AXE || heavy) {
                // Axe or heavy soldier: arm carried lower, leaning further into movement.
                c[3] = c[3] * 0.6f - 0.3f;
                c[0] += 0.06f + 0.12f * handSwing;
            } else {
                // One-handed weapon held forward, leaning slightly more while moving.
                c[3] = c[3] * 0.25f - 0.55f;
                c[5] += 0.06f;
                c[0] += 0.05f * handSwing;
            }
            if (kit == SoldierPoses.Kit.SHIELD) {
                c[6] = c[6] * 0.25f - 0.8f;    // shield up to cover the face
                c[7] = 0.45f;
            }
        }
        c[0] += 0.012f * Mth.m_14031_(t * 0.07f + life);               // breathing

        // Guard while aggressive or carrying a staff, never unarmed or dying.
        boolean guarding = (mob.m_5912_() || kit == SoldierPoses.Kit.STAFF)
                && kit != SoldierPoses.Kit.NONE && mob.f_20919_ <= 0;
        // Frame-rate independent easing: with 1 tick elapsed the guard closes 1 - e^-0.4, about
        // 33% of the gap; two half-tick frames end at the same value.
        state.guard += ((guarding ? 1f : 0f) - state.guard)
                * (1f - (float) Math.exp(-tick / 2.5f));
        // Below this weight the guard blend has no visible effect and is skipped.
        if (state.guard > 0.003f) {
            float[] held = SoldierPoses.guard(kit);
            float[] charge = SoldierPoses.charge(kit);
            // Blend from the held guard toward the charge pose with speed.
            float run = riding
                    ? SoldierPoses.smooth(((float) mob.m_20202_().m_20184_().m_165924_() - 0.08f) / 0.15f)
                    : SoldierPoses.run(handSwing);
            // held, charge, cut and down are read for all 14 channels, so the SoldierPoses arrays
            // must be at least that long.
            for (int i = 0; i < C.length; i++) {
                // Leg channels fade out with movement instead of blending to the charge.
                float goal = i >= 11 ? held[i] * (1f - handSwing)
                        : held[i] + (charge[i] - held[i]) * run;
                c[i] += (goal - c[i]) * state.guard;
            }
            // A held stance sways; heavy soldiers faster and wider.
            float freq = heavy ? 0.19f : 0.11f;
            float amp = (heavy ? 0.07f : 0.035f) * state.guard;
            c[3] += amp * Mth.m_14031_(t * freq + life);
            c[1] += amp * 0.5f * Mth.m_14031_(t * freq * 0.6f + life * 2f);
        }

        // Start a new cut on each swing edge, back-dated by the swing time already elapsed.
        if (mob.f_20911_ && (!state.swinging || mob.f_20913_ < state.lastSwing)
                && kit != SoldierPoses.Kit.NONE) {
            state.cut = SoldierPoses.cut(kit, state.cuts++);
            // Back-date by whole swing ticks plus the partial tick: at t 100.4 with f_20913_ 2 and
            // phase 0.4 the cut starts at 98.0, so its age is already 2.4.
            state.cutStart = t - Math.max(0, mob.f_20913_) - phase;
        }
        state.swinging = mob.f_20911_;
        state.lastSwing = mob.f_20913_;
        if (state.cut != null) {
            float age = t - state.cutStart;
            // A start more than a tick in the future means time went backwards, so the cut is
            // dropped rather than played from a negative age.
            if (age >= state.cut.length() || age < -1f) {
                state.cut = null;
            } else {
                float k = SoldierPoses.cutWeight(state.cut, age);
                float[] cut = SoldierPoses.sample(state.cut, age, Q);
                // Leg channels of the cut reach less far while moving.
                float reach = 1f - 0.7f * handSwing;
                for (int i = 0; i < C.length; i++) {
                    float goal = i >= 11 ? cut[i] * reach : cut[i];
                    c[i] += (goal - c[i]) * k;
                }
            }
        }

        // Hit reaction: push the torso back along the blow.
        float[] hit = mob.f_20919_ > 0 ? null : HitRecoil.of(mob, phase);
        if (hit != null) {
            float along = hit[0], across = hit[1] * mirror;
            // A shield only takes the blow when well raised and the blow is more head-on than
            // sideways.
            if (kit == SoldierPoses.Kit.SHIELD && state.guard > 0.5f && along > Math.abs(across)) {
                // A blow taken on a raised shield pushes the shield arm and sinks the
                // stance rather than folding the body.
                c[6] += along * 0.22f;
                c[7] += along * 0.12f;
                c[0] -= along * 0.05f;
                c[13] += along * 0.9f;
                c[11] += along * 0.08f;
            } else {
                c[0] -= along * 0.17f;
                c[2] += across * 0.13f;
                c[1] += across * 0.1f;
                c[9] -= along * 0.22f;
                c[3] -= along * 0.20f;
                c[6] -= along * 0.30f;
                c[8] -= Math.abs(along) * 0.12f;
                c[11] += along * 0.12f;
            }
        }

        // In the air the body leans back and the arms spread.
        if (!riding && !mob.m_20096_() && mob.f_20919_ <= 0) {
            c[0] -= 0.16f;
            c[5] += 0.35f;
            c[8] -= 0.45f;
            c[6] -= 0.30f;
        }

        float tip = 0f;
        if (mob.f_20919_ > 0) {
            float dead = dead(mob, state, phase);
            fall(mob, state);
            float[] down = SoldierPoses.down(state.fall, dead, Q);
            // Blend into the fallen pose over the first ticks of death.
            float k = SoldierPoses.smooth(dead / 2.5f);
            // Per-soldier variation fades in once the body has settled.
            float settle = SoldierPoses.smooth((dead - 10f) / 6f);
            down[5] += state.own(2) * 0.28f * settle;
            down[8] += state.own(3) * 0.28f * settle;
            down[3] += state.own(4) * 0.3f * settle;
            down[6] += state.own(5) * 0.3f * settle;
            down[11] += state.own(6) * 0.15f * settle;
            down[12] += state.own(7) * 0.15f * settle;
            // Randomly mirror the fallen head turn per soldier.
            down[10] *= state.own(8) < 0 ? -1f : 1f;
            for (int i = 0; i < C.length; i++) c[i] += (down[i] - c[i]) * k;

            // tip reaches 1 once the fallen pose is fully blended; apply uses it to make the head
            // follow the torso.
            tip = k;
            // A side fall to the right mirrors the limbs.
            if (state.fall == SoldierPoses.Fall.SIDE && state.fallRight) left = !left;
        }

        apply(model, c, left, riding, tip);
    }

    /** Elapsed death time, scaled per soldier. */
    private static float dead(LivingEntity mob, State state, float phase) {
        // Each soldier dies at its own speed: own(9) of 0.5 makes death run 1.07 times as fast,
        // and the full range is 0.86 to 1.14.
        return (mob.f_20919_ - 1 + phase) * (1f + 0.14f * state.own(9));
    }

    /** Commits to a fall direction on first use. */
    private static void fall(LivingEntity mob, State state) {
        // The fall is fixed once; lay and tip both call this, and whichever runs first decides.
        if (state.fall != null) return;
        // Without a source position, or with a zero direction, the body falls as if pushed along
        // (1, 0).
        double ox = 1, oz = 0;
        var source = mob.m_21225_();
        var at = source == null ? null : source.m_7270_();
        if (at != null) {
            double[] d = HitFlinch.direction(at.f_82479_ - mob.m_20185_(),
                    at.f_82481_ - mob.m_20189_(), mob.f_20883_);
            if (d[0] != 0 || d[1] != 0) {
                ox = d[0];
                oz = d[1];
            }
        }
        state.fall = mob.m_20159_() ? SoldierPoses.Fall.SIDE : SoldierPoses.fall(ox, oz, state.hash);
        // A side fall goes right when oz is negative; with oz exactly 0 a per-soldier value picks
        // the side.
        state.fallRight = state.fall == SoldierPoses.Fall.SIDE
                && (oz == 0 ? state.own(10) > 0 : oz < 0);
    }

    /**
     * Tips the dying body over along its fall direction ({@link SoldierPoses#tip})
     * and sinks it into the ground.
     */
    public static void tip(LivingEntity mob, PoseStack pose, float partial) {
        State state = state(mob);
        fall(mob, state);
        float dead = dead(mob, state, partial);
        float tip = SoldierPoses.tip(state.fall, dead);
        // Lift while tipping, so the body does not clip into the ground as it rotates.
        float rise = Mth.m_14031_(Math.min(1f, tip) * 1.5707964f);
        float common = SoldierPoses.smooth(dead / 7f);
        float sink = SoldierBody.sunk(mob.f_20919_ + partial);
        float roll = 24f * state.own(11) * tip;

        // state.fall is never null here because fall() has just run.
        switch (state.fall) {
            case BACK -> {
                pose.m_252880_(0f, 0.13f * rise - 0.75f * sink, 0.35f * common);
                pose.m_252781_(Axis.f_252436_.m_252977_(roll));
                pose.m_252781_(Axis.f_252529_.m_252977_(90f * tip));
            }
            case FORWARD -> {
                pose.m_252880_(0f, 0.13f * rise - 0.75f * sink, -0.2f * common);
                pose.m_252781_(Axis.f_252436_.m_252977_(roll));
                pose.m_252781_(Axis.f_252529_.m_252977_(-90f * tip));
            }
            default -> {
                float side = state.fallRight ? -1f : 1f;
                // Shift toward the fall side; a rider drops further, off the mount.
                pose.m_252880_(side * 0.3f * common,
                        0.25f * rise - 0.85f * sink
                                - (mob.m_20159_() ? 1f * rise : 0f),
                        0f);
                pose.m_252781_(Axis.f_252436_.m_252977_(side * 38f * tip + roll));
                pose.m_252781_(Axis.f_252403_.m_252977_(-side * 90f * tip));
            }
        }
    }

    /**
     * Applies the channels to the model: the torso rotates about the hips and
     * carries the head and arms with it.
     */
    private static void apply(HumanoidModel<?> model, float[] c, boolean left, boolean riding, float tip) {
        float mirror = left ? -1f : 1f;
        float dodge = 0f;      // how far the hips drop as the legs swing out
        if (!riding) {
            float lift = left ? c[12] : c[11];
            float drop = left ? c[11] : c[12];
            model.f_102813_.f_104203_ += lift;
            model.f_102814_.f_104203_ += drop;
            float worst = Math.max(Math.abs(lift), Math.abs(drop));
            // Legs swung by angle a drop the hips by 12(1 - cos a), capped at 1.5 rad: 0.5 rad
            // gives about 1.47 units; channel 13 adds any extra sink.
            dodge = 12f * (1f - Mth.m_14089_(Math.min(1.5f, worst))) + c[13];
            // Lower the legs so the feet stay near the ground as they swing.
            model.f_102813_.f_104201_ += dodge;
            model.f_102814_.f_104201_ += dodge;
        }

        float pitch = c[0], yaw = c[1] * mirror, roll = c[2] * mirror;
        float base = 12f + dodge;
        // Torso rotation about the hip point, 12 units below the neck.
        TORSO.rotationZYX(roll, yaw, pitch);

        // Rotating the hip-to-neck vector keeps the hip fixed while the torso tilts; base moves it
        // back to model space, including the hip drop.
        TORSO.transform(POINT.set(0, -12, 0));
        model.f_102810_.m_104227_(POINT.x, POINT.y + base, POINT.z);
        model.f_102810_.f_104203_ = pitch;
        model.f_102810_.f_104204_ = yaw;
        model.f_102810_.f_104205_ = roll;

        // The head sits on the neck and follows the torso more as the body tips over.
        model.f_102808_.m_104227_(POINT.x, POINT.y + base, POINT.z);
        // While alive the head keeps its own look; at tip 1 it takes the torso pitch and yaw
        // exactly.
        model.f_102808_.f_104203_ = Mth.m_14179_(tip, model.f_102808_.f_104203_, pitch) + c[9];
        model.f_102808_.f_104204_ = Mth.m_14179_(tip, model.f_102808_.f_104204_, yaw) + c[10] * mirror;
        model.f_102808_.f_104205_ = roll * (0.5f + 0.5f * tip);

        ModelPart main = left ? model.f_102812_ : model.f_102811_;
        ModelPart off = left ? model.f_102811_ : model.f_102812_;

        // Shoulders sit 5 units to either side and 10 above the hip, swapped for the left hand.
        TORSO.transform(POINT.set(-5 * mirror, -10, 0));
        main.m_104227_(POINT.x, POINT.y + base, POINT.z);
        main.f_104203_ = c[3];
        main.f_104204_ = yaw + c[4] * mirror;   // across the body follows the twist
        main.f_104205_ = roll + c[5] * mirror;  // raise-and-cross follows the lean

        TORSO.transform(POINT.set(5 * mirror, -10, 0));
        off.m_104227_(POINT.x, POINT.y + base, POINT.z);
        off.f_104203_ = c[6];
        off.f_104204_ = yaw + c[7] * mirror;
        off.f_104205_ = roll + c[8] * mirror;

        // The hat follows the head.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    // Scratch buffers reused across calls to avoid allocating every frame.
    private static final float[] C = new float[14];
    private static final float[] Q = new float[14];
    private static final Matrix3f TORSO = new Matrix3f();
    private static final Vector3f POINT = new Vector3f();
    private static final float BACK_Z = 1f;
    private static final float RIGHT_X = -1f;
}
