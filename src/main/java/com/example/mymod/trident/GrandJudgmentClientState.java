/*
 * Holds the client-side visual state of Grand Judgment casts, keyed by cast id, in one static map
 * that every method here shares. Server-driven calls (start, end, rate, hold, flightPhase) create
 * or adjust a VisualCast, and tick() advances each cast once per game tick, dropping it when its
 * dissolve or failsafe time runs out. Each VisualCast keeps a fractional clock from which phase,
 * position and opacity are derived with a partial tick: the first 80 clock ticks are windup, then
 * it flies at 18 blocks per clock tick up to its maximum distance. After end, the clock runs at
 * exactly 1 per tick and hold, rate and flightPhase no longer change what it shows.
 */
package com.example.mymod.trident;

import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class GrandJudgmentClientState {
    /**
     * Clock ticks of windup; visualPosition subtracts this from the phase before any travel.
     */
    public static final int WINDUP_TICKS = 80;
    public static final int DISSOLVE_TICKS = 24;
    /**
     * Dissolve length kept for a cast that landed, instead of DISSOLVE_TICKS.
     */
    public static final int PLANTED_TICKS = 84;
    public static final int SKY_CLEAR_TICKS = 32;
    public static final double FLIGHT_SPEED = 18.0d;
    /**
     * Removes a cast that never receives end once its age passes 200.
     */
    private static final int FAILSAFE_LIFETIME = 200;

    /**
     * Insertion-ordered, so activeCasts yields oldest casts first; a repeated start with the same
     * id replaces the cast but keeps its original slot.
     */
    private static final Map<UUID, VisualCast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentClientState() {
    }

    public static void start(UUID castId, Vec3 origin, Vec3 direction, Vec3 target, double maxDistance) {
        start(castId, origin, direction, target, maxDistance, 0);
    }

    public static void start(UUID castId, Vec3 origin, Vec3 direction, Vec3 target, double maxDistance, int family) {
        start(castId, origin, direction, target, maxDistance, family, 0.0f);
    }

    public static void start(UUID castId, Vec3 origin, Vec3 direction, Vec3 target, double maxDistance, int family, float startClock) {
        VisualCast cast = new VisualCast(castId, origin, normalize(direction), target, maxDistance);
        cast.family = JudgmentLook.clamp(family);
        cast.clock = startClock;
        // The truncated clock also becomes audioBeforeAge, so a cast joined late skips earlier
        // beats: startClock 30.7 gives age 30, and a beat at 20 never fires.
        cast.age = (int)startClock;
        cast.audioBeforeAge = cast.age;
        CASTS.put(castId, cast);
    }

    public static void end(UUID castId, Vec3 impact, Vec3 direction, boolean impacted) {
        VisualCast cast = CASTS.get(castId);
        // An end for an unknown id makes a stub at the impact with zero travel and forces the
        // shorter, unlanded dissolve.
        if (cast == null) {
            cast = new VisualCast(castId, impact, normalize(direction), impact, 0.0d);
            CASTS.put(castId, cast);
            impacted = false;
        }
        cast.beginDissolve(impact, impacted);
    }

    /** Scales the held-phase rumble; values above 1 also quicken it. */
    public static float shiver = 1.0f;

    /** Sets the cast's clock advance per tick, floored at 0.05. */
    public static void rate(UUID castId, float rate) {
        VisualCast cast = CASTS.get(castId);
        if (cast != null) {
            // Only matters before dissolving; a dissolving cast advances by 1 per tick whatever
            // the rate.
            cast.rate = Math.max(0.05f, rate);
        }
    }

    public static void hold(UUID castId, boolean holding) {
        VisualCast cast = CASTS.get(castId);
        if (cast != null) {
            cast.held = holding;
        }
    }

    /** Sets the flight clock of a cast that has not begun dissolving. */
    public static void flightPhase(UUID castId, float phase, boolean waitingForChunk) {
        VisualCast cast = CASTS.get(castId);
        if (cast == null || cast.dissolveAge >= 0) {
            return;
        }
        // Overwrites the locally advanced clock with the server's phase; waitingForChunk then
        // freezes ticking until a later call clears it.
        cast.clock = phase;
        cast.age = (int)phase;
        cast.waitingForTerrain = waitingForChunk;
    }

    public static VisualCast cast(UUID castId) {
        return CASTS.get(castId);
    }

    public static void tick() {
        // Ticks every cast and drops those whose tick reports they are finished.
        CASTS.values().removeIf(VisualCast::tickAndShouldRemove);
    }

    public static Collection<VisualCast> activeCasts() {
        // Returns the live map view, so later tick or remove calls show through it.
        return CASTS.values();
    }

    public static void clear() {
        CASTS.clear();
    }

    public static void remove(UUID castId) {
        CASTS.remove(castId);
    }

    private static Vec3 normalize(Vec3 direction) {
        // A direction whose m_82556_ value is below 1.0E-8 falls back to straight down, (0, -1,
        // 0).
        return direction.m_82556_() < 1.0E-8d ? new Vec3(0.0d, -1.0d, 0.0d) : direction.m_82541_();
    }

    public static final class VisualCast {
        private final UUID castId;
        private final Vec3 origin;
        private final Vec3 direction;
        private final Vec3 target;
        private final double maxTravelDistance;

        private int age;
        private double clock;
        private float rate = 1.0f; // clock advance per tick before dissolving
        /**
         * -1 while flying; from end on, the number of ticks spent dissolving.
         */
        private int dissolveAge = -1;
        private Vec3 finalPosition;
        /**
         * One bitmask shared by consumeAudioCue and consumeLandingCue, so a bit index used by both
         * fires only once in total.
         */
        private int consumedAudioCues;
        private int audioBeforeAge;
        private boolean impactAudioPending;
        private boolean landed;
        private float endedAt;
        private boolean held; // clock paused; phase rumbles in place
        private boolean waitingForTerrain; // clock paused until terrain is available
        private JudgmentfallSky.Landing landing;
        private int family;

        private VisualCast(UUID castId, Vec3 origin, Vec3 direction, Vec3 target, double maxTravelDistance) {
            this.castId = castId;
            this.origin = origin;
            this.direction = direction;
            this.target = target;
            this.maxTravelDistance = Math.max(0.0d, maxTravelDistance);
            this.finalPosition = origin;
        }

        private boolean tickAndShouldRemove() {
            if (held && dissolveAge < 0 || waitingForTerrain && dissolveAge < 0) {
                // Time stands still while held or while waiting on
                // unavailable terrain.
                return false;
            }
            // With rate 0.5 the clock goes 0.5, 1.0, 1.5, so age steps up every other tick.
            clock += dissolveAge >= 0 ? 1.0d : rate;
            age = (int)clock;
            if (dissolveAge >= 0) {
                dissolveAge++;
                // A landed cast goes after 85 dissolve ticks, any other after 25.
                return dissolveAge > (landed ? PLANTED_TICKS : DISSOLVE_TICKS);
            }
            return age > FAILSAFE_LIFETIME;
        }

        private void beginDissolve(Vec3 impact, boolean struckTarget) {
            // A second end is ignored, so the first impact point and landed flag stay.
            if (dissolveAge >= 0) {
                return;
            }
            finalPosition = impact;
            dissolveAge = 0;
            endedAt = age;
            landed = struckTarget;
            impactAudioPending = true;
        }

        public UUID castId() {
            return castId;
        }

        public int family() {
            return family;
        }

        /**
         * Ticks since the cast landed, or {@code -1} if it has not landed.
         */
        public float sinceLanding(float partialTick) {
            return landed && dissolveAge >= 0 ? dissolveAge + partialTick : -1.0f;
        }

        /** The cast's age when it began dissolving (0 before that). */
        public float endedAt() {
            return endedAt;
        }

        /**
         * Reads and writes the same field as landingPoint.
         */
        JudgmentfallSky.Landing landing() {
            return landing;
        }

        void landing(JudgmentfallSky.Landing landing) {
            this.landing = landing;
        }

        /** Returns true once per cue bit, after a landing has dissolved for at least {@code eventAge} ticks. */
        public boolean consumeLandingCue(int cueBit, int eventAge) {
            // For example, with eventAge 10 the cue stays false through dissolveAge 9 and fires
            // once from 10 on.
            if (!landed || dissolveAge < eventAge) {
                return false;
            }
            // Java shifts use only the low five bits of cueBit, so cue bits must stay within 0 to
            // 31 to stay distinct.
            int bit = 1 << cueBit;
            if ((consumedAudioCues & bit) != 0) {
                return false;
            }
            consumedAudioCues |= bit;
            return true;
        }

        /**
         * Ticks since a cast that did not land ended, or {@code -1}
         * otherwise.
         */
        public float sinceEnded(float partialTick) {
            return !landed && dissolveAge >= 0 ? dissolveAge + partialTick : -1.0f;
        }

        public Vec3 finalPosition() {
            return finalPosition;
        }

        /**
         * The landing assigned to this cast, or {@code null} if none.
         */
        public JudgmentfallSky.Landing landingPoint() {
            return landing;
        }

        public void landingPoint(JudgmentfallSky.Landing landingPoint) {
            this.landing = landingPoint;
        }

        public Vec3 origin() {
            return origin;
        }

        public Vec3 direction() {
            return direction;
        }

        public Vec3 target() {
            return target;
        }

        public float phase(float partialTick) {
            if (waitingForTerrain && dissolveAge < 0) {
                // Returns the raw clock with no partial tick, so a cast waiting on terrain does
                // not creep forward between ticks.
                return (float)clock;
            }
            if (held && dissolveAge < 0) {
                // Rumble around the paused clock; stronger and faster with a higher shiver.
                float tier = Math.max(0.0f, shiver - 1.0f);
                // Shiver 1 gives amplitude 0.4 and frequency factor 0.045; shiver 2 gives
                // amplitude 0.8 and factor 0.065.
                return (float)clock + 0.4f * shiver * Mth.m_14031_(Util.m_137550_() * (0.045f + 0.02f * tier));
            }
            // Interpolates at the same rate tick uses, so the phase joins up with the next tick's
            // clock.
            return (float)clock + partialTick * (dissolveAge >= 0 ? 1.0f : rate);
        }

        public boolean held() {
            return held;
        }

        public boolean consumeAudioCue(int cueBit, int beatAge) {
            int bit = 1 << cueBit;
            if (beatAge < audioBeforeAge || age < beatAge || (consumedAudioCues & bit) != 0) {
                return false;
            }
            consumedAudioCues |= bit;
            return true;
        }

        public boolean consumeImpactAudio() {
            if (!impactAudioPending) {
                return false;
            }
            impactAudioPending = false;
            return true;
        }

        public Vec3 visualPosition(float partialTick) {
            if (dissolveAge >= 0) {
                return finalPosition;
            }
            // Phase 85 gives (85 - 80) * 18 = 90 blocks, capped at the maximum travel distance.
            double travel = Math.max(0.0d, phase(partialTick) - WINDUP_TICKS) * FLIGHT_SPEED;
            return origin.m_82549_(direction.m_82490_(Math.min(maxTravelDistance, travel)));
        }

        public float opacity(float partialTick) {
            // Smoothly fades in over the first 14 phase ticks, then out
            // while dissolving.
            float t = Mth.m_14036_(phase(partialTick) / 14.0f, 0.0f, 1.0f);
            // Smoothstep, 3t² - 2t³: t = 0.5 gives 0.5, and the curve is flat at both ends.
            float formed = t * t * (3.0f - 2.0f * t);
            if (dissolveAge < 0) {
                return formed;
            }
            // A landed cast is fully clear after 32 ticks yet stays listed until tick 85; an
            // unlanded one reaches zero at 24, just before its removal.
            return formed * (1.0f - Mth.m_14036_((dissolveAge + partialTick) / (landed ? SKY_CLEAR_TICKS : DISSOLVE_TICKS), 0.0f, 1.0f));
        }
    }
}
