/*
 * Keeps a client-side record, keyed by entity id, of each entity's charge-and-stride sequence, and
 * turns it into timing, pose, motion and HUD samples. Records arrive from server state packets
 * through accept, or are predicted locally by predictLocalStart and predictExtra before the server
 * answers. haltLocal and a short guard window stop late server packets from bringing back a run
 * the client has just stopped. All timing comes from the level time minus a record's start tick,
 * so stride index and progress are recomputed on every query rather than stepped. localMotion
 * advances the locked step and heading, and localStride reports a stride only after that has
 * happened, so localMotion must run first for each new stride.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.yukong.YukongAttunements;
import com.example.mymod.yukong.YukongDirectionPolicy;
import com.example.mymod.yukong.YukongExtraInputPolicy;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongPoseProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ClientYukongState {
    /**
     * Every static method shares this map; packets replace entries wholesale, and only yaw,
     * lockedStep and extraQueued are changed in place.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final int LOCAL_HALT_GUARD_TICKS = 20;
    /**
     * Level time before which non-airborne packets for the local player are ignored;
     * Long.MIN_VALUE means no guard is active.
     */
    private static long localHaltUntil = Long.MIN_VALUE;

    private ClientYukongState() {
    }

    public static void predictLocalStart() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        int mask = YukongAttunements.mask(minecraft.f_91074_);
        // Starting a new local run drops any halt guard, so the run's own server packets are
        // accepted.
        localHaltUntil = Long.MIN_VALUE;
        // The charge ticks become the record's duration and step starts at 0; the constructor sets
        // lockedStep to -1, so stride 0 captures a fresh heading.
        STATES.put(minecraft.f_91074_.m_19879_(), new State(
                YukongStatePacket.Phase.CHARGING,
                minecraft.f_91073_.m_46467_(),
                YukongAttunements.chargeTicks(mask),
                minecraft.f_91074_.m_146908_(),
                mask,
                0,
                0
        ));
        YukongVisualRenderer.predictLocalCharge(minecraft.f_91074_, YukongAttunements.chargeTicks(mask));
        YukongSoundController.playPredictedCharge();
    }

    public static boolean predictExtra() {
        Minecraft minecraft = Minecraft.m_91087_();
        State state = local();
        if (state == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }

        int mask = YukongAttunements.mask(minecraft.f_91074_);
        // While a stride is running, the policy decides whether to queue; each stride past index 2
        // has already spent one extra, so at index 3 the budget passed in is extras(mask) minus 1.
        Stride stride = stride(state, age(state, 0.0F));
        if (stride != null) {
            if (!YukongExtraInputPolicy.canQueue(
                    stride.index,
                    (int) stride.tick,
                    YukongAttunements.duration(state.mask),
                    YukongAttunements.extras(mask) - Math.max(0, stride.index - 2),
                    state.extraQueued
            )) {
                return false;
            }
            // Queuing raises strideLimit by one, which lets stride() run one stride further on the
            // same record.
            state.extraQueued = true;
            return true;
        }

        // With no stride running, an extra can only start from an airborne record that still has
        // extras left.
        if (localExtras() <= 0 || isLocalSequenceActive()) {
            return false;
        }

        // The new EXTRA_STEP record starts now at the next step index; from step 2 with 3 extras
        // it holds step 3 and 2 remaining, and lockedStep 2, so localMotion captures a new
        // heading.
        STATES.put(minecraft.f_91074_.m_19879_(), new State(
                YukongStatePacket.Phase.EXTRA_STEP,
                minecraft.f_91073_.m_46467_(),
                YukongAttunements.duration(mask),
                minecraft.f_91074_.m_146908_(),
                mask,
                state.step + 1,
                localExtras() - 1
        ));
        return true;
    }

    public static void accept(YukongStatePacket packet) {
        YukongVisualRenderer.onState(packet);
        YukongSoundController.onState(packet);
        Minecraft minecraft = Minecraft.m_91087_();
        boolean isLocal = minecraft.f_91074_ != null && packet.entityId() == minecraft.f_91074_.m_19879_();

        switch (packet.phase()) {
            // Terminal phases drop the record and lift the local halt guard.
            case CANCELLED, COLLISION_STOP, SEQUENCE_COMPLETE, READY, LANDED -> {
                STATES.remove(packet.entityId());
                if (isLocal) {
                    localHaltUntil = Long.MIN_VALUE;
                }
                return;
            }
            // A rejection leaves an airborne record in place so its remaining extras survive; any
            // other record is dropped.
            case REJECTED -> {
                State previous = STATES.get(packet.entityId());
                if (previous != null && previous.phase != YukongStatePacket.Phase.AIRBORNE) {
                    STATES.remove(packet.entityId());
                }
                return;
            }
            default -> {
            }
        }

        // 本地刚停下后的短暂窗口内，忽略非滞空的状态包
        if (isLocal && packet.phase() != YukongStatePacket.Phase.AIRBORNE
                && minecraft.f_91073_ != null && minecraft.f_91073_.m_46467_() < localHaltUntil) {
            return;
        }

        State previous = STATES.get(packet.entityId());
        State next = new State(
                packet.phase(),
                packet.stateStartedAt() - packet.elapsedTicks(),
                packet.durationTicks(),
                packet.lockedYaw(),
                packet.attunementMask(),
                packet.stepIndex(),
                packet.extraRemaining()
        );
        boolean stepPhase = packet.phase() == YukongStatePacket.Phase.STEP_ONE
                || packet.phase() == YukongStatePacket.Phase.STEP_TWO
                || packet.phase() == YukongStatePacket.Phase.STEP_THREE;
        // A locally queued extra survives the replacement only when the server enters a step phase
        // or repeats the same step and phase; otherwise the queue is lost.
        if (previous != null && previous.extraQueued) {
            if (stepPhase || packet.stepIndex() == previous.step
                    && packet.phase() == previous.phase) {
                next.extraQueued = true;
            }
        }
        // Applies only when the local record has locked at least as far as the packet implies, so
        // a server packet never winds the heading back to an earlier step.
        if (isLocal && previous != null && previous.lockedStep >= next.lockedStep
                && packet.phase() != YukongStatePacket.Phase.AIRBORNE) {
            // 保留本地已锁定的步数与朝向
            next.lockedStep = previous.lockedStep;
            next.yaw = previous.yaw;
        }
        STATES.put(packet.entityId(), next);
    }

    public static void haltLocal() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        STATES.remove(minecraft.f_91074_.m_19879_());
        // Opens a window of LOCAL_HALT_GUARD_TICKS (20) level ticks in which accept ignores
        // non-airborne packets for this player.
        localHaltUntil = minecraft.f_91073_.m_46467_() + LOCAL_HALT_GUARD_TICKS;
    }

    public static void prune() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // With no level, all records and the halt guard are reset.
            clear();
            return;
        }
        // Drops records whose entity id no longer resolves in the level, and non-airborne records
        // started more than 100 ticks ago; airborne records stay until their entity is gone.
        STATES.entrySet().removeIf(entry -> minecraft.f_91073_.m_6815_(entry.getKey()) == null
                || entry.getValue().phase != YukongStatePacket.Phase.AIRBORNE
                && minecraft.f_91073_.m_46467_() - entry.getValue().started > 100L);
    }

    private static State local() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : STATES.get(player.m_19879_());
    }

    private static float age(State state, float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Ticks since the record's start plus the partial tick, clamped at 0 so a start in the
        // future reads as age 0; with no level the age is 0.
        return level == null ? 0.0F : Math.max(0.0F, level.m_46467_() - state.started + partialTick);
    }

    public static boolean isLocalCharging() {
        State state = local();
        return state != null && state.phase == YukongStatePacket.Phase.CHARGING && age(state, 0.0F) < state.duration;
    }

    public static int localChargeElapsedTicks() {
        // Returns -1 when the local player is not charging.
        return isLocalCharging() ? (int) age(local(), 0.0F) : -1;
    }

    public static boolean isLocalSequenceActive() {
        State state = local();
        return state != null && (isLocalCharging() || stride(state, age(state, 0.0F)) != null);
    }

    public static int localExtras() {
        State state = local();
        // Extras are offered only from an airborne record; every other phase reports none.
        return state != null && state.phase == YukongStatePacket.Phase.AIRBORNE ? state.remaining : 0;
    }

    public static boolean isLocalRunAwaitingLanding() {
        State state = local();
        if (state == null) {
            return false;
        }
        // True once the charge has finished, or when the record is in any other phase, airborne
        // included.
        return state.phase != YukongStatePacket.Phase.CHARGING || age(state, 0.0F) >= state.duration;
    }

    public static LocalMotion localMotion() {
        State state = local();
        if (state == null) {
            return null;
        }
        Stride stride = stride(state, age(state, 0.0F));
        if (stride == null) {
            return null;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        boolean newStride = false;
        // lockedStep falls behind stride.index only when a stride has just begun, so this branch
        // runs once per stride and changes the shared record.
        if (stride.index > state.lockedStep && player != null) {
            // 进入新的一步时重新锁定朝向
            state.yaw = YukongDirectionPolicy.capture(player.m_146908_());
            state.lockedStep = stride.index;
            newStride = true;
        }
        int tick = (int) stride.tick;
        // Velocity comes from the motion profile for the current stride and whole tick, using the
        // heading locked for that stride.
        return new LocalMotion(
                YukongMotionProfile.stepVelocity(stride.index, tick, state.yaw, state.mask),
                stride.index, tick, state.yaw, state.mask, newStride
        );
    }

    public static LocalStride localStride(float partialTick) {
        State state = local();
        if (state == null) {
            return null;
        }
        Stride stride = stride(state, age(state, partialTick));
        // Returns nothing until localMotion has locked this stride, which keeps the stride and its
        // heading in step.
        if (stride == null || stride.index != state.lockedStep) {
            return null;
        }
        // Strides 0 and 1 are always followed by another; from index 2 on, only a queued extra
        // continues the run.
        boolean nextFollows = stride.index < 2 || state.extraQueued;
        return new LocalStride(stride.index, stride.tick, YukongAttunements.duration(state.mask), state.yaw, state.mask, nextFollows);
    }

    public static boolean isStriding(int entityId) {
        State state = STATES.get(entityId);
        return state != null && stride(state, age(state, 0.0F)) != null;
    }

    /**
     * Maps an age to the current stride. A charging record first subtracts its charge duration,
     * then each whole stride duration advances the index from step, and the remainder is the tick
     * within that stride. With charge 10, stride duration 6, step 0 and age 22, the index is 2 and
     * the tick 0; at age 28 the index reaches the limit of 3 and null is returned.
     */
    private static Stride stride(State state, float age) {
        if (state.phase == YukongStatePacket.Phase.AIRBORNE) {
            return null;
        }
        if (state.phase == YukongStatePacket.Phase.CHARGING) {
            age -= state.duration;
        }
        if (age < 0.0F) {
            return null;
        }
        int duration = YukongAttunements.duration(state.mask);
        int index = state.step + (int) (age / duration);
        return index < strideLimit(state) ? new Stride(index, age % duration) : null;
    }

    private static int strideLimit(State state) {
        // An EXTRA_STEP record allows only its own stride; every other phase allows indices below
        // 3.
        int base = state.phase == YukongStatePacket.Phase.EXTRA_STEP ? state.step + 1 : 3;
        // 已排队的额外一步使上限加一
        return state.extraQueued ? base + 1 : base;
    }

    /**
     * Age at which the last allowed stride ends: with step 0, limit 3, stride duration 6 and
     * charge 10, that is 3 * 6 + 10 = 28.
     */
    private static float strideEndAge(State state) {
        float span = (strideLimit(state) - state.step)
                * YukongAttunements.duration(state.mask);
        return state.phase == YukongStatePacket.Phase.CHARGING ? span + state.duration : span;
    }

    public static PoseSample pose(int entityId, float partialTick) {
        State state = STATES.get(entityId);
        if (state == null) {
            return null;
        }
        float age = age(state, partialTick);
        // Charge progress runs from 0 to 1 as age goes from 0 to the charge duration.
        if (state.phase == YukongStatePacket.Phase.CHARGING && age < state.duration) {
            return new PoseSample(YukongPoseProfile.Phase.CHARGE, 0, true, false, age / state.duration, state.yaw);
        }

        Stride stride = stride(state, age);
        if (stride != null) {
            return new PoseSample(
                    YukongPoseProfile.Phase.STEP,
                    stride.index,
                    YukongAttunements.isLeftStride(stride.index),
                    YukongAttunements.isFinalStride(stride.index, state.mask),
                    stride.tick / YukongAttunements.duration(state.mask),
                    state.yaw
            );
        }

        // After the strides comes an 8-tick recovery pose at the last allowed stride index;
        // airborne records measure it from their own start, others from strideEndAge. With
        // strideEndAge 28, ages 28 up to 36 give progress 0 up to 1.
        float recoveryAge;
        int step;
        if (state.phase == YukongStatePacket.Phase.AIRBORNE) {
            recoveryAge = age;
            step = state.step;
        } else {
            recoveryAge = age - strideEndAge(state);
            step = strideLimit(state) - 1;
        }
        if (recoveryAge >= 0.0F && recoveryAge < 8.0F) {
            return new PoseSample(
                    YukongPoseProfile.Phase.RECOVERY, step, YukongAttunements.isLeftStride(step),
                    true, recoveryAge / 8.0F, state.yaw
            );
        }
        return null;
    }

    public static HudSample localHudSample(float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        State state = local();
        if (player == null || state == null) {
            return null;
        }

        int totalStrides = YukongAttunements.totalStrides(state.mask);
        PoseSample sample = pose(player.m_19879_(), partialTick);
        if (sample != null) {
            HudPhase phase = switch (sample.phase) {
                case CHARGE -> HudPhase.CHARGE;
                case STEP -> HudPhase.STRIDE;
                case RECOVERY -> HudPhase.SETTLE;
            };
            // A charge counts no strides as used; a stride or settle at index n counts n + 1.
            int usedStrides = phase == HudPhase.CHARGE ? 0 : sample.stepIndex + 1;
            return new HudSample(phase, sample.stepIndex, sample.progress, sample.leftStride,
                    sample.finalStride, usedStrides, totalStrides);
        }
        // While airborne with extras left and no pose, the HUD shows the reserve; used strides are
        // total minus remaining, so 5 total with 2 remaining gives 3.
        if (state.phase == YukongStatePacket.Phase.AIRBORNE && state.remaining > 0) {
            return new HudSample(HudPhase.RESERVE, state.step, 0.0F,
                    YukongAttunements.isLeftStride(state.step), false,
                    totalStrides - state.remaining, totalStrides);
        }
        return null;
    }

    /**
     * Resets records and the halt guard, and also drops the visual renderer's transient state.
     */
    public static void clear() {
        STATES.clear();
        localHaltUntil = Long.MIN_VALUE;
        YukongVisualRenderer.clearTransientState();
    }

    private record Stride(int index, float tick) {
    }

    /**
     * Fixed timing snapshot with three mutable fields: yaw and lockedStep, written by localMotion,
     * and extraQueued, set by predictExtra and carried over by accept.
     */
    private static final class State {
        final YukongStatePacket.Phase phase;
        final long started;
        final int duration;
        final int mask;
        final int step;
        final int remaining;
        float yaw;
        int lockedStep;
        boolean extraQueued;

        State(
                YukongStatePacket.Phase phase,
                long started,
                int duration,
                float yaw,
                int mask,
                int step,
                int remaining
        ) {
            this.phase = phase;
            this.started = started;
            this.duration = duration;
            this.yaw = yaw;
            this.mask = mask;
            this.step = step;
            this.remaining = remaining;
            // lockedStep sits one below the first stride that should re-aim. It is -1 for a charge
            // so stride 0 is captured, step - 1 for an extra so its own stride is captured, and
            // step otherwise so the packet's yaw is kept.
            this.lockedStep = phase == YukongStatePacket.Phase.CHARGING ? -1
                    : phase == YukongStatePacket.Phase.EXTRA_STEP ? step - 1 : step;
        }
    }

    public enum HudPhase {
        CHARGE,
        STRIDE,
        SETTLE,
        RESERVE
    }

    public record HudSample(
            HudPhase phase, int stepIndex, float progress, boolean leftStride,
            boolean finalStride, int usedStrides, int totalStrides
    ) {
    }

    public record PoseSample(
            YukongPoseProfile.Phase phase,
            int stepIndex,
            boolean leftStride,
            boolean finalStride,
            float progress,
            float lockedYaw
    ) {
    }

    public record LocalStride(int index, float tick, int duration, float yaw, int mask,
                              boolean nextFollows) {
        public float progress() {
            // Clamped so that a partial tick past the end still reads as 1.
            return Mth.m_14036_(tick / duration, 0.0F, 1.0F);
        }
    }

    // newStride 只在 lockedStep 前进那一拍为真
    public record LocalMotion(Vec3 velocity, int index, int tick, float yaw, int mask, boolean newStride) {
    }
}
