package com.example.mymod.kingarmor.boss;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LanceSweep;
import com.mojang.logging.LogUtils;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.4f);

    /**
     * The court skill: the knight raises the Dais, leaps onto it and stands rooted there, sweeping its
     * lance in eight waves (the last one a finale that ends in a plant), then leaps back down. Breaking
     * the heart prop collapses the skill.
     */
    static final class CourtSkill extends Skill {

        /** Ticks of the call before the leap onto the Dais. */
        private static final int LEAP = 30;
        /** Ticks of the descent from the Dais. */
        private static final int DOWN = 14;

        private enum Stage {
            CALL,
            LEAP,
            STAND,
            DOWN,
            BROKEN
        }

        private Stage stage = Stage.CALL;
        private long stageStart;
        private final Vec3 spot;
        private final Vec3 top;
        private Vec3 leapFrom;
        /** Waves finished; the eighth is the finale. */
        private int waves;
        private long cycleStart = -1L;
        private long waveStart = -1L;
        private double ray;
        private int dir = 1;
        private boolean finale;
        private final Set<UUID> struckWave = new HashSet<>();
        private UUID daisId;
        private UUID heartId;
        /** Waves that landed at least one hit; each one speeds up later waves. */
        private int grown;
        private boolean waveLanded;
        private Vec3 downTo;

        @Override
        boolean tick(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k, long now) {
            int t = t(now);
            int sinceStage = (int) (now - stageStart);
            // The heart is checked only while leaping or standing. With no heartId, the skill
            // cannot collapse.
            if ((stage == Stage.LEAP || stage == Stage.STAND) && heartGone(level)) {
                collapse(level, e, k, now);
                return true;
            }
            switch (stage) {
                case CALL -> {
                    k.m_21573_().m_26573_();
                    LivingEntity target = mind.target(level, e, k, now);
                    if (target != null) turnToward(k, target.m_20182_(), 8f);
                    if (t == 12) sound(level, spot, SoundEvents.f_11739_, 1.8f, 0.9f);
                    if (t == 22) raise(level, k, now);
                    if (t >= LEAP) {
                        stage = Stage.LEAP;
                        stageStart = now;
                        leapFrom = k.m_20182_();
                        k.m_20242_(true);
                        k.setMove(KnightMove.COURT_LEAP);
                        visual(k, LanceAction.COURT_LEAP, 0, spot, k.m_146908_());
                        sound(level, k.m_20182_(), SoundEvents.f_11674_, 1.4f, 0.8f);
                    }
                }
                case LEAP -> {
                    // Eased horizontal travel with a parabolic hop, taller when the Dais top is higher.
                    double progress = Math.min(1.0, sinceStage / 16.0);
                    double eased = progress * progress * (3.0 - 2.0 * progress);
                    double arc = 2.2 + Math.max(0.0, top.f_82480_ - leapFrom.f_82480_) * 0.3;
                    Vec3 pos = new Vec3(leapFrom.f_82479_ + (top.f_82479_ - leapFrom.f_82479_) * eased,
                            leapFrom.f_82480_ + (top.f_82480_ - leapFrom.f_82480_) * eased
                            + 4.0 * arc * progress * (1.0 - progress),
                            leapFrom.f_82481_ + (top.f_82481_ - leapFrom.f_82481_) * eased);
                    k.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    k.m_20256_(Vec3.f_82478_);
                    k.f_19789_ = 0.0f;
                    if (progress >= 1.0) {
                        stage = Stage.STAND;
                        stageStart = now;
                        k.m_6034_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
                        k.setMove(KnightMove.COURT_TWIRL);
                        visual(k, LanceAction.COURT_STAND, 0, spot, k.m_146908_());
                        sound(level, top, SoundEvents.f_276532_, 1.6f, 1.0f);
                        rally(level, e, k, now);
                        // The first cycle waits 4 ticks after landing.
                        cycleStart = now + 4L;
                    }
                }
                case STAND -> {
                    root(k);
                    // sinceStage is at least 1 here, so rallies come every 40 ticks after the
                    // landing rally.
                    if (sinceStage % 40 == 0) rally(level, e, k, now);
                    stand(level, e, k, now);
                }
                case DOWN -> {
                    // Straight line down to the landing spot with a small hop on the way.
                    double progress = Math.min(1.0, sinceStage / (double) DOWN);
                    // Cached after the first call, so the landing spot does not move when the
                    // knight turns.
                    Vec3 landing = landingBelow(e, k);
                    Vec3 pos = new Vec3(top.f_82479_ + (landing.f_82479_ - top.f_82479_) * progress,
                            top.f_82480_ + (landing.f_82480_ - top.f_82480_) * progress + 4.0 * 1.6 * progress * (1.0 - progress),
                            top.f_82481_ + (landing.f_82481_ - top.f_82481_) * progress);
                    k.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                    k.m_20256_(Vec3.f_82478_);
                    k.f_19789_ = 0.0f;
                    if (progress >= 1.0) {
                        k.m_20242_(false);
                        // False ends the skill.
                        return false;
                    }
                }
                case BROKEN -> {
                    k.m_21573_().m_26573_();
                    if (sinceStage == 60) k.setMove(KnightMove.NONE);
                    // Holds the knight for 100 ticks and releases its move at 60.
                    return sinceStage < 100;
                }
                default -> { }
            }
            return true;
        }

        /** Where the knight lands after leaving the Dais: a few blocks ahead, kept inside the arena. */
        private Vec3 landingBelow(NewKingEncounter e, ArenaKnightEntity k) {
            if (downTo != null) return downTo;
            Vec3 coil = forward(k.m_146908_());
            // 3.4 blocks ahead of the spot along the knight's yaw, clamped when an encounter is
            // given.
            Vec3 farthest = spot.m_82549_(coil.m_82490_(3.4));
            downTo = e == null ? farthest : NewKingChampionAbilityRuntime.clampToArena(e, farthest);
            return downTo;
        }

        /** Spawns the Dais and its heart prop at the spot and lifts anything standing there. */
        private void raise(ServerLevel level, ArenaKnightEntity k, long now) {
            DulcineaDaisEntity dais = ModEntityTypes.DULCINEA_DAIS.get().m_20615_(level);
            if (dais != null) {
                dais.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                dais.raise(k);
                // The hold is taken before spawning and released if the level rejects the Dais.
                DulcineaDaisEntity.hold(dais.m_20148_(), true);
                if (level.m_7967_(dais)) {
                    daisId = dais.m_20148_();
                    mind.dais = daisId;
                } else {
                    DulcineaDaisEntity.hold(dais.m_20148_(), false);
                }
            }
            ArenaPropEntity prop = ModEntityTypes.ARENA_PROP.get().m_20615_(level);
            if (prop != null) {
                prop.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                prop.setup(ArenaPropEntity.Kind.DAIS, k, daisHealth(mind.motes));
                // If the prop is rejected, heartId stays null, which disables both collapse and
                // rally.
                if (level.m_7967_(prop)) {
                    heartId = prop.m_20148_();
                    mind.heart = heartId;
                }
            }
            // The platform RISES - nothing under its mass can stand where it lands.
            for (LivingEntity below : level.m_6443_(LivingEntity.class,
                    new AABB(spot, spot).m_82377_(1.6, 0.5, 1.6).m_82363_(0, 2, 0),
                    other -> other != k && !(other instanceof ArenaPropEntity))) {
                below.m_20256_(below.m_20184_().m_82520_(0, 0.6, 0));
                below.f_19864_ = true;
            }
            sound(level, spot, SoundEvents.f_12447_, 1.6f, 0.6f);
            sound(level, spot, SoundEvents.f_144243_, 1.6f, 0.8f);
        }

        /**
         * False while no heart was ever spawned. True once the heart entity is missing, not a
         * prop, or dead.
         */
        private boolean heartGone(ServerLevel level) {
            return heartId != null
                    && !(level.m_8791_(heartId) instanceof ArenaPropEntity prop && prop.m_6084_());
        }

        /** While the heart stands, turns some of the nearby foes onto it. */
        private void rally(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k, long now) {
            if (heartId == null || !(level.m_8791_(heartId) instanceof ArenaPropEntity heart) || !heart.m_6084_()) return;
            for (LivingEntity foe : foes(e, spot, 28.0)) {
                // Each foe in range has a 60% chance per rally to focus the heart for 60 ticks.
                if (foe.m_217043_().m_188501_() >= 0.6f) continue;
                DuelReads.focus(foe, heart, now + 60L);
            }
        }

        /** Keeps the knight pinned on top of the Dais. */
        private void root(ArenaKnightEntity k) {
            double dx = k.m_20185_() - top.f_82479_;
            double dz = k.m_20189_() - top.f_82481_;
            // 0.09 is 0.3 squared, so drifting more than 0.3 blocks sideways or 0.45 vertically
            // snaps the knight back.
            if (dx * dx + dz * dz > 0.09 || Math.abs(k.m_20186_() - top.f_82480_) > 0.45) {
                k.m_6034_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
            }
            k.m_20256_(Vec3.f_82478_);
            k.f_19789_ = 0;
        }

        private void stand(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k, long now) {
            // -1 means no cycle is pending. The first cycle starts 4 ticks after landing, and each
            // later one starts 1 tick after a wave's tail ends.
            if (cycleStart < 0L || now < cycleStart) return;
            int sinceCycle = (int) (now - cycleStart);
            if (sinceCycle == 0) {
                // Decided at cycle start: wave index 7, the eighth, is the finale.
                finale = waves == 7;
                LivingEntity lock = mind.target(level, e, k, now);
                if (lock != null) face(k, yawOf(flat(lock.m_20182_().m_82546_(k.m_20182_()))));
                k.setMove(KnightMove.COURT_COIL);
                sound(level, top, SoundEvents.f_11674_, 1.4f, 0.9f);
            }
            // The equality test starts the wave once per cycle. It relies on stand running on
            // every tick of STAND.
            if (sinceCycle == waveAt()) startWave(level, k, now);
            if (waveStart >= 0L) {
                LanceSweep.Timing t = timing();
                int sinceWave = (int) (now - waveStart);
                double haste = waveHaste;
                // Wave phase covered by this tick, scaled by the wave's haste.
                double prev = (sinceWave - 1) * haste;
                double phase = sinceWave * haste;
                if (passed(prev, phase, t.windup())) {
                    k.setMove(KnightMove.COURT_SWING);
                    sound(level, top, SoundEvents.f_12519_, 1.2f, 1.2f * (float) haste);
                    sound(level, top, SoundEvents.f_11699_, 0.8f, 1.4f + waves * 0.05f);
                }
                // One hum per round, just before the middle of each round of the turn.
                for (int i = 0; i < t.rounds(); i++) {
                    // Each mark sits one phase unit before the middle of a round. Example: windup
                    // 6, turn 20 and rounds 2 give 6 + 5 - 1 = 10 and 6 + 15 - 1 = 20.
                    if (passed(prev, phase, t.windup() + (2 * i + 1) * t.turn() / (2 * t.rounds()) - 1)) {
                        sound(level, top, SoundEvents.f_11893_, 2.2f, 0.7f * (float) haste);
                        sound(level, top, SoundEvents.f_12317_, 1.6f, 0.6f * (float) haste);
                    }
                }
                if (finale && passed(prev, phase, t.windup() + t.turn() / 2)) k.setMove(KnightMove.COURT_SWING);
                // Sweeps only the part of this tick's span that lies between windup and end.
                if (phase > t.windup() && prev < t.end()) {
                    sweep(level, e, k, t, Math.max(prev, t.windup()), Math.min(phase, t.end()));
                }
                if (finale && passed(prev, phase, 22.0)) k.setMove(KnightMove.PLANT);
                if (finale && passed(prev, phase, 33.0)) plant(level, e, k);
                // A wave counts as done when its sweep ends, before its tail. grown only rises if
                // the wave hit something.
                if (passed(prev, phase, t.end())) {
                    waves++;
                    if (waveLanded) grown++;
                }
                // The tail lasts 17 phase units, or 40 for the finale, so its real length shrinks
                // with haste. At the 1.35 cap, ceil(17 / 1.35) = 13 ticks.
                if (sinceWave >= (int) Math.ceil((finale ? 40 : 17) / haste)) {
                    waveStart = -1L;
                    // The whirlwind ends with the wave.
                    k.clearWave();
                    k.setMove(KnightMove.COURT_TWIRL);
                    visual(k, LanceAction.COURT_STAND, 0, spot, k.m_146908_());
                    // The knight leaves only after the eighth wave's tail, so the finale's plant
                    // at phase 33 has already run.
                    if (waves >= 8) {
                        exit(level, k, now);
                        return;
                    }
                    cycleStart = now + 1L;
                }
            }
        }

        private float haste() { return 1f + 0.05f * grown; }
        /**
         * Uses the uncapped grown, but grown never exceeds waves. When the eighth wave starts it
         * is at most 7, so this stays at or above round(9 / 1.35) = 7.
         */
        private int waveAt() { return Math.max(3, Math.round(9f / haste())); }
        private double waveHaste = 1.0;

        /**
         * Callers pass this tick's phase span as (start, end] and the mark as the third argument.
         * Consecutive ticks cover adjoining half-open spans, so each mark fires on one tick even
         * when haste makes the steps uneven. Example: haste 1.1 at tick 9 covers 8.8 to 9.9, so a
         * mark at 9.0 fires there and not at tick 10.
         */
        private static boolean passed(double start, double end, double phase) {
            return start < phase && phase <= end;
        }

        private int hasteSteps() { return Math.min(7, grown); }

        private void startWave(ServerLevel level, ArenaKnightEntity k, long now) {
            waveStart = now;
            ray = LanceSweep.startFromYaw(k.m_146908_());
            dir = LanceSweep.direction(waves);
            struckWave.clear();
            waveLanded = false;
            // hasteSteps caps this at seven steps, about 1.35. It is held for the whole wave so
            // every mark in the wave uses the same scale.
            waveHaste = 1.0 + 0.05f * hasteSteps();
            // Visual flags: bit 3 reverse direction, bit 4 finale, bits 5+ haste steps.
            int flagBits = (dir < 0 ? 8 : 0) | (finale ? 16 : 0) | (hasteSteps() << 5);
            visual(k, finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE, flagBits, spot, (float) ray);
            k.setWave(now, (float) ray, (dir < 0 ? 1 : 0) | (finale ? 2 : 0) | (hasteSteps() << 2));
            if (finale) sound(level, top, SoundEvents.f_11700_, 1.8f, 0.8f);
        }

        private void sweep(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k,
                LanceSweep.Timing t, double from, double to) {
            int shouts = 0;
            for (LivingEntity foe : foes(e, spot, 18.0)) {
                double rise = foe.m_20186_() - spot.f_82480_;
                if (rise < -4.0 || rise > 10.0) continue;
                // Degrees from atan2(dz, dx) around the spot; drag uses the same convention.
                double bearing = Math.toDegrees(Math.atan2(foe.m_20189_() - spot.f_82481_,
                        foe.m_20185_() - spot.f_82479_));
                // Anyone standing right at the centre is hit by every sweep.
                boolean inHub = flatDistance(foe.m_20182_(), spot) < 1.6;
                // A negative round counts as a miss, except for foes in the hub.
                if (LanceSweep.round(t, ray, dir, from, to, bearing) < 0 && !inHub) continue;
                // Each foe is struck at most once per wave.
                if (!struckWave.add(foe.m_20148_())) continue;
                // The last figure is 3% of current health plus 3 per grown wave. Example: 200
                // health and grown 2 give 6 + 6 = 12.
                boolean raw = deal(mind, level, e, k, foe, 10f, foe.m_21223_() * 0.03f + 3f * grown);
                if (grown > 0 && foe.m_6084_() && e.isSandboxFoe(foe)) {
                    foe.f_19802_ = 0;
                    // The divisor is at least 1. Example: grown 3 with multiplier 2 deals 1.5.
                    raw = foe.m_6469_(RoyalDamage.magicSource(k), 1f * grown / Math.max(1f, EmberArena.multiplier())) | raw;
                }
                // Only landed hits set waveLanded and get dragged and marked.
                if (!raw) continue;
                waveLanded = true;
                drag(foe, bearing);
                Vec3 mark = foe.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123797_, mark.f_82479_, mark.f_82480_, mark.f_82481_, 14, 0.3, 0.4, 0.3, 0.6);
                level.m_8767_(ParticleTypes.f_123766_, mark.f_82479_, mark.f_82480_, mark.f_82481_, 1, 0, 0, 0, 0);
                // At most three hit sounds per tick.
                if (shouts++ < 3) sound(level, mark, SoundEvents.f_12316_, 1.2f, 0.7f + level.f_46441_.m_188501_() * 0.25f);
            }
        }

        /** Pushes a struck foe along the sweep direction; super-armored foes are barely moved. */
        private void drag(LivingEntity foe, double bearing) {
            double rad = Math.toRadians(bearing);
            double force = 0.5 * dir;
            double scale = NewKingAbilityRuntime.hasSuperArmor(foe) ? 0.1 : 0.35;
            // (-sin, cos) of the bearing is tangent to the circle around the spot, so the push
            // follows the turn and dir picks the side. Horizontal push is 0.175, or 0.05 for
            // super-armored foes.
            foe.m_5997_(-Math.sin(rad) * force * scale, 0.04, Math.cos(rad) * force * scale);
            foe.f_19864_ = true;
        }

        /** The finale's plunge: shoves, staggers and slows every foe near the Dais. */
        private void plant(ServerLevel level, NewKingEncounter e, ArenaKnightEntity k) {
            for (LivingEntity foe : foes(e, spot, 9.0)) {
                shove(foe, spot, 0.6, 0.65);
                Vec3 away = flat(foe.m_20182_().m_82546_(spot));
                // A foe at the exact centre has no away direction, so the knight's forward is
                // used.
                Vec3 push = away.m_82556_() < 0.0001 ? forward(k.m_146908_()) : away.m_82541_();
                // Players and super-armored foes are shoved and slowed but never staggered.
                if (!(foe instanceof Player) && !NewKingAbilityRuntime.hasSuperArmor(foe)) {
                    DuelReads.stagger(foe, 30, foe.m_20182_(), push, true);
                }
                foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2), k);
                foe.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 0), k);
            }
            sound(level, top, SoundEvents.f_11913_, 1.8f, 0.8f);
            sound(level, top, SoundEvents.f_12513_, 1.0f, 1.2f);
            sound(level, top, SoundEvents.f_11699_, 2.0f, 0.6f);
            sound(level, top, SoundEvents.f_11668_, 0.7f, 0.6f);
            level.m_8767_(PETAL, top.f_82479_, top.f_82480_ + 1.0, top.f_82481_, 80, 3.0, 1.0, 3.0, 0.0);
        }

        private void exit(ServerLevel level, ArenaKnightEntity k, long now) {
            LOGGER.info("ARENA KNIGHT {} court done after {} waves", k.m_19879_(), waves);
            stage = Stage.DOWN;
            stageStart = now;
            k.setMove(KnightMove.COURT_LEAP);
            visual(k, LanceAction.COURT_EXIT, 0, spot, k.m_146908_());
            fade(level);
            sound(level, top, SoundEvents.f_144050_, 1.2f, 1.1f);
        }
    }

}
