package com.example.mymod.trident.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.trident.ThunderTrident;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Central schedule for the Thunder Trident: what mode the weapon is in this
 * frame, where it entered that mode from, and which hit (if any) is mid-flight —
 * shared by the third-person and first-person renderers.
 */
public final class JudgmentPresentation {

    // A repeat of the same hit within this many ticks is the same event seen again;
    // anything wider is a genuinely new one.
    private static final double SAME = 4.0;

    /** What the weapon is in; the renderers choose their choreography from this. */
    enum Mode { REST, STRIKE, CHARGE, PLANT, AIM, THROW }

    /**
     * Per-holder playback clock and hit schedule. Times are in {@link #now} ticks;
     * NaN means "that has not happened".
     */
    static final class State {
        Mode mode = Mode.REST;
        double modeStart;
        int step;

        // The pose this interval departed from, so every ease settles in exactly
        // where the previous weapon-state hands it over.
        JudgmentChoreo.Pose entryTp = JudgmentChoreo.TP_REST;
        JudgmentChoreo.Pose entryFp = JudgmentChoreo.FP_REST;
        // Last derived poses; copied into the entry poses when the mode changes.
        JudgmentChoreo.Pose lastTp = JudgmentChoreo.TP_REST;
        JudgmentChoreo.Pose lastFp = JudgmentChoreo.FP_REST;

        double strikeStart = Double.NaN;
        int strikeStep;
        double chargeStart = Double.NaN;
        /** Ticks to full for the current charge. */
        int chargeFill = 40;
        double plantStart = Double.NaN;
        double throwStart = Double.NaN;
        boolean wasAiming;

        /**
         * Last clock observation, or {@code -inf}: {@link #update} may be called
         * several times for the same clock value, and the state machine must see
         * each one once.
         */
        double updatedAt = Double.NEGATIVE_INFINITY;

        /** Hitstop: the schedule holds the hit at this tick while extending the
         *  animation by {@link #stopLen} (NaN = no freeze). */
        double stopAt = Double.NaN;
        float stopLen;
    }

    /** Hitstop lengths in ticks, per hit step. */
    private static final float[] STOP = {1.2f, 1f, 1.6f, 2.6f};

    private static final Map<Integer, State> STATES = new HashMap<>();
    /** The level the cached states belong to; a different level clears them. */
    private static Object level;

    private JudgmentPresentation() {}

    /** The animation clock, in ticks. */
    public static double now(float partialTick) {
        return JudgmentClient.now(partialTick);
    }

    private static State state(int id) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Entity ids only mean something within one level, so a level change drops every cached
        // state.
        if (current != level) {
            level = current;
            STATES.clear();
        }
        return STATES.computeIfAbsent(id, ignored -> new State());
    }

    static State peek(int id) {
        // Unlike state(), this never creates an entry or clears on a level change.
        return STATES.get(id);
    }

    /** Whether the holder is a player wielding the Thunder Trident in the main hand. */
    public static boolean holds(LivingEntity holder) {
        return holder instanceof Player && holder.m_21205_()
                .m_150930_(MyMod.THUNDER_TRIDENT.get());
    }

    /** Whether the player holds it left-handed — the solved mount mirrors. */
    public static boolean leftHanded(LivingEntity holder) {
        return holder.m_5737_() == HumanoidArm.LEFT;
    }

    // ---------------------------------------------------------------------
    // Stimulus: the simulation fires, the presentation listens.
    // ---------------------------------------------------------------------

    /**
     * Begins (or redirects) the hit animation. Unless forced, a repeat of the
     * same hit inside {@link #SAME} ticks is the same event seen again and is
     * ignored; beyond that it is a fresh hit.
     */
    static boolean strike(int id, int step, boolean forced) {
        double now = now(Minecraft.m_91087_().m_91296_());
        State state = state(id);
        // A forced call, a different step, or a gap wider than SAME restarts the hit. Otherwise it
        // is the same event reported again.
        if (forced || Double.isNaN(state.strikeStart) || state.strikeStep != step
                || now - state.strikeStart > SAME) {
            state.strikeStart = now;
            state.strikeStep = step;
            // Clearing the freeze here matters because modeAt would otherwise extend the new
            // strike by the previous hit's stopLen.
            state.stopAt = Double.NaN; // a new hit owes the last one no freeze
            return true;
        }
        return false;
    }

    /** Freeze the current hit at the instant it connects — the logical hit, not
     *  the visual, so every observer holds in the same place. */
    static void hitStop(int id, int step) {
        State state = STATES.get(id);
        if (state == null || Double.isNaN(state.strikeStart) || state.strikeStep != step) return;
        double now = now(Minecraft.m_91087_().m_91296_());
        double contact = state.strikeStart + JudgmentChoreo.CROSS[step];
        // Clamping to now keeps the hold from starting in the past. With strikeStart 100 and CROSS
        // 3, contact is 103: now 102 holds at 103, now 104 holds at 104, and now 104.6 gets no
        // freeze.
        if (now - contact > 1.5) return; // too late to freeze at the contact
        state.stopAt = Math.max(contact, now);
        // Indexed by step, so a step outside 0..3 throws here.
        state.stopLen = STOP[step];
    }

    static void charge(int id, boolean amplified) {
        State state = state(id);
        double now = now(Minecraft.m_91087_().m_91296_());
        // A repeat within 30 ticks keeps the original start and fill, so the charge does not
        // restart.
        if (!Double.isNaN(state.chargeStart) && now - state.chargeStart < 30) return; // refresh
        state.chargeStart = now;
        state.chargeFill = JudgmentChoreo.fill(amplified);
        state.strikeStart = Double.NaN; // raising it is not connecting with anything
    }

    static void uncharge(int id) {
        State state = STATES.get(id);
        if (state != null) state.chargeStart = Double.NaN;
    }

    static void plant(int id) {
        State state = state(id);
        double now = now(Minecraft.m_91087_().m_91296_());
        // Cleared here because charge outranks throw, strike and rest. Without this, CHARGE would
        // take over once the 15-tick plant window ends.
        state.chargeStart = Double.NaN;
        // A repeat plant within SAME ticks keeps its start, so the animation is not restarted.
        if (!Double.isNaN(state.plantStart) && now - state.plantStart <= SAME) return;
        state.plantStart = now;
    }

    /** Charge fill in [0,1], or a negative number when it is not the active state. */
    static float chargeProgress(int id, double now) {
        State state = STATES.get(id);
        if (state == null || Double.isNaN(state.chargeStart)) return -1f;
        // Negative ages clamp to 0. With a fill of 40 and an age of 10, the progress is 0.25.
        return (float) Math.min(1, Math.max(0, now - state.chargeStart) / state.chargeFill);
    }

    static double chargeAge(int id, double now) {
        State state = STATES.get(id);
        return state == null || Double.isNaN(state.chargeStart) ? Double.NaN : now - state.chargeStart;
    }

    // ---------------------------------------------------------------------
    // The mode machine and the frame derivation both renderers consume.
    // ---------------------------------------------------------------------

    private static boolean aiming(LivingEntity holder) {
        return holder.m_6117_()
                && holder.m_21211_().m_41720_() instanceof ThunderTrident;
    }

    /**
     * The time a strike's motion actually runs at: the model clock holds at the
     * hit for the freeze and then resumes, shifted back by the freeze length.
     */
    private static double strikeTime(State state, double now) {
        if (state.mode != Mode.STRIKE || Double.isNaN(state.stopAt)) return now;
        // A freeze that began before this strike interval belonged to an earlier hit and is
        // ignored. With stopAt 10 and stopLen 1.6, now 10.5 gives 10 (held) and now 12 gives 10.4
        // (resumed, shifted back).
        if (state.stopAt < state.modeStart || now < state.stopAt) return now;
        if (now < state.stopAt + state.stopLen) return state.stopAt; // holding
        return now - state.stopLen;                                  // resumed
    }

    private static Mode modeAt(State state, LivingEntity holder, double now) {
        // Order is priority: aim beats plant, plant beats charge, charge beats throw, throw beats
        // strike. Reordering changes which mode wins when several timestamps are set at once.
        if (aiming(holder)) return Mode.AIM;
        // The lower bound keeps a query for a time before the plant from entering it with a
        // negative age.
        if (!Double.isNaN(state.plantStart) && now - state.plantStart < 15 && now >= state.plantStart) {
            return Mode.PLANT;
        }
        if (!Double.isNaN(state.chargeStart)) return Mode.CHARGE;
        if (!Double.isNaN(state.throwStart) && now - state.throwStart < 11) return Mode.THROW;
        // A freeze is part of the hit: it extends the strike by its length.
        float freeze = Double.isNaN(state.stopAt) ? 0 : state.stopLen;
        if (!Double.isNaN(state.strikeStart)
                && now - state.strikeStart < JudgmentChoreo.strikeLength(state.strikeStep) + freeze) {
            return Mode.STRIKE;
        }
        return Mode.REST;
    }

    /**
     * Steps this state's mode machine to {@code now}. Idempotent per clock value,
     * since the third-person and first-person frames both call it.
     */
    static State update(LivingEntity holder, double now) {
        State state = state(holder.m_19879_());
        // Both renderers call this with the same clock value, so a repeat returns without running
        // the transitions a second time.
        if (now == state.updatedAt) return state;
        state.updatedAt = now;
        boolean aiming = aiming(holder);
        // Releasing the aim while still holding the trident counts as the throw. Releasing after
        // switching items does not.
        if (state.wasAiming && !aiming && holds(holder)) state.throwStart = now;
        state.wasAiming = aiming;
        // Aiming cancels a pending strike.
        if (aiming) state.strikeStart = Double.NaN;
        Mode mode = modeAt(state, holder, now);
        double start = switch (mode) {
            case STRIKE -> state.strikeStart;
            case CHARGE -> state.chargeStart;
            case PLANT -> state.plantStart;
            case THROW -> state.throwStart;
            // AIM and REST keep their start while the mode persists. On entry they start now.
            default -> state.mode == mode ? state.modeStart : now;
        };
        // A changed start re-enters the same mode, such as a fresh strike or a recharge. So does a
        // new step. Each re-entry eases from the last derived pose instead of snapping.
        if (mode != state.mode || start != state.modeStart
                || (mode == Mode.STRIKE && state.step != state.strikeStep)) {
            state.entryTp = state.lastTp; // settle from where the interval left off
            state.entryFp = state.lastFp;
            state.mode = mode;
            state.step = state.strikeStep;
            state.modeStart = start;
        }
        return state;
    }

    private static JudgmentChoreo.Pose pose(State state, boolean fp, double now) {
        double age = strikeTime(state, now) - state.modeStart;
        JudgmentChoreo.Pose from = fp ? state.entryFp : state.entryTp;
        JudgmentChoreo.Pose rest = fp ? JudgmentChoreo.FP_REST : JudgmentChoreo.TP_REST;
        JudgmentChoreo.Pose derived = switch (state.mode) {
            case STRIKE -> JudgmentChoreo.strike(fp, state.step, age, from);
            case CHARGE -> JudgmentChoreo.charge(fp, age, state.chargeFill, from);
            case PLANT -> JudgmentChoreo.plant(fp, age, from);
            case THROW -> JudgmentChoreo.thrown(fp, age, from);
            case AIM -> from.lerp(fp ? JudgmentChoreo.FP_AIM : JudgmentChoreo.TP_AIM,
                    (float) JudgmentChoreo.smooth(age / 4));
            case REST -> null;
        };
        if (derived != null) return derived;
        // Resting: ease from wherever a non-rest mode left the weapon back to the
        // idle hold, and then stay there.
        return state.mode == Mode.REST && !(age > 4)
                ? from.lerp(rest, (float) JudgmentChoreo.smooth(age / 4)) : rest;
    }

    /** How emphatically the trident should glow for this frame's mode. */
    private static float glow(State state, LivingEntity holder, double now) {
        // Dim at rest, brighter while striking or thrown, rising with the charge,
        // brightest when planted or while a storm is active.
        float glow = 0.16f;
        if (state.mode == Mode.STRIKE || state.mode == Mode.THROW) glow = 0.6f;
        // Each test overrides the one before it, so a storm or a plant always ends at 0.8. A
        // half-full charge gives 0.6.
        if (state.mode == Mode.CHARGE) glow = 0.3f + 0.6f * Math.max(0, chargeProgress(holder.m_19879_(), now));
        if (state.mode == Mode.PLANT || JudgmentClient.storm(holder.m_19879_(), now) != null) glow = 0.8f;
        return glow;
    }

    /** Third person: the solved mount, so the bones carry the weapon in world
     *  space and the tip is exactly where the beam must start from. */
    public record TpFrame(JudgmentChoreo.Pose pose, JudgmentChoreo.Solve solve,
                          float glow, Mode mode, float activity) {}

    public static TpFrame tpFrame(LivingEntity holder, double now) {
        State state = update(holder, now);
        JudgmentChoreo.Pose pose = pose(state, false, now);
        // Stored so the next mode change can settle from this exact pose.
        state.lastTp = pose;
        return new TpFrame(pose, JudgmentChoreo.solve(pose, leftHanded(holder)),
                glow(state, holder, now), state.mode, activity(state, now));
    }

    /** First person: authored camera space, with the transform derived to agree. */
    public record FpFrame(JudgmentChoreo.Pose pose, JudgmentChoreo.Held held,
                          float glow, Mode mode) {}

    public static FpFrame fpFrame(LivingEntity holder, double now, float swingProgress) {
        State state = update(holder, now);
        JudgmentChoreo.Pose pose = pose(state, true, now);
        state.lastFp = pose;
        return new FpFrame(pose, JudgmentChoreo.held(pose, swingProgress),
                glow(state, holder, now), state.mode);
    }

    /**
     * The held trident's tip, resolved from the presentation state for {@code
     * now}, or null when there is no state for the holder or {@code now} lies
     * before the current mode began.
     */
    static Vector3f tpTipAt(LivingEntity holder, double now) {
        State state = STATES.get(holder.m_19879_());
        // Reads the state as it stands, without stepping the mode machine or touching lastTp.
        if (state == null || now < state.modeStart) return null;
        return JudgmentChoreo.solve(pose(state, false, now), leftHanded(holder)).tip();
    }

    /**
     * How much of the rest presentation to show: 1 = present, 0 = gone, easing
     * out after the last action.
     */
    static float activity(State state, double now) {
        if (state.mode != Mode.REST) return 1;
        // Falls from 1 to 0 over the first 4 ticks of rest and stays at 0.
        return (float) (1 - JudgmentChoreo.smooth((now - state.modeStart) / 4));
    }

    /** Whether the player is in godform. */
    static boolean godform(Player player) {
        return GodformHandler.isGodified(player);
    }
}
