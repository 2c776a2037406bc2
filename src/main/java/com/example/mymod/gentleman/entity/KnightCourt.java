/*
 * Runs the knight's court attack, one tick at a time, from the game time recorded at construction:
 * a 24-tick leap onto the dais, a run of crescent sweeps timed by CourtSweep, one razing of the
 * field, and a 20-tick leap towards a picked opponent. The sweep count is shared with the entity
 * through setCourt whenever it changes. A count of zero means a conditional run whose length is
 * not yet settled. Each tick works out its phase from the elapsed ticks, so tick must be called
 * once per game tick.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The knight leaps onto the dais, sweeps crescents around it, razes the
 * field and then leaps at an opponent.
 *
 * <p>A fixed run has three to six sweeps, six when the knight is chosen. In a
 * conditional run the count is decided while sweeping: at each sweep the
 * players' guardians are read, and at or below twelve the count is settled,
 * up to a ceiling of forty.</p>
 */
final class KnightCourt implements KnightSkill {

    /** Ceiling on the sweep count of a conditional run. */
    private static final int CONDITIONAL_CAP = 40;

    private final GentlemanKnightEntity knight;
    private final long start;
    /**
     * Base angle in degrees for every sweep. It is passed to CourtSweep.passes together with the
     * sweep index.
     */
    private final double theta0;
    private final Vec3 from;
    private final Vec3 dais;
    /**
     * Entities already struck, keyed by sweep index. Each entity takes at most one hit per sweep,
     * even though sweep() runs on every tick of that sweep.
     */
    private final Map<Integer, Set<UUID>> hit = new HashMap<>();

    /**
     * Zero while a conditional run is undecided; otherwise the number of sweeps. It can drop back
     * to zero through overcrowded.
     */
    private int count;
    private boolean razed;

    /**
     * Set only on the tick the knight leaps out, so a non-null value means the exit leap has
     * begun.
     */
    private Vec3 leapFrom;
    private Vec3 leapTo;
    private boolean done;

    KnightCourt(GentlemanKnightEntity knight, ServerLevel level, Vec3 centre,
            boolean conditional, double theta) {
        this.knight = knight;
        this.start = level.m_46467_();
        // NaN asks for a random base angle in the range 0 to 360.
        this.theta0 = Double.isNaN(theta)
                ? knight.m_217043_().m_188500_() * 360.0 : theta;
        this.from = knight.m_20182_();
        this.dais = centre;

        this.count = conditional
                ? 0
                : (knight.chosen() ? CourtSweep.MAX_SWEEPS : CourtSweep.MIN_SWEEPS + knight.m_217043_().m_188503_(4));

        // The knight stops navigating and holds no anchor while in the air. The anchor is set to
        // the dais once the leap ends.
        knight.setAnchor(null);
        knight.m_21573_().m_26573_();
        knight.setCourt(start, (float) theta0, count);
        face(centre.m_82546_(from));

        level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11676_, SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    @Override
    public boolean done() {
        return done;
    }

    @Override
    public float incoming(DamageSource source, float amount, long now) {
        // Chosen knights take half damage during the court.
        return knight.chosen() ? 0.5F : 1.0F;
    }

    @Override
    public void abort() {
        knight.clearCourt();
        knight.setAnchor(null);
        done = true;
    }

    /** Whether the sweeps are running at the given tick. */
    boolean sweeping(long now) {
        long t = now - start;
        // With a count of zero the run has no end yet, so every tick from 24 on counts as
        // sweeping.
        return t >= 24L
                && (count == 0 || t < CourtSweep.sweepsEnd(count));
    }

    @Override
    public void tick(ServerLevel level) {
        // All phase timing is relative to start. The first 24 ticks are the leap in.
        int t = (int) (level.m_46467_() - start);

        // The leap itself.
        if (t < 24) {
            leap(from, dais, t, 24, 9.0);
            // Tick 23 is the leap's last frame, where f reaches 1. land then snaps the knight onto
            // the dais and knocks back anyone on it.
            if (t == 23) land(level, dais, true);
            return;
        }

        if (t == 24) knight.setAnchor(dais);

        // Re-read the crowd while a fixed count is running.
        if (count > 0) overcrowded(level, t);

        int sweep = CourtSweep.sweepAt(t, count);

        // Runs after the sweep index is read with count 0. When a count is settled here, the
        // wind-up lookup below already uses it.
        if (count == 0) decideCount(level, t);

        // Warning before each sweep.
        int windUp = CourtSweep.windupAt(t, count);
        if (windUp >= 0 && t == CourtSweep.sweepStart(windUp) - CourtSweep.TELEGRAPH) {
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    GentlemanSounds.COURT_WINDUP.get(), SoundSource.HOSTILE,
                    3.0F, 1.0F);
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    SoundEvents.f_11676_, SoundSource.HOSTILE, 1.6F, 0.6F);
        }

        // Finish the strikes of the sweep that just ended.
        int prev = CourtSweep.sweepAt(t - 1, count);
        // Runs once, on the first tick after a sweep has handed over to the next. It strikes the
        // arc between ticks 7 and 8 of the finished sweep, so targets in its final stretch are not
        // skipped.
        if (prev >= 0 && prev != sweep && t == CourtSweep.sweepStart(prev) + 8) {
            sweep(level, prev, 8);
        }

        if (sweep >= 0) {
            int tick = t - CourtSweep.sweepStart(sweep);
            if (tick == 0) {
                level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                        SoundEvents.f_12317_, SoundSource.HOSTILE, 3.0F,
                        0.5F);
                level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                        GentlemanSounds.COURT_SWING.get(), SoundSource.HOSTILE,
                        3.5F, 1.0F);
            }
            sweep(level, sweep, tick);
            return;
        }

        // An undecided conditional run has no end tick, so the raze and the exit leap wait until a
        // count is set.
        if (count == 0) return;

        // Raze the field once, when the sweeps end.
        int end = CourtSweep.sweepsEnd(count);
        if (!razed && t >= end) {
            razed = true;
            // The razed flag limits this to a single call even if t stays past end.
            GentlemanManager.razeField(attempt());
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F,
                    0.6F);
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    SoundEvents.f_11700_, SoundSource.HOSTILE, 2.0F, 0.8F);
        }

        // Leap out towards a chosen opponent, landing short of them.
        int leapAt = end + 20;
        if (t == leapAt) {
            knight.setAnchor(null);
            leapFrom = knight.m_20182_();
            LivingEntity mark = pick(level);
            // With no opponent found, the skill ends on the dais without the exit leap.
            if (mark == null) { done = true; return; }
            Vec3 away = new Vec3(mark.m_20185_() - dais.f_82479_, 0.0,
                    mark.m_20189_() - dais.f_82481_);
            double dist = away.m_82553_();
            // The knight lands 2.6 blocks short of the mark along the line from the dais. For
            // example, at dist 10 the scale is 7.4/10, so the landing point is 7.4 blocks out.
            // Within 3 blocks the knight stays on the dais.
            leapTo = dist < 3.0 ? dais
                    : dais.m_82549_(away.m_82490_((dist - 2.6) / dist));
            // The height comes from the mark, so the leap ends at the mark's level rather than the
            // dais level.
            leapTo = new Vec3(leapTo.f_82479_, mark.m_20186_(), leapTo.f_82481_);
            face(away);
        }
        if (leapFrom != null && t > leapAt
                && t <= leapAt + 20) {
            leap(leapFrom, leapTo, t - leapAt, 20, 5.0);
            if (t == leapAt + 20) {
                land(level, leapTo, false);
                done = true;
            }
        }

        // Ends the skill in any case a few ticks past the total duration, even if the exit leap
        // has not finished.
        if (t > CourtSweep.totalTicks(count) + 5) done = true;
    }

    // Re-reading the crowd ---------------------------------------------------

    private void overcrowded(ServerLevel level, int t) {
        int cur = CourtSweep.windupAt(t, count);
        // Only checked at the wind-up of a sweep that is not the last one. Past that point,
        // switching would not extend the run.
        if (cur < 0 || cur >= count - 1) return;
        if (t != CourtSweep.sweepStart(cur) - CourtSweep.TELEGRAPH) return;
        if (GentlemanManager.effectiveGuardians(attempt()) > CourtSweep.CROWD_LIMIT) {
            // Switch to a conditional run.
            count = 0;
            knight.setCourt(start, (float) theta0, 0);
        }
    }

    // Deciding the count of a conditional run --------------------------------

    private void decideCount(ServerLevel level, int t) {
        // Checked only on the first tick of each sweep window. A count of win + 2 means the run
        // ends one sweep later. For example, deciding at index 3 gives 5 sweeps. At win 38 the cap
        // forces a count of 40.
        int win = CourtSweep.sweepAt(t, 0);
        if (win < 0 || t != CourtSweep.sweepStart(win)) return;
        if (GentlemanManager.effectiveGuardians(attempt()) <= CourtSweep.CROWD_LIMIT
                || win + 2 >= CONDITIONAL_CAP) {
            count = win + 2;
            knight.setCourt(start, (float) theta0, count);
        }
    }

    // The blade ---------------------------------------------------------------

    /** Strikes everyone the blade passed over between the previous tick and this one. */
    private void sweep(ServerLevel level, int index, int tick) {
        // Shadows the field done. This set holds the UUIDs already struck by sweep index.
        Set<UUID> done = hit.computeIfAbsent(index, k -> new HashSet<>());
        double floor = dais.f_82480_ - 1.0;
        AABB box = new AABB(dais, dais).m_82377_(51.0, 64.0, 51.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                this::opponent)) {
            double dx = e.m_20185_() - dais.f_82479_;
            double dz = e.m_20189_() - dais.f_82481_;
            double deg = Math.toDegrees(Math.atan2(dz, dx));
            // The bearing from the dais comes from atan2, in the range -180 to 180 degrees. The
            // blade is tested over the span from the previous tick to this one, so a target is
            // caught whichever tick the blade passes it on.
            if (!CourtSweep.passes(theta0, index, tick - 1, tick,
                    deg)) continue;
            // The height above one block below the dais decides whether the target escapes.
            if (CourtSweep.safe(e.m_20186_() - floor)) continue;
            if (!done.add(e.m_20148_())) continue;

            // Damage is a fraction of the target's own maximum health, scaled by the knight's
            // bonus, so every target loses the same share.
            float dmg = (float) (e.m_21233_() * CourtSweep.DAMAGE_FRACTION * knight.damageBonus());
            boolean shield = isBlocking(e);
            // Clears the hurt cooldown so the hit registers even right after other damage.
            e.f_19802_ = 0;
            boolean landed = e.m_6469_(
                    knight.m_269291_().m_269333_(knight), dmg);
            // A blocking player whose hurt call reports no damage has the shield disabled.
            if (shield && !landed && e instanceof Player p) {
                p.m_36384_(true);
            }
            level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(),
                    e.m_20186_() + 1.0, e.m_20189_(), 1, 0, 0, 0, 0);
        }
    }

    private static boolean isBlocking(LivingEntity e) {
        return e instanceof Player p && p.m_21254_();
    }

    private boolean opponent(LivingEntity e) {
        return e != knight && e.m_6084_() && !e.m_5833_()
                && !(e instanceof Player p && p.m_7500_())
                && DungeonAffiliations.relation(knight, e)
                        == DungeonFaction.Relation.HOSTILE;
    }

    private LivingEntity pick(ServerLevel level) {
        List<LivingEntity> all = new ArrayList<>();
        // Players are preferred if their squared distance to the knight is below 4900, meaning
        // within 70 blocks. Other hostile entities within 40 blocks of the knight's box are used
        // only when no player qualifies.
        for (ServerPlayer p : level.m_6907_()) {
            if (opponent(p)
                    && p.m_20280_(knight) < 4900.0) all.add(p);
        }
        if (all.isEmpty()) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    knight.m_20191_().m_82400_(40.0),
                    this::opponent)) {
                all.add(e);
            }
        }
        return all.isEmpty() ? null
                : all.get(knight.m_217043_().m_188503_(all.size()));
    }

    // Movement, particles, sound ----------------------------------------------

    private void leap(Vec3 a, Vec3 b, int t, int len, double height) {
        // The time t + 1 is used so the last tick, t = len - 1, gives f = 1 and lands exactly on
        // b.
        double f = Math.min(1.0, (double) (t + 1) / len);
        // The term 4·height·f·(1-f) is a parabola peaking at f = 0.5, where it adds exactly
        // height. For the leap in, that is 9 blocks above the straight line.
        double y = a.f_82480_ + (b.f_82480_ - a.f_82480_) * f + 4 * height * f * (1 - f);
        knight.m_6034_(a.f_82479_ + (b.f_82479_ - a.f_82479_) * f, y,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * f);
        // Velocity and fall distance are cleared each frame so the scripted position is not
        // disturbed and no fall damage builds up.
        knight.m_20256_(Vec3.f_82478_);
        knight.f_19789_ = 0;
        if (t == 0) face(b.m_82546_(a));
    }

    private void land(ServerLevel level, Vec3 at, boolean landing) {
        knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // The block half a block under the landing point gives the dust particles their texture.
        BlockState below = level.m_8055_(
                BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, below), at.f_82479_,
                at.f_82480_ + 0.1, at.f_82481_, 50, 1.5, 0.1, 1.5, 0.2);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 30,
                1.2, 0.3, 1.2, 0.08);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11668_, SoundSource.HOSTILE,
                1.2F, landing ? 0.7F : 0.9F);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82377_(3.0, 2.0, 3.0), this::opponent)) {
            Vec3 away = new Vec3(e.m_20185_() - at.f_82479_, 0.0, e.m_20189_() - at.f_82481_);
            // An entity exactly at the landing point gets a fixed +x direction, so normalising
            // never divides by zero.
            if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
            away = away.m_82541_();
            e.m_147240_(1.2, -away.f_82479_, -away.f_82481_);
            e.f_19864_ = true;
        }
    }

    private void face(Vec3 v) {
        if (v.m_165925_() < 1.0E-6) return;
        // Converts a direction to a yaw, with atan2 measured from +x and shifted by 90 degrees.
        // For example, (0, 0, 1) gives 90 - 90 = 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(v.f_82481_, v.f_82479_)) - 90.0);
        knight.m_146922_(yaw);
        knight.m_5618_(yaw);
        knight.m_5616_(yaw);
    }

    private UUID attempt() {
        // The UUID of the current attempt, read from persistent data. GentlemanManager uses it to
        // look up guardians and raze the field.
        return knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt");
    }
}
