package com.example.mymod.sword.client;

import com.example.mymod.sword.CustomSword;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * The client's view of a Rift wielder's blade: the holding, fight and draw.
 *
 * <p>Poses are recomputed from cast anchors and the shared animation clock (see
 * {@link CelestialRiftChoreo}); the per-entity {@link State} only remembers which mode is playing, when it
 * began and the last poses shown, so that entering a new mode blends from what was on screen.
 */
public final class CelestialRiftPresentation
{
    /** The ways the blade is held. */
    enum Mode { REST, COMBO, STANCE, IAI }

    /** How close a new hit's anchor must be to the running combo's anchor to continue that combo. */
    private static final double SAME_COMBO = 4.0;

    static final class State
    {
        Mode mode = Mode.REST;
        double modeStart;
        CelestialRiftChoreo.Pose entryTp = CelestialRiftChoreo.TP_REST;
        CelestialRiftChoreo.Pose entryFp = CelestialRiftChoreo.FP_REST;
        /** The frame shown last, so leaving a mode blends from what was on screen, not a fresh solve. */
        CelestialRiftChoreo.Pose lastTp = CelestialRiftChoreo.TP_REST;
        CelestialRiftChoreo.Pose lastFp = CelestialRiftChoreo.FP_REST;
        /**
         * NaN means no combo has been anchored yet, and it stays NaN until comboStep accepts a
         * hit.
         */
        double comboStart = Double.NaN;
        CelestialRiftIai.Cast cast;
        /** The instant this state was last updated for. */
        double updatedAt = Double.NEGATIVE_INFINITY;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static Object level;
    /** Half-width of the time window the tip velocity is differentiated across. */
    private static final double DT = 0.3;

    private CelestialRiftPresentation() {}

    /** The animation's clock, shared with {@link CelestialRiftIai}. */
    public static double now(float partialTick)
    {
        return CelestialRiftIai.now(partialTick);
    }

    private static State state(int entityId)
    {
        // State must not outlive the level that created it: entity ids are reused with every level.
        ClientLevel interactLevel = Minecraft.m_91087_().f_91073_;
        // The level is compared by identity. Any change, including to null, discards every tracked
        // state.
        if (interactLevel != level) {
            level = interactLevel;
            STATES.clear();
        }
        return STATES.computeIfAbsent(entityId, id -> new State());
    }

    /** Whether an entity is holding the Celestial Rift sword at all. */
    public static boolean holds(LivingEntity entity)
    {
        return entity.m_21205_().m_41720_() instanceof CustomSword;
    }

    /**
     * Starts hit {@code index} of a combo on an entity. A hit whose anchor lies close to the running combo's
     * while that combo is still playing continues it, so presses faster than the swing cannot restart the
     * cut; otherwise the combo is re-anchored at this hit.
     */
    public static void comboStep(int entityId, int index)
    {
        // Out-of-range hit indices are ignored without changing state.
        if (index < 0 || index >= CelestialRiftChoreo.COMBO_HITS.length) {
            return;
        }
        double now = now(Minecraft.m_91087_().m_91296_());
        State state = state(entityId);
        // This is the combo start that would put hit index exactly at now. For example, a hit
        // scheduled 12 into the combo and pressed at 100 anchors the combo at 88.
        double wanted = now - CelestialRiftChoreo.COMBO_HITS[index];
        // A hit continues the running combo only if a combo exists, its anchor is within
        // SAME_COMBO of the wanted one, and it has not finished. Otherwise the combo is
        // re-anchored here.
        if (!Double.isNaN(state.comboStart)
            && Math.abs(state.comboStart - wanted) <= SAME_COMBO
            && !CelestialRiftChoreo.comboFinished(now - state.comboStart)) {
            return;
        }
        state.comboStart = wanted;
    }

    /** Whether an entity is presently mid-draw. */
    public static boolean drawing(int entityId)
    {
        return CelestialRiftIai.active(entityId, now(Minecraft.m_91087_().m_91296_())) != null;
    }

    private static Mode modeAt(LivingEntity entity, State state, double now)
    {
        // The order is the priority: a draw overrides the stance, and the stance overrides a
        // running combo.
        if (CelestialRiftIai.active(entity.m_19879_(), now) != null) {
            return Mode.IAI;
        }
        // Using the sword itself puts the wielder into the stance.
        if (entity.m_6117_() && entity.m_21211_().m_41720_() instanceof CustomSword) {
            return Mode.STANCE;
        }
        if (!Double.isNaN(state.comboStart)
            && !CelestialRiftChoreo.comboFinished(now - state.comboStart)) {
            return Mode.COMBO;
        }
        return Mode.REST;
    }

    /** Resolves who is doing what at {@code now} and, when that changes, dates the new mode from it. */
    static State update(LivingEntity entity, double now)
    {
        State state = state(entity.m_19879_());
        // Both poses of a frame come from the same instant, or whatever changed between them turns into
        // a smear.
        if (now == state.updatedAt) {
            return state;
        }
        state.updatedAt = now;

        Mode mode = modeAt(entity, state, now);
        CelestialRiftIai.Cast cast = mode == Mode.IAI ? CelestialRiftIai.active(entity.m_19879_(), now) : null;
        if (mode != state.mode
            || (mode == Mode.IAI && cast != state.cast)
            // a re-anchored combo is a new combo under the same mode and has to restart from its own start
            || (mode == Mode.COMBO && state.modeStart != state.comboStart)) {
            // The entry poses are the frames last shown, not rest poses, so a switch in mid-swing
            // blends from where the blade actually was.
            state.entryTp = state.lastTp;
            state.entryFp = state.lastFp;
            state.mode = mode;
            state.cast = cast;
            // A mode begins at the motion it scheduled: a draw at its cast, a combo at its anchor, a
            // stance at the moment the item started being used; anything else from now.
            double phaseStart;
            switch (mode) {
                case IAI -> phaseStart = cast.start;
                case COMBO -> phaseStart = state.comboStart;
                // This dates the stance back to when use began, so a stance first seen late does
                // not replay its opening.
                case STANCE -> phaseStart = now - stanceAge(entity, now);
                default -> phaseStart = now;
            }
            state.modeStart = phaseStart;
        }
        return state;
    }

    /** How long the entity has been using the sword: whole ticks of use plus the clock's current fraction. */
    private static double stanceAge(LivingEntity entity, double now)
    {
        // These are whole ticks of use plus the fractional part of now. For example, 3 ticks used
        // at now = 40.25 gives 3.25.
        return entity.m_21252_() + (now - Math.floor(now));
    }

    /** The vanilla walk cycle riding on the arm, reproduced with the same formula the entity renderer uses. */
    static float walkSwing(LivingEntity entity, float a)
    {
        if (entity.m_20159_()) {
            return 0.0F;
        }
        float limb = entity.f_267362_.m_267590_(a);
        float move = Math.min(1.0F, entity.f_267362_.m_267711_(a));
        // The cosine of the limb position is scaled by limb speed capped at 1. The pi offset puts
        // a right-handed wielder's sword arm in antiphase.
        return Mth.m_14089_(limb * 0.6662F + (HumanoidArm.RIGHT == entity.m_5737_() ? (float) Math.PI : 0.0F)) * move;
    }

    /** The third-person pose at {@code now}. */
    public static CelestialRiftChoreo.Pose tpPose(LivingEntity entity, State state, double now)
    {
        // The fractional part of the clock stands in for the partial tick of the walk cycle.
        float limb = (float) (now - Math.floor(now));
        float swing = walkSwing(entity, limb);
        // The resting pose with the walk cycle applied: swings start from and return to this.
        CelestialRiftChoreo.Pose carried = CelestialRiftChoreo.swung(CelestialRiftChoreo.TP_REST, swing);
        double age = now - state.modeStart;
        return switch (state.mode) {
            case COMBO -> CelestialRiftChoreo.combo(false, age, state.entryTp, carried);
            case STANCE -> CelestialRiftChoreo.stance(false, age, state.entryTp);
            case IAI -> CelestialRiftChoreo.iai(false, age, state.entryTp, carried, state.cast.sheatheFrom(), state.cast.resolveAt());
            // The blade blends back to the carried pose over 5 clock units and snaps to it after
            // that.
            default -> state.entryTp == carried || age > 5.0
                ? carried
                : state.entryTp.lerp(carried, (float) CelestialRiftChoreo.smooth(age / 5.0));
        };
    }

    /** The first-person pose at {@code now}. */
    public static CelestialRiftChoreo.Pose fpPose(State state, double now)
    {
        CelestialRiftChoreo.Pose rest = CelestialRiftChoreo.FP_REST;
        double age = now - state.modeStart;
        return switch (state.mode) {
            case COMBO -> CelestialRiftChoreo.combo(true, age, state.entryFp, rest);
            case STANCE -> CelestialRiftChoreo.stance(true, age, state.entryFp);
            case IAI -> CelestialRiftChoreo.iai(true, age, state.entryFp, rest, state.cast.sheatheFrom(), state.cast.resolveAt());
            default -> age > 5.0
                ? rest
                : state.entryFp.lerp(rest, (float) CelestialRiftChoreo.smooth(age / 5.0));
        };
    }

    /** How much blade activity there is now, 0..1: full in any active mode, fading out after returning to rest. */
    static float activity(State state, double now)
    {
        if (state.mode != Mode.REST) {
            return 1.0F;
        }
        // Fades over the same span as the return-to-rest blend, so both finish together.
        return (float) (1.0 - CelestialRiftChoreo.smooth((now - state.modeStart) / 5.0));
    }

    /** Whether the entity's main arm is the left one. */
    public static boolean leftHanded(LivingEntity entity)
    {
        return entity.m_5737_() == HumanoidArm.LEFT;
    }

    /**
     * Everything a presenter needs from one solved frame: the pose and the blade it produced, the blade's
     * flat, the speed of the tip, and which choreography made it.
     */
    public record TpFrame(CelestialRiftChoreo.Pose pose, CelestialRiftChoreo.Solve solve, Vector3f flat,
                          float speed, Mode mode)
    {
        /** The tip the blade was solved for, which is where its geometry has to end. */
        public Vector3f tip()
        {
            return new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(15.3F));
        }

        /** The base of the blade. */
        public Vector3f root()
        {
            return new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(2.89F));
        }
    }

    /** A first-person frame: the pose, grip and blade direction, the blade's flat, tip speed and mode. */
    public record FpFrame(CelestialRiftChoreo.Pose pose, Vector3f grip, Vector3f blade, Vector3f flat,
                          float speed, Mode mode)
    {
        public Vector3f tip()
        {
            // The 23.4 factor is shared with fpTip and fpBladeAt and has to stay in step with
            // them.
            Vector3f blade = new Vector3f(this.blade).mul(23.4F);
            return new Vector3f(grip).add(blade);
        }
    }

    /** The third person frame for {@code entity} at {@code now}. */
    public static TpFrame tpFrame(LivingEntity entity, double now)
    {
        State state = update(entity, now);
        boolean left = leftHanded(entity);

        CelestialRiftChoreo.Pose pose = tpPose(entity, state, now);
        // Only the frame at now is recorded. The samples at now ± DT below must not overwrite
        // lastTp.
        state.lastTp = pose;
        CelestialRiftChoreo.Solve solve = CelestialRiftChoreo.solve(pose, left);

        // Tip velocity by central difference across DT on either side of now.
        float dt = (float) DT;
        Vector3f tipPrev = tipOf(CelestialRiftChoreo.solve(tpPose(entity, state, now - DT), left));
        Vector3f tipNext = tipOf(CelestialRiftChoreo.solve(tpPose(entity, state, now + DT), left));
        // This is the central difference: (next − prev) / (2 × 0.3), so the displacement is
        // divided by 0.6.
        Vector3f velocity = tipNext.sub(tipPrev).div(2.0F * dt);
        Vector3f restingFlat = CelestialRiftChoreo.restingFlat(solve.blade(), pose.roll());
        Vector3f flat = CelestialRiftChoreo.flat(solve.blade(), pose.roll(), velocity);
        // Keep the flat on the same side as the resting flat so it never flips 180 degrees.
        if (flat.dot(restingFlat) < 0.0F) {
            flat.negate();
        }
        return new TpFrame(pose, solve, flat, velocity.length(), state.mode);
    }

    private static Vector3f tipOf(CelestialRiftChoreo.Solve solve)
    {
        // This must use the same factor as TpFrame.tip and tpBladeAt, or the measured tip speed
        // belongs to a different point than the drawn tip.
        return new Vector3f(solve.hand()).add(new Vector3f(solve.blade()).mul(15.3F));
    }

    /** The first person frame; {@code side} mirrors the x axis and roll for the held hand. */
    public static FpFrame fpFrame(LivingEntity entity, double now, float side)
    {
        State state = update(entity, now);
        CelestialRiftChoreo.Pose pose = fpPose(state, now);
        state.lastFp = pose;

        Vector3f grip = new Vector3f(pose.x() * side, pose.y(), pose.z());
        Vector3f blade = pose.blade();
        blade.x *= side;
        float dt = (float) DT;
        Vector3f tipPrev = fpTip(fpPose(state, now - DT), side);
        Vector3f tipNext = fpTip(fpPose(state, now + DT), side);
        Vector3f velocity = tipNext.sub(tipPrev).div(2.0F * dt);
        // Roll is mirrored together with x, so the left-hand flat faces the mirrored way.
        Vector3f flat = CelestialRiftChoreo.flat(blade, pose.roll() * side, velocity);
        return new FpFrame(pose, grip, blade, flat, velocity.length(), state.mode);
    }

    private static Vector3f fpTip(CelestialRiftChoreo.Pose pose, float side)
    {
        Vector3f blade = pose.blade();
        blade.x *= side;
        return new Vector3f(pose.x() * side, pose.y(), pose.z()).add(blade.mul(23.4F));
    }

    /**
     * The root and tip of the third-person blade for {@code entity} at time {@code t}, or null when the
     * entity is not in {@code mode} or {@code t} lies before that mode began.
     */
    static Vector3f[] tpBladeAt(LivingEntity entity, double t, Mode mode)
    {
        // This reads the map directly. It neither creates a state nor checks the level, so a
        // wielder never updated yields null.
        State s = STATES.get(entity.m_19879_());
        // Samples before the current mode began are refused, because they would be drawn with this
        // mode's choreography instead of the previous one's.
        if (s == null || s.mode != mode || t < s.modeStart) {
            return null;
        }

        CelestialRiftChoreo.Solve sv = CelestialRiftChoreo.solve(tpPose(entity, s, t), leftHanded(entity));
        Vector3f root = new Vector3f(sv.hand()).add(new Vector3f(sv.blade()).mul(2.89f));
        Vector3f tip = new Vector3f(sv.hand()).add(new Vector3f(sv.blade()).mul(15.3f));
        return new Vector3f[]{ root, tip };
    }

    /** The first-person counterpart of {@link #tpBladeAt}. */
    static Vector3f[] fpBladeAt(int entityId, double t, Mode mode, float side)
    {
        State s = STATES.get(entityId);
        if (s == null || s.mode != mode || t < s.modeStart) {
            return null;
        }

        CelestialRiftChoreo.Pose pose = fpPose(s, t);
        Vector3f grip = new Vector3f(pose.x() * side, pose.y(), pose.z());
        Vector3f b = pose.blade();
        b.x *= side;
        return new Vector3f[]{
            new Vector3f(grip).add(new Vector3f(b).mul(4.42F)),
            new Vector3f(grip).add(new Vector3f(b).mul(23.4F))
        };
    }

    /** Time since the current mode began, or NaN when the tracker has never seen this wielder. */
    static double modeAge(int entityId, double now)
    {
        State s = STATES.get(entityId);
        if (s == null) {
            return Double.NaN;
        }
        return now - s.modeStart;
    }

    static Mode mode(int entityId)
    {
        State s = STATES.get(entityId);
        if (s == null) {
            // A wielder the tracker has not seen reports REST.
            return Mode.REST;
        }
        return s.mode;
    }

    /** The live state for {@code entityId}, or null when the tracker never saw it. */
    static State peek(int entityId)
    {
        return STATES.get(entityId);
    }
}
