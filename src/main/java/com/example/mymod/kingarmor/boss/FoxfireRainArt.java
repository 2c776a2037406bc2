/*
 * Runs a backward leap that rains foxfire bolts onto marked ground around a target. tryStart gates
 * the art on availability, the sniper commitment, a stored last-start tick, range, sight, footing
 * and a major reservation, then hands a Cast to the ability runtime. The Cast glides the unit over
 * 34 ticks from its start to a landing behind it, places the marks from tick 12 (one per tick
 * through tick 21 in sandbox, all at once otherwise), and looses each bolt on its scheduled tick.
 * Each bolt is swept tick by tick for terrain and, if unblocked, damages foes touching its mark at
 * impact.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class FoxfireRainArt {
    /**
     * Persistent key holding the game tick of the unit's last start; ready compares the current
     * tick against it.
     */
    private static final String LAST = "fantasyweapons:foxfire_rain_last_start";

    private FoxfireRainArt() {}

    static boolean tryStart(NewKingEncounter encounter, OldKingdomLegionEntity unit, long now) {
        // A unit still inside its sniper commitment window cannot begin this art.
        if (!SignatureArtSupport.available(encounter, unit, OldKingdomLegionKind.HUGUAN) || FoxSniper.committed(unit)) {
            return false;
        }
        // First check only seeds a randomized last start.
        if (!unit.getPersistentData().m_128441_(LAST)) {
            // Backdating by 0 to 139 ticks makes units seeded on the same tick become ready at
            // different ticks; e.g. now 1000 and a roll of 40 stores 960.
            unit.getPersistentData().m_128356_(LAST, now - unit.m_217043_().m_188503_(140));
            return false;
        }
        if (!FoxfireRainMotion.ready(now, unit.getPersistentData().m_128454_(LAST))) {
            return false;
        }
        // Looks for a target within 19 blocks, passing the unit's current target along.
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, unit.m_20182_(), 19.0, unit.m_5448_());
        // The major reservation is asked for last, so a failed earlier check never takes one.
        if (target == null || !FoxfireRainMotion.inRange(unit.m_20270_(target)) || !unit.m_142582_(target)
                || !unit.m_20096_() || !encounter.tryReserveMajor(unit, 57)) {
            return false;
        }
        // The last start is stamped only on success, so failed attempts leave the wait unchanged.
        unit.getPersistentData().m_128356_(LAST, now);
        NewKingChampionAbilityRuntime.put(new Cast(encounter, unit, target));
        return true;
    }

    private static final class Cast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final UUID markId;
        private final long start;
        private final FoxfireRainMotion.Hits hits;
        /**
         * Foes that already triggered an ambush during this cast, so each gets at most one.
         */
        private final Set<UUID> hunted = new HashSet<>();
        private final Vec3 from, landing, direction;
        /**
         * Ground marks, one per bolt; index i also selects launches[i] and obstructed[i].
         */
        private List<Vec3> points = new ArrayList<>();
        /**
         * Eye position each bolt left from, set on its loose tick; null means not yet loosed.
         */
        private final Vec3[] launches = new Vec3[10];
        private final boolean[] obstructed = new boolean[10];

        Cast(NewKingEncounter encounter, LivingEntity unit, LivingEntity target) {
            super(encounter, unit);
            stage = ArtStage.of(encounter);
            markId = target.m_20148_();
            // The cue payload and the DuelReads deadlines are offsets from this start tick.
            start = level.m_46467_();
            hits = new FoxfireRainMotion.Hits(encounter.isSandbox());
            from = unit.m_20182_();
            direction = RamMotion.direction(from, target.m_20182_());
            // Leap backwards, away from the target.
            Vec3 back = from.m_82549_(SignatureArtSupport.bounded(encounter, unit,
                    direction.m_82490_(-3.0)));
            // Outside siege the landing is dropped onto terrain; in siege the siege combat picks
            // it.
            landing = encounter.siegeCombat() == null ? ground(unit, back) : encounter.siegeCombat().landing(unit, back);
        }

        private Vec3 ground(LivingEntity unit, Vec3 above) {
            // Casts a collider ray from 6 above to 8 below the point; with no block in that
            // 14-block span the point is returned unchanged.
            BlockHitResult block = level.m_45547_(new ClipContext(above.m_82520_(0.0, 6.0, 0.0),
                    above.m_82520_(0.0, -8.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, unit));
            return block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : above;
        }

        /**
         * Ticks before 22 count as windup.
         */
        @Override public boolean winding() { return tick < 22; }

        @Override public void begin() {
            LivingEntity unit = actor();
            if (unit == null) return;
            lock(unit);
            // Gravity is off for the glide and restored at tick 34.
            unit.m_20242_(true);
            SignatureArtSupport.face(unit, direction);
            cue(unit, 0, from, landing, List.of());
        }

        private void cue(LivingEntity unit, int sub, Vec3 origin, Vec3 target, List<Vec3> marks) {
            // First entry carries the start tick.
            List<Vec3> payload = new ArrayList<>();
            // Receivers of the FOXFIRE_RAIN cue find the start tick in x of the first entry and
            // the marks from the second entry on.
            payload.add(new Vec3(start, 0.0, 0.0));
            payload.addAll(marks);
            ChampionArts.cue(unit, LegionArtPacket.Cue.FOXFIRE_RAIN, tick, sub, origin, target, payload, new int[0]);
        }

        @Override public boolean tick() {
            LivingEntity unit = actor();
            NewKingEncounter encounter = encounter();
            // A lost actor or encounter, dead unit, inactive phase or invalid stage ends the cast
            // before tick advances.
            if (unit == null || !unit.m_6084_() || encounter == null || !encounter.phase().isCombatActive() || !stage.valid()) return false;
            tick++;
            // Velocity is read before lock; its vertical part is reused while the unit is still
            // airborne after the glide.
            Vec3 vertical = unit.m_20184_();
            lock(unit);
            if (tick <= 34) {
                // Moves by the difference between consecutive path points, so over ticks 1 to 34
                // the steps add up to air(34) minus air(0); fall distance is zeroed each step so
                // the descent deals no fall damage.
                Vec3 previous = FoxfireRainMotion.air(from, landing, tick - 1);
                SignatureArtSupport.move(encounter, unit, FoxfireRainMotion.air(from, landing, tick).m_82546_(previous), false);
                unit.f_19789_ = 0.0F;
                // At tick 34 gravity returns and the opening is shown until start plus 56, the
                // cast's last tick.
                if (tick == 34) { unit.m_20242_(false); DuelReads.opening(unit, start + 56L); }
            } else if (!unit.m_20096_()) { unit.m_20334_(0.0, vertical.f_82480_, 0.0); unit.f_19789_ = 0.0F; }
            SignatureArtSupport.face(unit, direction);

            // Sandbox adds one scattered mark per tick; otherwise all marks are placed at once.
            if (encounter.isSandbox() && tick >= 12 && tick < 22) {
                LivingEntity live = level.m_8791_(markId) instanceof LivingEntity candidate
                        && SignatureArtSupport.foe(encounter, unit, candidate) ? candidate : stage.nearest(unit, 23.0);
                // With no living target the marks center 10 blocks ahead along the leap's original
                // direction.
                Vec3 base = live != null ? live.m_20182_() : from.m_82549_(direction.m_82490_(10.0));
                // Each scattered mark is kept within the field radius less 1.7 of the arena
                // center.
                Vec3 spread = base.m_82549_(RamMotion.bounded(base, FoxfireRainMotion.scatter(base, unit.m_217043_().m_188500_(),
                        unit.m_217043_().m_188500_()).m_82546_(base), Vec3.m_82539_(encounter.center()), encounter.fieldRadius() - 1.7));
                points.add(ground(unit, spread));
                cue(unit, 1, from, landing, List.copyOf(points));
                DuelReads.landings(unit, points, 1.7, start + 32L);
            } else if (!encounter.isSandbox() && tick == 12) {
                // Here the marked entity only needs to be alive, not a foe.
                Vec3 base = level.m_8791_(markId) instanceof LivingEntity live && live.m_6084_()
                        ? live.m_20182_() : from.m_82549_(direction.m_82490_(10.0));
                List<Vec3> found = new ArrayList<>();
                for (Vec3 raw : FoxfireRainMotion.points(base, from.m_82546_(base))) {
                    Vec3 bounded = base.m_82549_(RamMotion.bounded(base, raw.m_82546_(base), Vec3.m_82539_(encounter.center()), encounter.fieldRadius() - 1.7));
                    // In siege the raw, unbounded point goes to groundMark instead.
                    found.add(encounter.siegeCombat() == null ? ground(unit, bounded) : encounter.siegeCombat().groundMark(unit, raw));
                }
                points = List.copyOf(found);
                cue(unit, 1, from, landing, points);
                DuelReads.landings(unit, points, 1.7, start + 32L);
            }
            for (int i = 0; i < points.size(); i++) {
                // Each bolt fires on its own scheduled tick from the unit's current eye position.
                if (tick == FoxfireRainMotion.loose(i)) {
                    launches[i] = unit.m_146892_();
                    cue(unit, 2, launches[i], points.get(i), List.of(new Vec3(i, 0.0, 0.0)));
                    level.m_5594_(null, unit.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE, 0.65F, 1.4F);
                }
                // A bolt blocked by terrain before its mark deals no damage.
                if (launches[i] != null && tick > FoxfireRainMotion.loose(i) && tick <= FoxfireRainMotion.impact(i) && !obstructed[i]) {
                    // Progress advances 0.1 per tick after loose; e.g. three ticks after loose the
                    // swept segment runs from 0.2 to 0.3 of the bolt path.
                    double progress = (tick - FoxfireRainMotion.loose(i)) / 10.0;
                    Vec3 previous = FoxfireRainMotion.bolt(launches[i], points.get(i), progress - 0.1), next = FoxfireRainMotion.bolt(launches[i], points.get(i), progress);
                    BlockHitResult block = level.m_45547_(new ClipContext(previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, unit));
                    // A block hit within 0.2 of the mark (squared distance 0.04) counts as
                    // reaching it, not as a block.
                    if (block.m_6662_() == HitResult.Type.BLOCK && block.m_82450_().m_82557_(points.get(i)) > 0.04) {
                        obstructed[i] = true;
                        cue(unit, 3, block.m_82450_(), points.get(i), List.of(new Vec3(i, 0.0, 0.0)));
                    }
                }
                if (tick == FoxfireRainMotion.impact(i) && !obstructed[i]) {
                    Vec3 point = points.get(i);
                    // Candidates within 3.7 must be foes, touch the mark, be visible from just
                    // above it, and not yet be claimed for this bolt index.
                    for (LivingEntity foe : stage.foes(point, 3.7)) {
                        if (!SignatureArtSupport.foe(encounter, unit, foe) || !FoxfireRainMotion.touches(point, foe.m_20191_())
                                || !SignatureArtSupport.visible(unit, point.m_82520_(0.0, 0.15, 0.0), foe.m_146892_())
                                || !hits.claim(i, foe.m_20148_())) continue;
                        boolean hit = SignatureArtSupport.damage(encounter, unit, foe, 0.8F, "foxfire_rain", false);
                        // The strike follows only if the first damage left the foe alive; either
                        // landing counts as a hit.
                        if (foe.m_6084_()) hit |= stage.strike(unit, foe, 0.0F, stage.scale(2.0F));
                        if (hit && hunted.add(foe.m_20148_())) SpiritFoxBowHandler.scheduleAmbush(unit, foe);
                        // If the damage replaced the active cast, this cast stops at once.
                        if (NewKingChampionAbilityRuntime.activeCast(unit) != this) return false;
                    }
                    level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.7F, 1.6F);
                }
            }
            // The tick that reaches 56 is still processed, then ends the cast.
            return tick < 56;
        }

        @Override protected void cleanupCast(LivingEntity unit) {
            // Frees the stage hold and this actor's DuelReads markers; the fall reset and END cue
            // apply only if the unit still exists.
            stage.release(actorId);
            DuelReads.clear(actorId);
            if (unit != null) { unit.f_19789_ = 0.0F; ChampionArts.cue(unit, LegionArtPacket.Cue.END, 0, 0, unit.m_20182_(), unit.m_20182_()); }
        }
    }
}
