/*
 * Runs a hardcore champion attack in timed phases. tryStart checks cheap conditions first, then
 * whether enough targets are near, then reserves the encounter's major slot, and only after that
 * arms the cooldown and hands a Cast to the ability runtime. When it is built, Cast fixes the
 * champion's stand point, a horizontal flight direction and a high firing source. Its tick method
 * then counts up and triggers each step at a set tick. Lane strikes go into a map keyed by the
 * tick they land on. Each salvo leaves its lane centre and offset behind for the next salvo to
 * reuse or flip. Fires and crow impacts are marked first and struck a set number of ticks later.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.networking.LegionArtPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Imperial barrage: a hardcore champion art. The champion holds its banner
 * while salvos strike lanes across the targets' centroid, fires are marked
 * under the targets and then burn, and a final crow volley knocks targets
 * back from its impact points. The major reservation is held for the art's
 * whole duration.
 */
final class ImperialBarrage {
    /**
     * Per-actor key under which ChampionArts stores and reads this art's ready time.
     */
    private static final String NEXT = "fantasyweapons:art_barrage_ready_at";
    /**
     * Added to the start time when the art is armed; the readiness check in tryStart passes its
     * own 300 separately.
     */
    private static final long COOLDOWN = 1_000L;
    /**
     * Used both as the radius for the target query and as a second filter on distance to the
     * actor.
     */
    private static final double REACH = 40.0;
    /**
     * Lane hits are purely physical: strikeLanes passes 0 as the magic part. Every damage value
     * here goes through ChampionArts.scaled before use.
     */
    private static final float LANE_DAMAGE = 6.5f;
    private static final float FIRE_DAMAGE = 4.0f;
    private static final float FIRE_MAGIC = 1.5f;
    /** Magic damage of each burn pulse, dealt every ten ticks. */
    private static final float BURN_DAMAGE = 1.5f;
    private static final float CROW_DAMAGE = 5.0f;
    private static final float CROW_MAGIC = 5.0f;

    private ImperialBarrage() {}

    /**
     * Starts the art and returns true, or returns false without side effects. Rejects unless the
     * encounter is hardcore, the actor's f_19797_ is a multiple of ten, the major slot is free and
     * the art is ready.
     */
    static boolean tryStart(NewKingEncounter encounter, OldKingdomLegionEntity actor, long now) {
        if (!ChampionArts.hardcore(encounter) || actor.f_19797_ % 10 != 0
                || !encounter.majorAvailable()
                || !ChampionArts.readyAt(actor, NEXT, now, 300L)) {
            return false;
        }
        List<LivingEntity> near = encounter.validTargets(actor.m_20182_(), REACH).stream()
                .filter(target -> target.m_20270_(actor) <= REACH).toList();
        // Only players count toward pressure; other living targets add to the size of near but not
        // here.
        long pressure = near.stream().filter(Player.class::isInstance).count();
        // The sandbox escape needs at least one target. Beyond that it needs either two targets or
        // a true result from restless.
        boolean beckoned = encounter.isSandbox() && !near.isEmpty()
                && (near.size() >= 2 || ChampionArts.restless(encounter, actor, NEXT, now, 300L));
        // Needs three targets, two players, or the sandbox escape. For example, outside the
        // sandbox one player plus one non-player target gives size 2 and pressure 1, so the start
        // is refused.
        if (near.size() < 3 && pressure < 2 && !beckoned) {
            return false;
        }
        // The reservation comes before arm, so a failed reservation leaves the cooldown untouched.
        if (!encounter.tryReserveMajor(actor, ChampionArtTimeline.BARRAGE_END)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT, now + COOLDOWN);
        NewKingChampionAbilityRuntime.put(new Cast(encounter, actor, near));
        return true;
    }

    /**
     * Mean position of the given entities. The fallback on an empty list avoids dividing by zero.
     * For example, targets at x=0 and x=4 give x=2.
     */
    private static Vec3 centroid(List<LivingEntity> players, Vec3 fallback) {
        if (players.isEmpty()) {
            return fallback;
        }
        double x = 0, y = 0, z = 0;
        for (var player : players) {
            x += player.m_20185_();
            y += player.m_20186_();
            z += player.m_20189_();
        }
        return new Vec3(x / players.size(), y / players.size(), z / players.size());
    }

    private static final class Cast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.SuperArmored {
        /**
         * Captured once, so every later salvo, fire and crow query is measured from where the
         * champion began, not from where it is now.
         */
        private final Vec3 stand;
        private final Vec3 banner;
        private final Vec3 flight;
        private final Vec3 source;
        private final float yaw;
        /**
         * Null until the first salvo. loose and salvo both check for this.
         */
        private Vec3 laneCentre;
        private double laneOffset;
        /**
         * Strike tick mapped to {x, y, z, offset} for a queued lane strike. The array is a
         * snapshot, so a later salvo that moves laneCentre cannot shift a strike already queued.
         */
        private final Map<Integer, double[]> salvos = new HashMap<>();
        private final List<Vec3> fires = new ArrayList<>();
        private final List<Vec3> crows = new ArrayList<>();
        /** Game time at which each target last took burn damage. */
        private final Map<UUID, Long> burnHit = new HashMap<>();

        /**
         * The bearing points from the targets' centroid toward the king. If the king is null or
         * fails m_6084_, the arena centre takes its place.
         */
        Cast(NewKingEncounter encounter, LivingEntity champion, List<LivingEntity> players) {
            super(encounter, champion);
            stand = champion.m_20182_();
            Vec3 drawn = centroid(players, stand);
            NewKingBossEntity king = encounter.boss();
            Vec3 kingPos = king != null && king.m_6084_()
                    ? king.m_20182_() : Vec3.m_82539_(encounter.center());
            Vec3 bearing = NewKingChampionAbilityRuntime.horizontal(kingPos.m_82546_(drawn));
            // When the king stands within 2 of the centroid, the difference is too short to give a
            // dependable direction, so the bearing is taken from the stand point instead.
            if (kingPos.m_82554_(drawn) < 2.0) {
                bearing = NewKingChampionAbilityRuntime.horizontal(stand.m_82546_(drawn));
            }
            // Shots fly from the king's side of the targets toward them, out of
            // a source high above and far beyond their centroid.
            flight = bearing.m_82490_(-1.0);
            source = drawn.m_82549_(bearing.m_82490_(64.0)).m_82520_(0, 30, 0);
            Vec3 toward = NewKingChampionAbilityRuntime.horizontal(drawn.m_82546_(stand));
            // Converts atan2(z, x) from radians to degrees and subtracts 90. For example, toward =
            // (0, 0, 1) gives 90 minus 90, so yaw 0.
            yaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_)
                    * 57.2957763671875) - 90.0f;
            float rad = yaw * 0.017453292f;
            Vec3 facing = new Vec3(Mth.m_14089_(rad), 0, Mth.m_14031_(rad));
            Vec3 right = new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
            // The banner point is 0.75 along (cos yaw, sin yaw) and 0.55 along that vector's
            // perpendicular.
            banner = stand.m_82549_(facing.m_82490_(0.75)).m_82549_(right.m_82490_(0.55));
        }

        /**
         * Called at begin and again on every tick, so the champion stays locked to the same yaw
         * for the whole cast.
         */
        private void face(LivingEntity champion) {
            lock(champion);
            champion.m_146922_(yaw);
            champion.m_5618_(yaw);
            champion.m_5616_(yaw);
        }

        @Override
        public void begin() {
            LivingEntity champion = actor();
            if (champion == null) {
                return;
            }
            face(champion);
            ChampionArts.cue(champion, LegionArtPacket.Cue.BARRAGE, 20, 0,
                    banner, source);
            level.m_5594_(null, champion.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                    SoundSource.HOSTILE, 0.9f, 0.85f);
            GuardVoiceHandler.playRandomAttackVoice(champion);
        }

        @Override
        public boolean tick() {
            LivingEntity champion = actor();
            NewKingEncounter encounter = encounter();
            if (champion == null || encounter == null || !champion.m_6084_()) {
                return false;
            }
            tick++;
            face(champion);
            if (tick == 20) {
                // Signal sounds at the banner.
                BlockPos at = BlockPos.m_274446_(banner);
                level.m_5594_(null, at, SoundEvents.f_11668_, SoundSource.HOSTILE, 0.8f, 0.55f);
                level.m_5594_(null, at, SoundEvents.f_11874_, SoundSource.HOSTILE, 1.1f, 0.7f);
            }
            // Each salvo is scheduled 28 ticks before it lands: 26 to 54, 44 to 72, 90 to 118 and
            // 124 to 152.
            if (tick == 26) {
                salvo(champion, encounter, 54, true, 0.0);    // first volley: centred
            }
            if (tick == 44) {
                salvo(champion, encounter, 72, false, 3.5);   // second: side volley on the same centre
            }
            if (tick == 90) {                                 // third: retargeted, either
                salvo(champion, encounter, 118, true,         // centred or a side volley,
                        level.f_46441_.m_188499_() ? 0.0 : 3.5); // 50/50
            }
            if (tick == 124) {
                salvo(champion, encounter, 152, false, -1.0); // last: flips the previous offset
            }
            // remove makes each queued strike fire exactly once. The salvo scheduled at tick 26 is
            // taken out and struck at tick 54.
            double[] area = salvos.remove(tick);
            if (area != null) {
                strikeLanes(encounter, champion, new Vec3(area[0], area[1], area[2]), area[3]);
            }
            if (tick == 32 || tick == 50 || tick == 96 || tick == 130 || tick == 84) {
                loose(1.0f);                                   // volley reports
            }
            if (tick == 82) {
                markFires(encounter, champion);
            }
            if (tick == 106) {
                strikeFires(encounter, champion);
            }
            // Burn pulses land on ticks 116, 126, 136, 146, 156 and 166, which is six in all.
            if (tick > 106
                    && tick <= 166
                    && (tick - 106) % 10 == 0) {
                burn(encounter, champion);
            }
            if (tick == 118) {
                launchCrows(encounter, champion);
            }
            if (tick == 148) {
                strikeCrows(encounter, champion);
            }
            return tick < ChampionArtTimeline.BARRAGE_END;
        }

        /**
         * The report is placed 24 blocks back along the flight, on the source side of the lanes.
         * Before any salvo it uses the stand point.
         */
        private void loose(float pitch) {
            BlockPos at = BlockPos.m_274446_((laneCentre != null ? laneCentre : stand)
                    .m_82549_(flight.m_82490_(-24.0)));
            level.m_5594_(null, at, SoundEvents.f_11847_, SoundSource.HOSTILE, 2.5f, 0.55f * pitch);
            level.m_5594_(null, at, SoundEvents.f_11687_, SoundSource.HOSTILE, 2.5f, 0.7f * pitch);
        }

        /**
         * A fresh salvo, or the first one, recomputes the lane centre from targets within 48 of
         * the stand point, falling back to 10 ahead along the flight. Otherwise the previous
         * centre is reused.
         */
        private void salvo(LivingEntity champion, NewKingEncounter encounter, int strike,
                boolean fresh, double requestedOffset) {
            if (fresh || laneCentre == null) {
                List<LivingEntity> near = encounter.validTargets(stand, 48.0);
                laneCentre = centroid(near, stand.m_82549_(flight.m_82490_(10.0)));
                laneCentre = NewKingChampionAbilityRuntime.clampToArena(encounter, laneCentre);
                // The height comes from the targets' own centroid rather than the clamped point.
                // With no targets it is the stand height.
                laneCentre = new Vec3(laneCentre.f_82479_,
                        near.isEmpty() ? stand.f_82480_
                                : centroid(near, stand).f_82480_, laneCentre.f_82481_);
            }
            // A non-negative offset is used as given; a negative one toggles
            // between 0 and 3.5.
            laneOffset = requestedOffset >= 0 ? requestedOffset
                    : laneOffset == 0.0 ? 3.5 : 0.0;
            salvos.put(strike, new double[] {
                    laneCentre.f_82479_, laneCentre.f_82480_, laneCentre.f_82481_, laneOffset });
            // The cue lasts strike minus tick, which is 28 ticks. The lane offset travels in the y
            // slot of the vector.
            ChampionArts.cue(champion, LegionArtPacket.Cue.BARRAGE_LANES, strike - tick, 5,
                    laneCentre, new Vec3(flight.f_82479_, laneOffset, flight.f_82481_));
            // The danger zone has radius 6 and expires at the game time of the strike.
            ChampionGuardArts.danger(encounterId, laneCentre, 6.0,
                    level.m_46467_() + (strike - tick));
        }

        private void strikeLanes(NewKingEncounter encounter, LivingEntity champion,
                Vec3 drawn, double offset) {
            // across is flight turned a quarter turn in the horizontal plane. Each target's offset
            // is projected onto both axes before the lane test.
            Vec3 across = new Vec3(-flight.f_82481_, 0, flight.f_82479_);
            for (LivingEntity player : encounter.validTargets(drawn, 30.0)) {
                Vec3 rel = player.m_20182_().m_82546_(drawn);
                if (Math.abs(rel.f_82480_) > 4) continue; // too far above or below the lanes
                double along = rel.m_82526_(flight);
                double side = rel.m_82526_(across);
                if (ChampionArtTimeline.inLane(along, side, offset)) {
                    ChampionArts.strike(encounter, champion, player,
                            ChampionArts.scaled(encounter, LANE_DAMAGE), 0.0f);
                }
            }
            BlockPos at = BlockPos.m_274446_(drawn);
            level.m_5594_(null, at, SoundEvents.f_11685_, SoundSource.HOSTILE, 2.0f, 0.8f);
            level.m_5594_(null, at, SoundEvents.f_12515_, SoundSource.HOSTILE, 1.5f, 1.4f);
        }

        /**
         * Marks up to eight fire spots. Each is jittered up to 0.8 on x and z around a target,
         * clamped to the arena, and kept at the target's own height.
         */
        private void markFires(NewKingEncounter encounter, LivingEntity champion) {
            fires.clear();
            // One fire near each target, up to eight.
            for (LivingEntity player : encounter.validTargets(stand, 48.0)) {
                if (fires.size() >= 8) break;
                Vec3 spill = NewKingChampionAbilityRuntime.clampToArena(encounter,
                        player.m_20182_().m_82520_(
                                (level.f_46441_.m_188500_() - 0.5) * 1.6, 0,
                                (level.f_46441_.m_188500_() - 0.5) * 1.6));
                fires.add(new Vec3(spill.f_82479_, player.m_20186_(), spill.f_82481_));
            }
            // With no targets no cue is sent, and the empty list makes strikeFires and burn do
            // nothing.
            if (fires.isEmpty()) return;
            // The 24-tick cue and danger window run from tick 82 to tick 106, when strikeFires
            // lands.
            ChampionArts.cue(champion, LegionArtPacket.Cue.BARRAGE_FIRE, 24, 0,
                    stand, source, fires, new int[0]);
            for (Vec3 fire : fires) {
                ChampionGuardArts.danger(encounterId, fire, 2.5,
                        level.m_46467_() + 24);
            }
        }

        private void strikeFires(NewKingEncounter encounter, LivingEntity champion) {
            // Tracks who has been hit, so a target inside overlapping fires is hit once per
            // strike. It is recorded before strike returns, so a refused hit is not retried on
            // another fire.
            Set<UUID> struck = new HashSet<>();
            for (Vec3 fire : fires) {
                for (LivingEntity player : encounter.validTargets(fire, 4.0)) {
                    if (ChampionArts.horizontalDistance(player.m_20182_(), fire) > 3.0
                            || Math.abs(player.m_20186_() - fire.f_82480_) > 3.0) continue;
                    if (struck.add(player.m_20148_())
                            && ChampionArts.strike(encounter, champion, player,
                            ChampionArts.scaled(encounter, FIRE_DAMAGE),
                            ChampionArts.scaled(encounter, FIRE_MAGIC))) {
                        // Math.max keeps any longer existing value instead of cutting it down to
                        // 80.
                        player.m_7311_(Math.max(player.m_20094_(), 80));
                        EmberArenaStats.ignite(player, champion);
                    }
                }
                BlockPos at = BlockPos.m_274446_(fire);
                level.m_5594_(null, at, SoundEvents.f_11874_, SoundSource.HOSTILE, 1.2f, 0.8f);
            }
        }

        /**
         * Deals only magic damage, within a smaller area (2.6 across, 2.0 up) than the initial
         * fire strike.
         */
        private void burn(NewKingEncounter encounter, LivingEntity champion) {
            long now = level.m_46467_();
            for (Vec3 fire : fires) {
                for (LivingEntity player : encounter.validTargets(fire, 3.0)) {
                    if (ChampionArts.horizontalDistance(player.m_20182_(), fire) > 2.6
                            || Math.abs(player.m_20186_() - fire.f_82480_) > 2.0) continue;
                    Long last = burnHit.get(player.m_20148_());
                    // Overlapping fires in one pulse share the same game time, so a target takes
                    // at most one burn hit per pulse.
                    if (last != null && last == now) continue;
                    burnHit.put(player.m_20148_(), now);
                    if (ChampionArts.strike(encounter, champion, player, 0.0f,
                            ChampionArts.scaled(encounter, BURN_DAMAGE))) {
                        player.m_7311_(Math.max(player.m_20094_(), 40));
                        EmberArenaStats.ignite(player, champion);
                    }
                }
            }
        }

        /**
         * Places an impact on each target up to eight. If there are fewer than four, it adds
         * random spots 3 to 6 from the centroid at the centroid's height.
         */
        private void launchCrows(NewKingEncounter encounter, LivingEntity champion) {
            crows.clear();
            List<LivingEntity> near = encounter.validTargets(stand, 48.0);
            for (LivingEntity player : near) {
                if (crows.size() >= 8) break;
                crows.add(new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_()));
            }
            Vec3 drawn = centroid(near, stand.m_82549_(flight.m_82490_(10.0)));
            while (crows.size() < 4 && !near.isEmpty()) {   // pad to four impacts around the group
                double angle = level.f_46441_.m_188500_() * 6.2831854820251465;
                double dist = 3.0 + level.f_46441_.m_188500_() * 3.0;
                Vec3 spot = NewKingChampionAbilityRuntime.clampToArena(encounter,
                        drawn.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
                crows.add(new Vec3(spot.f_82479_, drawn.f_82480_, spot.f_82481_));
            }
            if (crows.isEmpty()) return;
            // The 30-tick cue matches the gap from tick 118 to strikeCrows at tick 148.
            ChampionArts.cue(champion, LegionArtPacket.Cue.BARRAGE_CROWS, 30, 0,
                    source, source, crows, new int[0]);
            for (Vec3 spot : crows) {
                ChampionGuardArts.danger(encounterId, spot, 3.0,
                        level.m_46467_() + 30);
            }
            BlockPos at = BlockPos.m_274446_(drawn.m_82549_(flight.m_82490_(-20.0)));
            level.m_5594_(null, at, SoundEvents.f_11932_, SoundSource.HOSTILE, 3.0f, 0.6f);
            level.m_5594_(null, at, SoundEvents.f_11931_, SoundSource.HOSTILE, 2.0f, 0.6f);
        }

        /**
         * Impacts are not checked against each other, so a target within 3.5 of two impact spots
         * is hit by both.
         */
        private void strikeCrows(NewKingEncounter encounter, LivingEntity champion) {
            for (Vec3 spot : crows) {
                for (LivingEntity player : encounter.validTargets(spot, 4.5)) {
                    double dist = ChampionArts.horizontalDistance(player.m_20182_(), spot);
                    if (dist > 3.5 || Math.abs(player.m_20186_() - spot.f_82480_) > 3.0) continue;
                    if (ChampionArts.strike(encounter, champion, player,
                            ChampionArts.scaled(encounter, CROW_DAMAGE),
                            ChampionArts.scaled(encounter, CROW_MAGIC))) {
                        player.m_7311_(Math.max(player.m_20094_(), 60));
                        EmberArenaStats.ignite(player, champion);
                        Vec3 away = NewKingChampionAbilityRuntime.horizontal(
                                player.m_20182_().m_82546_(spot));
                        // The push falls from 0.8 at the centre to 0.48 at 3.5. For example, dist
                        // 1.75 gives 0.8 × 0.8 = 0.64, with a fixed upward 0.4.
                        double shove = 0.8 * (1.0 - 0.4 * dist / 3.5);
                        player.m_5997_(away.f_82479_ * shove, 0.4, away.f_82481_ * shove);
                        player.f_19864_ = true;
                    }
                }
                BlockPos at = BlockPos.m_274446_(spot);
                level.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.3f, 0.9f);
                level.m_5594_(null, at, SoundEvents.f_11928_, SoundSource.HOSTILE, 1.6f, 0.7f);
            }
        }

        @Override
        protected void cleanupCast(LivingEntity champion) {
            NewKingEncounter encounter = encounter();
            if (encounter != null) {
                encounter.releaseMajor(actorId);
            }
            if (champion != null) {
                ChampionArts.cue(champion, LegionArtPacket.Cue.END, 0, 0,
                        champion.m_20182_(), champion.m_20182_());
            }
        }
    }
}
