/*
 * Runs a two-champion combo in which a guard sprints to a JINJUN archer champion, is thrown over
 * it along the archer-to-target line, and rains arrows on marked points while airborne.
 * tryShieldVault gates the art, picks the nearest eligible archer with partner and a target with
 * mark, arms a shared cooldown on both units, and registers two linked casts: VaultBase on the
 * archer and Vault on the guard. Each cast checks every tick that the other is still running, so
 * either one ending early cancels the launch. Vault's timeline runs run-up ticks 1-10, flight
 * 11-34, marking at 14, volley cue at 22, damage at 28, and ends after 43.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class JointArts {
    /**
     * Cooldown key armed on both guard and archer, so neither can join another vault until it
     * expires.
     */
    private static final String NEXT_VAULT = "fantasyweapons:joint_vault_ready_at";
    private static final long VAULT_COOLDOWN = 640L;
    /**
     * Base arrow damage per impact point, scaled through stage.scale before each strike.
     */
    private static final float ARROW_PHYSICAL = 8.0F;
    private static final float ARROW_MAGIC = 4.0F;
    private JointArts() { }

    static boolean tryShieldVault(NewKingEncounter encounter, OldKingdomLegionEntity guard, long now) {
        // Checked only on every tenth tick of the guard, and only when the guard is not riding;
        // outside sandbox a major-art slot must be open.
        if (!ChampionArts.hardcore(encounter) || encounter.isPractice()
                || guard.f_19797_ % 10 != 0 || guard.m_20159_()
                || !encounter.isSandbox() && !encounter.majorAvailable()
                || !ChampionArts.readyAt(guard, NEXT_VAULT, now, 240L)) return false;
        OldKingdomLegionEntity archer = partner(encounter, guard, now);
        if (archer == null) return false;
        ArtStage stage = ArtStage.of(encounter);
        // The archer goes in as the first entity, so range and line of sight are measured from the
        // archer and the target bonus comes from the guard.
        LivingEntity target = mark(stage, archer, guard);
        if (target == null) return false;
        Vec3 dir = NewKingChampionAbilityRuntime.horizontal(
                target.m_20182_().m_82546_(archer.m_20182_()));
        // Rejects the combo when the guard already stands more than 2 blocks past the archer
        // toward the target, since the run-up must end behind the archer.
        if (guard.m_20182_().m_82546_(archer.m_20182_()).m_82542_(1, 0, 1).m_82526_(dir) > 2) return false;
        // Random gate: 45% chance in sandbox, 30% otherwise.
        if (guard.m_217043_().m_188501_() >= (encounter.isSandbox() ? .45F : .3F)) return false;
        if (!encounter.isSandbox() && !encounter.tryReserveMajor(guard, 49)) return false;
        // Both cooldowns are armed before the casts start, so a cancelled vault still spends them.
        ChampionArts.arm(guard, NEXT_VAULT, now + VAULT_COOLDOWN);
        ChampionArts.arm(archer, NEXT_VAULT, now + VAULT_COOLDOWN);
        // The archer's base cast is put first; Vault's launch at tick 10 requires the archer's
        // active cast to be a VaultBase.
        NewKingChampionAbilityRuntime.put(new VaultBase(stage, archer, guard, dir));
        NewKingChampionAbilityRuntime.put(new Vault(stage, guard, archer, target, dir));
        DuelReads.log("vault {} off {} at {}", DuelReads.name(guard),
                DuelReads.name(archer), DuelReads.name(target));
        return true;
    }

    /**
     * Picks the closest archer by squared distance among JINJUN champions that are alive, not
     * riding, not super-armored, not pinned, off cooldown and 2 to 18 blocks from self; returns
     * null when none fit.
     */
    private static OldKingdomLegionEntity partner(NewKingEncounter encounter, LivingEntity self, long now) {
        List<LivingEntity> units = new ArrayList<>();
        // Sandbox considers every side unit; otherwise only the encounter's JINJUN champion is a
        // candidate.
        if (encounter.isSandbox()) units.addAll(encounter.sideUnits());
        else {
            OldKingdomLegionEntity archer = encounter.champion(OldKingdomLegionKind.JINJUN);
            if (archer != null) units.add(archer);
        }
        OldKingdomLegionEntity best = null;
        for (LivingEntity unit : units)
            if (unit instanceof OldKingdomLegionEntity archer
                    && archer.isChampion() && archer.getLegionKind() == OldKingdomLegionKind.JINJUN
                    && archer.m_6084_() && !archer.m_20159_()
                    && !NewKingAbilityRuntime.hasSuperArmor(archer)
                    && !DuelReads.pinned(archer) && !(archer.m_20270_(self) > 18)
                    && !(archer.m_20270_(self) < 2)
                    && ChampionArts.ready(archer, NEXT_VAULT, now)
                    && (best == null || self.m_20280_(archer) < self.m_20280_(best))) best = archer;
        return best;
    }

    /**
     * Scores each foe 7 to 24 blocks away in sight as 1 plus 0.6 per foe within 5 blocks of it,
     * plus 0.5 if the second entity is a Mob already targeting it; e.g. two nearby foes and the
     * bonus gives 1 + 1.2 + 0.5 = 2.7. Ties keep the earlier foe.
     */
    private static LivingEntity mark(ArtStage stage, LivingEntity self, LivingEntity archer) {
        LivingEntity best = null;
        double score = 0;
        for (LivingEntity target : stage.foes(self.m_20182_(), 24)) {
            double range = self.m_20270_(target);
            if (range < 7 || range > 24 || !self.m_142582_(target)) continue;
            double next = 1 + stage.foes(target.m_20182_(), 5).size() * .6 +
                    (archer instanceof Mob mob && mob.m_5448_() == target ? .5 : 0);
            if (next > score) {
                score = next;
                best = target;
            }
        }
        return best;
    }

    /**
     * Guard-side cast: run-up to a spot behind the archer, thrown arc to a landing point, then a
     * volley on five marked points with at most two hits per foe.
     */
    private static final class Vault extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final UUID archerId;
        private final UUID targetId;
        private final Vec3 dir;
        private Vec3 start;
        private Vec3 step;
        /**
         * Launch point set by throwMonk: 0.6 blocks behind the archer along dir and 1 block up.
         */
        private Vec3 taken;
        private Vec3 land;
        private List<Vec3> points = List.of();
        /**
         * Arrow hits already landed per foe UUID during this cast, capped at two.
         */
        private final Map<UUID, Integer> hits = new HashMap<>();

        Vault(ArtStage stage, LivingEntity self, LivingEntity archer,
              LivingEntity target, Vec3 dir) {
            super(stage.id(), stage.level(), self);
            this.stage = stage;
            this.archerId = archer.m_20148_();
            this.targetId = target.m_20148_();
            this.dir = dir;
        }

        @Override
        public boolean winding() { return tick < 10; }

        private float yaw(Vec3 vector) {
            // Converts a horizontal vector to yaw in degrees; dir (0,0,1) gives atan2(1,0) = 90
            // degrees, minus 90 = 0.
            return (float) (Mth.m_14136_(vector.f_82481_, vector.f_82479_) * 57.2957763671875) - 90F;
        }

        @Override
        public void begin() {
            LivingEntity self = actor();
            Entity partner = level.m_8791_(archerId);
            // Returning early leaves start null, so the first tick ends the cast.
            if (self == null || partner == null) return;
            lock(self);
            start = self.m_20182_();
            // Run-up end point is 1.1 blocks behind the archer on the archer-to-target line.
            step = partner.m_20182_().m_82546_(dir.m_82490_(1.1));
            ChampionArts.cue(self, LegionArtPacket.Cue.VAULT, 10, 0, start,
                    partner.m_20182_(), new int[]{partner.m_19879_()});
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(self.m_19879_(), 12),
                    level.m_46472_(), self.m_20185_(), self.m_20186_(), self.m_20189_(), 96);
            level.m_5594_(null, self.m_20183_(),
                    SoundEvents.f_11949_, SoundSource.HOSTILE, .8F, 1.4F);
            level.m_5594_(null, self.m_20183_(),
                    SoundEvents.f_11678_, SoundSource.HOSTILE, 1, 1.3F);
        }

        @Override
        public boolean tick() {
            LivingEntity self = actor();
            // start is null only when begin bailed out, so this also cancels a cast that never
            // began.
            if (self == null || !stage.valid() || !self.m_6084_() || start == null) return false;
            tick++;
            lock(self);
            if (tick <= 10) {
                double t = tick / 10.0;
                // Easing factor t*(0.55+0.45t) starts slow and reaches exactly 1 at tick 10; at
                // t=0.5 it is 0.3875 of the way.
                Vec3 position = start.m_165921_(step, t * (.55 + .45 * t));
                self.f_19794_ = true;
                // When start and step nearly coincide the difference has no usable direction, so
                // the stored dir is used for facing.
                float yaw = yaw(step.m_82546_(start).m_82556_() < .001 ? dir : step.m_82546_(start));
                self.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0);
                self.m_5618_(yaw);
                self.m_5616_(yaw);
                self.f_19864_ = true;
                // The throw needs the archer still alive and still in VaultBase; if not, the guard
                // is settled back at its start and the cast ends.
                if (tick == 10 && !throwMonk(self)) {
                    self.f_19794_ = false;
                    ChampionArts.settle(self, start);
                    return false;
                }
                return true;
            }
            // Flight ticks run 1 to 24, i.e. overall ticks 11 to 34, with the arc fraction
            // flight/24.
            int flight = tick - 10;
            if (flight <= 24) {
                double[] point = ChampionArtTimeline.vaultArc(
                        taken.f_82479_, taken.f_82480_, taken.f_82481_,
                        land.f_82479_, land.f_82480_, land.f_82481_, flight / 24.0);
                self.f_19794_ = true;
                self.m_20242_(true);
                float yaw = yaw(dir);
                self.m_7678_(point[0], point[1], point[2], yaw, 0);
                self.m_5618_(yaw);
                self.m_5616_(yaw);
                self.f_19864_ = true;
                // On the last flight tick physics, gravity and fall distance are restored so the
                // landing deals no fall damage.
                if (flight == 24) {
                    self.f_19794_ = false;
                    self.m_20242_(false);
                    self.f_19789_ = 0;
                    ChampionArts.settle(self, taken);
                    level.m_8767_(ParticleTypes.f_123796_, land.f_82479_, land.f_82480_ + .1,
                            land.f_82481_, 12, .5, .05, .5, .03);
                    level.m_5594_(null, self.m_20183_(),
                            SoundEvents.f_11678_, SoundSource.HOSTILE, 1, 1.2F);
                }
            }
            // Marks are placed 14 ticks before impact, matching the danger-zone expiry set in
            // mark.
            if (tick == 14) mark(self);
            if (tick == 22 && !points.isEmpty()) {
                ChampionArts.cue(self, LegionArtPacket.Cue.VAULT_LOOSE, 6, 0,
                        self.m_146892_(), self.m_146892_(), points, new int[0]);
                level.m_5594_(null, self.m_20183_(),
                        SoundEvents.f_11687_, SoundSource.HOSTILE, 1.4F, 1.2F);
                level.m_5594_(null, self.m_20183_(), SoundEvents.f_11705_,
                        SoundSource.HOSTILE, .7F, 1.6F);
                level.m_5594_(null, self.m_20183_(), SoundEvents.f_11949_,
                        SoundSource.HOSTILE, .7F, 1.6F);
            }
            if (tick == 28) impact(self);
            // Returning false after tick 43 ends the cast and runs cleanupCast.
            return tick < 44;
        }

        private boolean throwMonk(LivingEntity self) {
            if (!(level.m_8791_(archerId) instanceof LivingEntity partner)
                    || !partner.m_6084_()
                    || !(NewKingChampionAbilityRuntime
                    .activeCast(partner) instanceof VaultBase)) return false;
            // Also stores taken, which the flight arc reads as its start.
            taken = partner.m_20182_().m_82546_(dir.m_82490_(.6)).m_82520_(0, 1, 0);
            LivingEntity target = level.m_8791_(targetId)
                    instanceof LivingEntity live && live.m_6084_() ? live
                    : null;
            double range = ChampionArts.horizontalDistance(target == null
                    ? partner.m_20182_().m_82549_(dir.m_82490_(14)) : target.m_20182_(),
                    partner.m_20182_());
            // Landing distance is the target's horizontal range from the archer minus 3.5, held to
            // 6..18; a target 12 blocks away gives 8.5, no live target uses 14 and gives 10.5.
            double reach = Mth.m_14008_(range - 3.5, 6, 18);
            Vec3 raw = partner.m_20182_().m_82549_(dir.m_82490_(reach));
            Vec3 planted = stage.clamp(raw);
            // Landing keeps the archer's height; only x and z come from the arena clamp.
            land = new Vec3(planted.f_82479_, partner.m_20186_(), planted.f_82481_);
            ChampionArts.cue(self, LegionArtPacket.Cue.VAULT_LAUNCH, 24, 0, taken, land);
            level.m_5594_(null, partner.m_20183_(),
                    SoundEvents.f_12057_, SoundSource.HOSTILE, .9F, 1.3F);
            level.m_5594_(null, partner.m_20183_(),
                    SoundEvents.f_12346_, SoundSource.HOSTILE, 1, .9F);
            level.m_5594_(null, partner.m_20183_(),
                    SoundEvents.f_11932_, SoundSource.HOSTILE, .8F, .9F);
            level.m_8767_(ParticleTypes.f_123796_, partner.m_20185_(), partner.m_20186_() + .1,
                    partner.m_20189_(), 14, .6, .05, .6, .04);
            return true;
        }

        private void mark(LivingEntity self) {
            Vec3 clean;
            if (level.m_8791_(targetId) instanceof LivingEntity target && target.m_6084_()) {
                clean = target.m_20182_();
            } else {
                // Without a live target, the volley centres 3.5 blocks past the landing point.
                clean = land.m_82549_(dir.m_82490_(3.5));
            }
            List<Vec3> raw = new ArrayList<>();
            raw.add(clean);
            // Adds up to four other foes within 7 blocks, nearest first, skipping any within 2.6
            // blocks of the centre since its zone already covers them.
            stage.foes(clean, 7.0).stream()
                    .filter(target -> ChampionArts.horizontalDistance(
                            target.m_20182_(), clean) > 2.6)
                    .sorted(Comparator.comparingDouble(
                            target -> target.m_20238_(clean)))
                    .limit(4)
                    .forEach(target -> raw.add(target.m_20182_()));
            double phase = self.m_217043_().m_188500_() * Math.PI * 2;
            // Pad with points on a ring around the mark until there are five
            for (int index = 0; raw.size() < 5; index++) {
                double angle = phase + Math.PI * 2 * index / 4.0;
                raw.add(clean.m_82520_(Math.cos(angle) * 3.2, 0,
                        Math.sin(angle) * 3.2));
            }
            List<Vec3> safe = new ArrayList<>();
            for (Vec3 point : raw) {
                Vec3 planted = stage.clamp(point);
                // Clamping moves only x and z into the arena; each point keeps its original
                // height.
                safe.add(new Vec3(planted.f_82479_, point.f_82480_, planted.f_82481_));
            }
            points = List.copyOf(safe);
            // Danger zones of radius 2.6 last 14 ticks, ending on the tick impact fires.
            long expires = level.m_46467_() + 14L;
            ChampionArts.cue(self, LegionArtPacket.Cue.VAULT_MARK, 14, 0, clean, clean, points, new int[0]);
            for (Vec3 point : points)
                ChampionGuardArts.danger(stage.id(), point, 2.6, expires);
        }

        /**
         * Each point hits foes within 2.6 blocks horizontally and 3 vertically; a foe covered by
         * several points takes at most two strikes in total.
         */
        private void impact(LivingEntity self) {
            boolean played = false;
            for (Vec3 hit : points) {
                level.m_8767_(ParticleTypes.f_123744_, hit.f_82479_,
                        hit.f_82480_ + .3, hit.f_82481_, 16, .6, .2, .6, .05);
                level.m_8767_(ParticleTypes.f_123756_, hit.f_82479_,
                        hit.f_82480_ + .2, hit.f_82481_, 3, .3, .1, .3, 0);
                // One shared sound plays only for the first point, so overlapping points do not
                // stack it.
                if (!played) {
                    level.m_5594_(null, BlockPos.m_274446_(hit),
                            SoundEvents.f_11913_, SoundSource.HOSTILE, .6F, 1.7F);
                    played = true;
                }
                level.m_5594_(null, BlockPos.m_274446_(hit),
                        SoundEvents.f_11874_, SoundSource.HOSTILE, .8F, 1.3F);
                for (LivingEntity target : stage.foes(hit, 3.6))
                    if (ChampionArts.horizontalDistance(target.m_20182_(), hit) > 2.6
                            || Math.abs(target.m_20186_() - hit.f_82480_) > 3) continue;
                else {
                    int arrow = hits.getOrDefault(target.m_20148_(), 0);
                    // Only a strike that returns true counts toward the cap and applies the
                    // follow-ups.
                    if (arrow >= 2 || !stage.strike(
                            self, target, stage.scale(ARROW_PHYSICAL),
                            stage.scale(ARROW_MAGIC))) continue;
                    // The ambush is scheduled only on a foe's first counted hit.
                    if (arrow == 0)
                        SpiritFoxBowHandler.scheduleAmbush(self, target);
                    hits.put(target.m_20148_(), arrow + 1);
                    target.m_20254_(3);
                    EmberArenaStats.ignite(target, self);
                }
            }
        }

        @Override
        protected void cleanupCast(LivingEntity self) {
            // The stage reservation is released before the null check, so it is freed even without
            // a live actor.
            stage.release(actorId);
            if (self == null) return;
            // Resets flight state in case the cast ends mid-run-up or mid-air.
            self.f_19794_ = false;
            self.m_20242_(false);
            self.f_19789_ = 0;
            ChampionArts.cue(self, LegionArtPacket.Cue.END, 0, 0,
                    self.m_20182_(), self.m_20182_());
        }
    }

    /**
     * Archer-side cast: stands facing back toward the incoming guard with shield raised for 25
     * ticks, acting as the springboard.
     */
    private static final class VaultBase extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;
        private final UUID archerId;
        private final Vec3 dir;

        VaultBase(ArtStage stage, LivingEntity self, LivingEntity archer, Vec3 dir) {
            super(stage.id(), stage.level(), self);
            this.stage = stage;
            this.archerId = archer.m_20148_();
            this.dir = dir;
        }

        private void face(LivingEntity self) {
            // Faces opposite dir, i.e. away from the target and toward the guard's approach.
            Vec3 set = dir.m_82490_(-1);
            float yaw = (float) (Mth.m_14136_(set.f_82481_, set.f_82479_) * 57.2957763671875) - 90F;
            self.m_146922_(yaw);
            self.m_5618_(yaw);
            self.m_5616_(yaw);
        }

        @Override
        public void begin() {
            LivingEntity self = actor();
            if (self == null) return;
            lock(self);
            face(self);
            // The shield is raised only when the off-hand holds one.
            if (self.m_21206_().m_150930_(Items.f_42740_))
                self.m_6672_(InteractionHand.OFF_HAND);
            ChampionArts.cue(self, LegionArtPacket.Cue.VAULT_SET, 25, 0, self.m_20182_(), dir);
            level.m_5594_(null, self.m_20183_(),
                    SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, .8F);
        }

        @Override
        public boolean tick() {
            LivingEntity self = actor();
            if (self == null || !stage.valid() || !self.m_6084_()) return false;
            tick++;
            lock(self);
            face(self);
            // During the run-up the archer cast ends if the guard's Vault is gone, which in turn
            // makes the guard's throw fail.
            if (tick < 10 && (!(level.m_8791_(archerId)
                    instanceof LivingEntity partner)
                    || !(NewKingChampionAbilityRuntime
                    .activeCast(partner) instanceof Vault))) return false;
            // Lowers the shield five ticks after the tick-10 launch.
            if (tick == 15) self.m_5810_();
            return tick < 25;
        }

        @Override
        protected void cleanupCast(LivingEntity self) {
            if (self != null) {
                // Stops item use again here, since the cast can end before tick 15.
                self.m_5810_();
                ChampionArts.cue(self, LegionArtPacket.Cue.END, 0, 0,
                        self.m_20182_(), self.m_20182_());
            }
        }
    }

    static void clearAll() { }
}
