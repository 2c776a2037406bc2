package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.client.EntityRenderScope;
import com.example.mymod.unsetting.client.DirectorShot;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Whole-body stance for players holding 往生: strike and cast poses read off
 *  the presentation clock, plus a ready guard while enemies are near.
 *  <p>
 *  Poses come as tracks of (time, lean, drop, step, split, turn) and are
 *  eased key to key, so a pose is always a function of the clock alone.
 *  Can be switched off with the environment variable FW_REBIRTH_STANCE=0. */
public final class RebirthStance {
    /**
     * Only the exact value "0" turns the stance off; an unset or any other value leaves it on.
     */
    private static final boolean ON = !"0".equals(System.getenv("FW_REBIRTH_STANCE"));

    /** One body state: lean and turn in degrees, drop and step as offsets,
     *  split as the leg spread applied to the leg rotations. */
    public record Pose(float lean, float drop, float step, float split, float turn) {
        static final Pose ZERO = new Pose(0, 0, 0, 0, 0);

        Pose lerp(Pose b, float k) {
            return new Pose(Mth.m_14179_(k, lean, b.lean), Mth.m_14179_(k, drop, b.drop),
                    Mth.m_14179_(k, step, b.step), Mth.m_14179_(k, split, b.split), Mth.m_14179_(k, turn, b.turn));
        }
        /**
         * Each component has its own threshold; callers treat a pose below all of them as no pose
         * and skip the transform.
         */
        boolean none() {
            return Math.abs(lean) < 0.05f && Math.abs(drop) < 0.002f && Math.abs(step) < 0.002f
                    && Math.abs(split) < 0.004f && Math.abs(turn) < 0.05f;
        }
    }

    // One track per strike step: keyframes of (time, lean, drop, step, split, turn).
    private static final float[][][] STRIKES = {{
            {0, 0, 0, 0, 0, 0},
            {0.5f, -4, 0.03f, -0.04f, -0.10f, 0},
            {1.2f, 15, 0.07f, 0.20f, 0.42f, 0},
            {2.6f, 13, 0.06f, 0.18f, 0.40f, 0},
            {4.6f, 3, 0.01f, 0.04f, 0.08f, 0},
            {6.0f, 0, 0, 0, 0, 0}}, {
            {0, 0, 0, 0, 0, 0},
            {0.9f, 7, 0.14f, 0.0f, 0.22f, -8},
            {1.2f, 8, 0.15f, 0.0f, 0.24f, -8},
            {2.1f, 20, 0.12f, 0.14f, 0.46f, 10},
            {4.0f, 19, 0.12f, 0.14f, 0.45f, 10},
            {5.2f, 5, 0.03f, 0.03f, 0.10f, 0},
            {6.0f, 0, 0, 0, 0, 0}}, {
            {0, 0, 0, 0, 0, 0},
            {1.6f, -6, 0.10f, -0.08f, -0.30f, -34},
            {4.0f, -7, 0.12f, -0.10f, -0.34f, -38},
            {5.1f, 13, 0.10f, 0.16f, 0.50f, 22},
            {7.6f, 12, 0.09f, 0.15f, 0.48f, 20},
            {9.5f, 3, 0.02f, 0.03f, 0.08f, 0},
            {10.5f, 0, 0, 0, 0, 0}}, {
            {0, 0, 0, 0, 0, 0},
            {2.0f, 12, 0.22f, -0.05f, 0.40f, -10},
            {5.3f, 15, 0.27f, -0.06f, 0.50f, -12},
            {6.9f, 27, 0.21f, 0.46f, 0.72f, 8},
            {11.0f, 25, 0.20f, 0.44f, 0.70f, 8},
            {14.5f, 8, 0.06f, 0.20f, 0.20f, 0},
            {17.5f, 0, 0, 0, 0, 0}}
    };

    // Per-player carry: each player's pose blends from where that player last stood.
    private static final class Carry {
        double start = Double.NaN; RebirthPresentation.Mode mode = RebirthPresentation.Mode.REST;
        int step = -1; Pose from = Pose.ZERO, last = Pose.ZERO;
    }
    private static final Map<Integer, Carry> CARRY = new HashMap<>();

    private RebirthStance() {}

    private static Pose keys(float[][] track, double t) {
        // Times before the first key clamp to the first key, and times after the last key fall
        // through to the last one.
        if (t <= track[0][0]) return of(track[0]);
        for (int i = 0; i + 1 < track.length; i++) {
            if (t <= track[i + 1][0]) {
                // The 1e-4 floor keeps two keys with the same time from dividing by zero.
                float k = (float) ((t - track[i][0]) / Math.max(1e-4, track[i + 1][0] - track[i][0]));
                // large, quick lean changes ease out sharply; everything else uses smoothstep
                boolean snap = (track[i + 1][1] - track[i][1]) > 8 && (track[i + 1][0] - track[i][0]) < 1.8f;
                // At k = 0.5 the ease-out gives 1 - 0.5³ = 0.875, where smoothstep gives 0.5.
                k = snap ? 1 - (1 - k) * (1 - k) * (1 - k) : k * k * (3 - 2 * k);
                return of(track[i]).lerp(of(track[i + 1]), k);
            }
        }
        return of(track[track.length - 1]);
    }
    private static Pose of(float[] w) { return new Pose(w[1], w[2], w[3], w[4], w[5]); }

    /** Cast pose over time: a rise at the start, a stamp around each
     *  {@link RebirthRules#RAIN} beat, and a tall release from 44 on. */
    private static Pose cast(double t) {
        // the rise: eases in over the first 6, back out from 8
        float hoist = (float) RebirthChoreo.smooth(t / 6.0)
                * (1 - (float) RebirthChoreo.smooth((t - 8.0) / 6.0));
        // With no rise the pose is lean 3, drop 0.03 and split 0.08. The rise adds up to 8, 0.16
        // and 0.25 on top.
        Pose p = new Pose(8 * hoist + 3, 0.16f * hoist + 0.03f, 0f, 0.25f * hoist + 0.08f, 0f);
        // each beat: blend in over 1.2 before it, hold for 3, fade over the next 5
        float y = 0.20f;
        // Beats are blended in order, so where two overlap the later one wins.
        for (int m : RebirthRules.RAIN) {
            double away = t - m;
            if (away < -1.2 || away > 8.0) continue;
            float lift = (away < 0.0 ? (float) RebirthChoreo.smooth((away + 1.2) / 1.2) : 1f)
                    * (away < 3.0 ? 1f : 1f - (float) RebirthChoreo.smooth((away - 3.0) / 5.0));
            // The kick is a cubic ease-out over 0.9 after the beat. At 0.45 it is 0.875, which
            // puts the stamp lean at 10 + 14 × 0.875 = 22.25.
            float kick = away < 0f ? 0f
                    : 1f - (float) Math.pow(1 - Mth.m_14008_(away / 0.90, 0.0, 1.0), 3); // snaps up from the beat
            Pose stamp = new Pose(10 + 14 * kick, y, -0.05f + 0.36f * kick, 0.40f + 0.26f * kick, 0f);
            p = p.lerp(stamp, lift);
        }
        // release: stand tall
        float out = (float) RebirthChoreo.smooth((t - 44.0) / 9.0)
                * (1 - (float) RebirthChoreo.smooth((t - 58.0 - 2.0) / 7.0));
        return p.lerp(new Pose(11, 0.3f, 0, 0.52f, -6), out);
    }

    private static Pose authored(RebirthPresentation.State s, double t, float ready) {
        return switch (s.mode) {
            case STRIKE -> {
                // Steps outside 0..3 use the nearest strike track.
                float[][] key = STRIKES[Mth.m_14045_(s.step, 0, 3)];
                double st = RebirthPresentation.strikeTime(s, t) - s.modeStart;
                yield keys(key, st);
            }
            case CAST -> cast(t - s.modeStart);
            // Any other mode rests, blended from no pose toward the guard by the ready amount.
            default -> Pose.ZERO.lerp(READY, ready);
        };
    }

    /** The guard held at rest while enemies are near. */
    private static final Pose READY = new Pose(4.5f, 0.05f, 0f, 0.17f, -6f);

    // ---- alert: guard up while foes linger, eased back down when clear -----
    private static final double READY_REACH = 9.0, READY_LINGER = 70.0;
    /** Per-entity guard state, on {@link RebirthPresentation#now}'s clock. */
    private static final class Alert { float v; double seen = Double.NaN, until = Double.NEGATIVE_INFINITY,
            checked = Double.NEGATIVE_INFINITY; }
    private static final Map<Integer, Alert> ALERT = new HashMap<>();

    /** Eased 0..1 guard amount. The surroundings are re-checked every 6 time
     *  units (or when the clock goes back): being hurt, or a living, visible
     *  enemy in reach, keeps the guard up for {@code READY_LINGER}. */
    private static float alert(LivingEntity self, double now) {
        Alert a = ALERT.computeIfAbsent(self.m_19879_(), id -> new Alert());
        // The whole map is dropped past 256 entries. The entry in hand is still updated this call
        // but is no longer stored, so its guard restarts.
        if (ALERT.size() > 256) ALERT.clear();
        if (now - a.checked >= 6 || now < a.checked) {
            a.checked = now;
            // A positive f_20916_ counts as seen without searching. Otherwise the box is widened
            // by READY_REACH sideways and 4 vertically.
            boolean seen = !(self.f_20916_ <= 0 && self.m_9236_().m_6249_(self,
                    self.m_20191_().m_82377_(READY_REACH, 4, READY_REACH),
                    e -> e instanceof Enemy && e instanceof LivingEntity le
                            && le.m_6084_() && !e.m_20145_()).isEmpty());
            if (seen) a.until = now + READY_LINGER;
        }
        // The first call steps by 0. The step is capped at 4 so a long gap cannot jump the guard
        // straight to its target.
        double dt = Double.isNaN(a.seen) ? 0 : Mth.m_14008_(now - a.seen, 0.0, 4.0);
        a.seen = now;
        float want = now < a.until ? 1f : 0f;
        // rises faster than it falls
        a.v += (want - a.v) * (float) (1 - Math.exp(-dt * (want > a.v ? 0.22 : 0.10)));
        return a.v;
    }

    /** Current guard amount for an entity id; 0 if it has none. */
    static float ready(int entityId) { Alert a = ALERT.get(entityId); return a == null ? 0 : a.v; }

    /** First-person camera offset during a cast: lowered while the release
     *  pose is held, otherwise null. */
    public static Vec3 view(Entity cam, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ON || cam != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_()
                || mc.f_91074_.m_5803_() || DirectorShot.filming()) return null;
        var s = RebirthPresentation.peek(mc.f_91074_.m_19879_());
        if (s == null || s.mode != RebirthPresentation.Mode.CAST) return null;
        double t = RebirthPresentation.now(pt) - s.modeStart;
        // same curve as the release weight in cast()
        double lift = RebirthChoreo.smooth((t - 44.0) / 9.0)
                * (1 - RebirthChoreo.smooth((t - 58.0 - 2.0) / 7.0));
        // At most 0.27 down. Tiny lifts return null so no offset is applied.
        return lift < 0.002 ? null : new Vec3(0, -0.27 * lift, 0);
    }

    /** Current pose of the entity, blended from the pose it held when its
     *  mode, mode start or strike step last changed. */
    public static Pose at(LivingEntity entity, double t) {
        if (!ON || !(entity instanceof Player) || !RebirthPresentation.holds(entity)) {
            return Pose.ZERO;
        }
        // peek only: the state is not consumed here
        RebirthPresentation.State s = RebirthPresentation.peek(entity.m_19879_());
        if (s == null) return Pose.ZERO;
        // Target is a function of time so the guard is evaluated at the time being read.
        java.util.function.Function<Double, Pose> target = tt -> {
            float ready = s.mode == RebirthPresentation.Mode.REST
                    ? alert(entity, tt) * (1 - Mth.m_14036_(entity.f_267362_.m_267731_() * 5.0F, 0.0F, 1.0F)) : 0;
            return authored(s, tt, ready);
        };
        Carry c = CARRY.computeIfAbsent(entity.m_19879_(), id -> new Carry());
        // A new Carry has a NaN start, and NaN never equals, so the first read always takes this
        // branch.
        if (c.start != s.modeStart || c.mode != s.mode || c.step != s.step) {
            // Blending restarts from the last pose shown, so a change of mode or step never pops.
            c.from = c.last; c.start = s.modeStart; c.mode = s.mode; c.step = s.step;
        }
        // blend time: 3 at rest, 1.5 otherwise
        float eased = (float) RebirthChoreo.smooth((t - s.modeStart)
                / (s.mode == RebirthPresentation.Mode.REST ? 3.0 : 1.5));
        Pose out = c.from.lerp(target.apply(t), eased);
        // only reads at the current render time update the pose the next blend starts from
        if (t >= RebirthPresentation.now(Minecraft.m_91087_().m_91296_()) - 0.010) c.last = out;
        // Dropping the map makes every player blend from no pose again.
        if (CARRY.size() > 256) CARRY.clear();
        return out;
    }

    /** Body transform about the entity's origin: step along the body's facing
     *  and drop first, then lean about the side axis and turn about Y. */
    static Matrix4f matrix(Pose p, float yRot, boolean left) {
        // Degrees to radians.
        float r = yRot * 0.017453292F;
        Vector3f fwd = new Vector3f(-Mth.m_14031_(r), 0, Mth.m_14089_(r));
        Vector3f side = new Vector3f(Mth.m_14089_(r), 0, Mth.m_14031_(r));
        var m = new Matrix4f();
        m.translate(fwd.x * p.step, -p.drop, fwd.z * p.step);
        m.rotate(Axis.m_253057_(side).m_252977_(p.lean));
        // Left-handed players turn the other way, so the stance mirrors.
        m.rotate(Axis.f_252436_.m_252977_((left ? 1 : -1) * p.turn));
        return m;
    }

    /** Moves a camera-relative point with the entity's body pose. */
    static Vec3 move(LivingEntity entity, Vec3 world, Vec3 cam, float pt, double now) {
        // A NaN time means use the presentation clock at this partial tick.
        Pose p = at(entity, Double.isNaN(now) ? RebirthPresentation.now(pt) : now);
        if (p.none()) return world;
        // The point is taken relative to the interpolated entity origin, transformed, then moved
        // back.
        double cx = Mth.m_14139_(pt, entity.f_19790_, entity.m_20185_()) - cam.f_82479_;
        double cy = Mth.m_14139_(pt, entity.f_19791_, entity.m_20186_()) - cam.f_82480_;
        double cz = Mth.m_14139_(pt, entity.f_19792_, entity.m_20189_()) - cam.f_82481_;
        float yRot = Mth.m_14189_(pt, entity.f_20884_, entity.f_20883_);
        var out = matrix(p, yRot, RebirthPresentation.leftHanded(entity))
                .transformPosition(new Vector3f((float) (world.f_82479_ - cx),
                        (float) (world.f_82480_ - cy), (float) (world.f_82481_ - cz)));
        return new Vec3(out.x + cx, out.y + cy, out.z + cz);
    }

    /** Poses the model's legs for the stance and tips the head with the lean. */
    public static void legs(HumanoidModel<?> m, LivingEntity entity, float pt) {
        // A partial tick of exactly 0 leaves the legs as they are.
        if (pt == 0 || !ON || !(entity instanceof Player) || !RebirthPresentation.holds(entity)) return;
        Pose p = at(entity, RebirthPresentation.now(Minecraft.m_91087_().m_91296_()));
        if (p.none()) return;
        boolean left = RebirthPresentation.leftHanded(entity);
        ModelPart leading = left ? m.f_102813_ : m.f_102814_, trailing = left ? m.f_102814_ : m.f_102813_;
        float lean = p.lean * 0.017453292F;
        // how strongly the stance overrides the walk animation
        float lit = Mth.m_14036_(Math.max(Math.abs(p.split) / 0.15f, Math.abs(p.lean) / 6f), 0.0F, 1.0F);
        leading.f_104203_ = Mth.m_14179_(lit, leading.f_104203_, -p.split - lean * 0.75f);
        trailing.f_104203_ = Mth.m_14179_(lit, trailing.f_104203_, p.split * 0.85f - lean * 0.15f);
        // The other leg rotations die away as the stance takes over.
        leading.f_104204_ *= 1 - lit; trailing.f_104204_ *= 1 - lit;
        leading.f_104205_ *= 1 - lit; trailing.f_104205_ *= 1 - lit;
        m.f_102808_.f_104203_ -= lean * 0.70f;
        // f_102809_ follows the head's tipped x rotation.
        m.f_102809_.f_104203_ = m.f_102808_.f_104203_;
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        /** LOWEST, so the body transform is applied after the other listeners. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void before(RenderPlayerEvent.Pre e) {
            // Cancelled renders are left alone.
            if (!ON || e.isCanceled()) return;
            Player p = e.getEntity();
            Pose pose = at(p, RebirthPresentation.now(e.getPartialTick()));
            if (pose.none()) return;
            // If savePose declines, the pose stack is not touched.
            if (!EntityRenderScope.savePose(e.getPoseStack())) return;
            float yRot = Mth.m_14189_(e.getPartialTick(), p.f_20884_, p.f_20883_);
            e.getPoseStack().m_252931_(matrix(pose, yRot, RebirthPresentation.leftHanded(p)));
        }
    }
}
