package com.example.mymod.kingarmor.boss;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Arena Knight's brain: per-knight state and the timed skills it runs.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {

        private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82F, 0.08F, 0.16F), 1.4F);
        private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.45F), 1.2F);

        static final class Mind {
                final UUID knightId;
                Skill skill;

                // every skill's cooldown / eligibility, one map:
                // skill-key -> absolute gameTime
                final Map<String, Long> ready = new HashMap<>();

                // game time until which the knight stays dazed by an iai
                long iaiDazedUntil;

                private Mind(UUID knightId) {
                        this.knightId = knightId;
                }

                // summoned statues
                UUID valor;
                UUID constancy;
                UUID heart;
                boolean statuesUp;

                UUID noble;
                final Map<UUID, Long> leaving = new HashMap<>();
                UUID dais;

                /**
                 * Parry feedback: sounds, sparks toward the cause and a cue to tracking
                 * clients.
                 */
                private void parried(ArenaKnightEntity knight, Entity cause) {
                        // Particles and the cue are only sent from the server side.
                        if (!(knight.m_9236_() instanceof ServerLevel sl))
                                return;
                        Vec3 toCause = flat(cause.m_20182_().m_82546_(knight.m_20182_()));
                        // A squared length under 1.0E-4 means the cause stands on the knight's
                        // column. The sparks then go along the knight's yaw instead of a
                        // degenerate direction.
                        Vec3 forward = toCause.m_82556_() < 1.0E-4 ? forward(knight.m_146908_()) : toCause.m_82541_();
                        double h = knight.m_20206_() * 0.6;
                        sl.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                                        SoundEvents.f_12346_, SoundSource.HOSTILE, 1.1F, 0.9F);
                        sl.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                                        SoundEvents.f_11669_, SoundSource.HOSTILE, 0.6F, 1.7F);
                        sl.m_8767_(ParticleTypes.f_123808_, knight.m_20185_() + forward.f_82479_, knight.m_20186_() + h,
                                        knight.m_20189_() + forward.f_82481_, 14, 0.15, 0.25, 0.15, 0.3);
                        // cue tracking clients about the parry
                        ModMessages.sendToTrackingEntity(
                                        new LancePackets.Cue(knight.m_19879_(), 1, 0),
                                        knight);
                }

                void mirror(ServerLevel level, ArenaKnightEntity knight, float damage) {
                        boolean vUp = standing(level, valor), cUp = standing(level, constancy);
                        if (!vUp && !cUp)
                                return;
                        // With both statues standing one is chosen at random; otherwise the one
                        // still standing takes the mirror.
                        UUID pick = (vUp && cUp) ? (knight.m_217043_().m_188499_() ? valor : constancy)
                                        : (vUp ? valor : constancy);
                        if (!(level.m_8791_(pick) instanceof ArenaPropEntity prop))
                                return;
                        prop.mirrored(level.m_269111_().m_269264_(), damage);
                        level.m_8767_(ParticleTypes.f_123797_,
                                        prop.m_20185_(), prop.m_20186_() + 1.2, prop.m_20189_(), 6, 0.2, 0.4, 0.2, 0.2);
                        // Break sounds and the large gold burst play only when the mirrored hit
                        // leaves the prop failing m_6084_.
                        if (!prop.m_6084_()) {
                                level.m_6263_(null, prop.m_20185_(), prop.m_20186_(), prop.m_20189_(),
                                                SoundEvents.f_11983_, SoundSource.HOSTILE, 1.4F,
                                                0.7F);
                                level.m_6263_(null, prop.m_20185_(), prop.m_20186_(), prop.m_20189_(),
                                                SoundEvents.f_144050_,
                                                SoundSource.HOSTILE, 1.2F, 0.8F);
                                level.m_8767_(GOLD, prop.m_20185_(), prop.m_20186_() + 1.0, prop.m_20189_(),
                                                40, 0.4, 0.8, 0.4, 0.0);
                        }
                }

                /**
                 * Returns true when the killing blow is absorbed. Only KNIGHT and CHOSEN also
                 * reset state and start a new skill; any other phase lets the death go through.
                 */
                boolean lethal(ServerLevel level, ArenaKnightEntity knight, long t) {
                        return switch (knight.phase()) {
                                // knight phase: the killing blow starts the ascent
                                case KNIGHT -> {
                                        clearAll(level, knight, t);
                                        begin(level, knight, new AscendSkill(this, t), t);
                                        yield true;
                                }

                                // mid-transition: the killing blow is absorbed
                                case ASCENDING, DEPARTING -> true;

                                // chosen phase: the killing blow starts the radiance
                                case CHOSEN -> {
                                        clearAll(level, knight, t);
                                        begin(level, knight, new RadianceSkill(this, t), t);
                                        yield true;
                                }

                                default -> false;
                        };
                }

                private void clearAll(ServerLevel level, ArenaKnightEntity knight, long t) {
                        iaiDazedUntil = 0L;
                        if (skill != null) {
                                // The field is cleared before abort so that anything abort
                                // triggers sees no running skill and cannot abort it a second
                                // time.
                                Skill s = skill;
                                skill = null;
                                s.abort(level, knight, t);
                        }
                        finishMove(knight);
                        knight.m_20242_(false);
                        knight.clearMark();
                        if (knight.m_20159_())
                                knight.m_8127_();
                        breakStatues(level);
                        endNoble(knight);
                        DuelReads.clear(knight.m_20148_());
                        DuelReads.unpin(knight);
                }

                // ---------------- mechanics ----------------

                void breakStatues(ServerLevel level) {
                        // Statues that can no longer be found are skipped, but both ids are still
                        // cleared below.
                        for (UUID id : new UUID[] { valor, constancy }) {
                                if (id == null || !(level.m_8791_(id) instanceof ArenaPropEntity prop))
                                        continue;
                                level.m_8767_(GOLD, prop.m_20185_(), prop.m_20186_() + 1.0, prop.m_20189_(),
                                                30, 0.4, 0.8, 0.4, 0.0);
                                prop.m_146870_();
                        }
                        valor = null;
                        constancy = null;
                        statuesUp = false;
                }

                void endNoble(ArenaKnightEntity knight) {
                        if (noble == null)
                                return;
                        noble = null;
                        knight.setSkillTarget(-1);
                        knight.setChallengeStacks(0);
                        // Math.max keeps a later cooldown already set. With ready 1000 and now 500
                        // it stays 1000; with now 900 it becomes 1200. The early return above
                        // means this runs only once per challenge.
                        ready.put("noble", Math.max(ready.getOrDefault("noble", 0L),
                                        knight.m_9236_().m_46467_() + 300L));
                }

                GentlemanSteedEntity callSteed(ServerLevel level, ArenaKnightEntity knight, Vec3 spot, float yaw) {
                        var type = ModEntityTypes.GENTLEMAN_STEED.get();
                        GentlemanSteedEntity horse = type.m_20615_(level);
                        if (horse == null)
                                return null;
                        horse.setLook(GentlemanSteedEntity.Look.BLESSED);
                        // The position is set before the spawn so the steed appears at the spot.
                        // Null means creation or spawning failed.
                        horse.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0.0F);
                        if (!level.m_7967_(horse))
                                return null;
                        horse.standAt(spot, yaw);
                        level.m_8767_(ParticleTypes.f_123810_, spot.f_82479_, spot.f_82480_ + 1.2, spot.f_82481_,
                                        30, 0.7, 0.8, 0.9, 0.05);
                        level.m_8767_(GOLD, spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 24, 0.7, 0.7, 0.9, 0.0);
                        sound(level, spot, SoundEvents.f_11972_, 2.5F, 1.2F);
                        return horse;
                }

                void releaseSteed(ServerLevel level, GentlemanSteedEntity horse, long t) {
                        if (horse == null || !horse.m_6084_())
                                return;
                        horse.clearAim();
                        // gallop twelve blocks ahead along its heading
                        Vec3 bolt = horse.m_20182_().m_82549_(horse.heading().m_82490_(12.0));
                        horse.gallopTo(bolt, horse.m_146908_(), 0.9);
                        // The entry records the game time 16 ticks from now. dispose discards
                        // every steed still listed here.
                        leaving.put(horse.m_20148_(), t + 16L);
                }

                /** Aborts the running skill and discards every spawned adjunct. */
                void dispose(ServerLevel level) {
                        if (skill != null && level.m_8791_(knightId) instanceof ArenaKnightEntity knight) {
                                // Same order as clearAll: the field is cleared first so abort
                                // cannot re-enter on this skill. The skill is only aborted while
                                // the knight can still be found.
                                Skill s = skill;
                                skill = null;
                                s.abort(level, knight, level.m_46467_());
                        }
                        for (UUID id : leaving.keySet()) {
                                Entity e = level.m_8791_(id);
                                if (e != null)
                                        e.m_146870_();
                        }
                        leaving.clear();
                        // heart and dais are discarded here too. hold(id, false) runs for every
                        // non-null id even when its entity is already gone.
                        for (UUID id : new UUID[] { valor, constancy, heart, dais }) {
                                Entity e = id == null ? null : level.m_8791_(id);
                                if (e != null)
                                        e.m_146870_();
                                if (id != null) {
                                        DulcineaDaisEntity.hold(id, false);
                                }
                        }
                }
        }

        /**
         * One timed skill run by a knight's mind.
         */
        abstract static class Skill {
                final Mind mind;
                final String key;
                final boolean great;
                final long start;
                int cooldown;

                Skill(Mind mind, String key, boolean great, long start, int cooldown) {
                        this.mind = mind;
                        this.key = key;
                        this.great = great;
                        this.start = start;
                        this.cooldown = cooldown;
                }

                void begin(ServerLevel level, ArenaKnightEntity knight, long t) {
                }

                abstract boolean tick(ServerLevel level, NewKingEncounter encounter,
                                ArenaKnightEntity knight, long t);

                void finish(ServerLevel level, ArenaKnightEntity knight, long t) {
                        knight.setMove(KnightMove.NONE);
                }

                /**
                 * By default an abort just runs finish, which returns the knight to
                 * KnightMove.NONE.
                 */
                void abort(ServerLevel level, ArenaKnightEntity knight, long t) {
                        finish(level, knight, t);
                }

                /**
                 * Multiplier for damage taken while this skill runs.
                 */
                float incoming(ArenaKnightEntity knight, DamageSource source, long t) {
                        return 1F;
                }

                boolean steadfast() {
                        return false;
                }

                boolean interruptible() {
                        return true;
                }

                boolean mobile() {
                        return false;
                }

                boolean flows() {
                        return true;
                }

                /**
                 * Elapsed ticks since start, truncated to int.
                 */
                int t(long t) {
                        return (int) (t - start);
                }

                String keyNow() {
                        return key;
                }
        }

        /**
         * THE STATUES: Valor and Constancy, raised on opposite sides of the knight.
         */
        static final class StatueSkill extends Skill {
                StatueSkill(Mind m, long t) {
                        super(m, "statues", true, t, 0);
                }

                @Override
                void begin(ServerLevel level, ArenaKnightEntity knight, long t) {
                        knight.setMove(KnightMove.SUMMON);
                        sound(level, knight.m_20182_(), SoundEvents.f_11700_, 1.4F, 1.1F);
                }

                @Override
                boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, long t) {
                        int e = t(t);
                        if (e == 16)
                                raise(level, knight);
                        // raise runs only on the tick where elapsed is exactly 16.
                        // KnightMove.SUMMON.length must exceed 16 or the statues never appear.
                        return e < KnightMove.SUMMON.length;
                }

                private void raise(ServerLevel level, ArenaKnightEntity knight) {
                        // Each statue gets 22.4% of m_21233_; for example, 500 gives a pool of
                        // 112.
                        float pool = knight.m_21233_() * 0.224F;
                        for (int i = 0; i < 2; i++) {
                                ArenaPropEntity prop = ModEntityTypes.ARENA_PROP.get().m_20615_(level);
                                if (prop == null)
                                        continue;
                                ArenaPropEntity.Kind kind = i == 0 ? ArenaPropEntity.Kind.VALOR
                                                : ArenaPropEntity.Kind.CONSTANCY;
                                // The statues stand at mind.orbit and orbit + 180°, 2.3 blocks
                                // out, so they are always opposite each other.
                                double ang = Math.toRadians(mind.orbit + i * 180.0);
                                Vec3 spot = knight.m_20182_().m_82520_(Math.cos(ang) * 2.3, 0, Math.sin(ang) * 2.3);
                                prop.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                                prop.setup(kind, knight, pool);
                                // A statue that fails to spawn leaves its UUID field unchanged.
                                if (level.m_7967_(prop)) {
                                        if (i == 0)
                                                mind.valor = prop.m_20148_();
                                        else
                                                mind.constancy = prop.m_20148_();
                                        level.m_8767_(ParticleTypes.f_123810_,
                                                        spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 24, 0.3, 0.8, 0.3, 0.04);
                                        level.m_8767_(GOLD,
                                                        spot.f_82479_, spot.f_82480_ + 1.0, spot.f_82481_, 20, 0.3, 0.8, 0.3, 0.0);
                                }
                        }
                        // This is set even if one or both statues failed to spawn.
                        mind.statuesUp = true;
                        sound(level, knight.m_20182_(), SoundEvents.f_276532_, 1.6F, 0.9F);
                        sound(level, knight.m_20182_(), SoundEvents.f_12447_, 1.4F, 0.6F);
                }

        }

        /**
         * THE FLURRY: the knight walks toward its mark with a run of jabs in a
         * forward cone, two of which carry a break, and ends with a flick that
         * launches whoever it hits.
         */
        static final class FlurrySkill extends Skill {
                // jab timing, in ticks since the skill began; LAST is the flick
                private static final int FIRST = 6, EVERY = 4, JABS = 11, LAST = 50;
                private final UUID mark;

                FlurrySkill(Mind mind, LivingEntity target, long t) {
                        // The cooldown is 240 ticks; the statues use 0.
                        super(mind, "flurry", true, t, 240);
                        this.mark = target.m_20148_();
                }

                @Override
                void begin(ServerLevel level, ArenaKnightEntity knight, long t) {
                        knight.setMove(KnightMove.FLURRY);
                        // announce the first jab
                        if (level.m_8791_(mark) instanceof LivingEntity t0)
                                DuelReads.strike(knight, t0, t + FIRST, 5.5, false);
                        sound(level, knight.m_20182_(), SoundEvents.f_11674_, 1.2F, 1.3F);
                }

                @Override
                boolean tick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, long t) {
                        int e = t(t);
                        // The mark is held by UUID and looked up each tick. If it is gone or fails
                        // m_6084_, the knight stops turning and walking and the flick is not
                        // announced, but jabs and the flick still strike the cone.
                        LivingEntity tg = level.m_8791_(mark) instanceof LivingEntity l && l.m_6084_() ? l : null;
                        // pivot toward the mark and walk, stopping 2.6 blocks short
                        if (tg != null && e < LAST) {
                                turnToward(knight, tg.m_20182_(), 6F);
                                // The knight steps 0.1 blocks per tick and halts once within 2.6
                                // flat blocks.
                                if (flatDistance(knight.m_20182_(), tg.m_20182_()) > 2.6) {
                                        Vec3 f = forward(knight.m_146908_());
                                        knight.m_6478_(MoverType.SELF, new Vec3(f.f_82479_ * 0.1, 0, f.f_82481_ * 0.1));
                                }
                        }
                        // announce the closing flick
                        if (e == LAST - 6 && tg != null)
                                DuelReads.strike(knight, tg, t + FIRST, 5.5, true);
                        // one jab every EVERY ticks
                        if (e >= FIRST && e < LAST && (e - FIRST) % EVERY == 0)
                                jab(level, encounter, knight, (e - FIRST) / EVERY);
                        // the closing flick
                        if (e == LAST)
                                flick(level, encounter, knight);
                        // Returning false ends the skill. KnightMove.FLURRY.length must be at
                        // least LAST or the flick never runs.
                        return e < KnightMove.FLURRY.length;
                }

                private List<LivingEntity> inFront(NewKingEncounter encounter, ArenaKnightEntity knight, double range,
                                double halfDeg) {
                        Vec3 forward = forward(knight.m_146908_());
                        List<LivingEntity> out = new ArrayList<>();
                        for (LivingEntity g : foes(encounter, knight.m_20182_(), range + 1.0)) {
                                Vec3 to = flat(g.m_20182_().m_82546_(knight.m_20182_()));
                                double dist = to.m_82553_();
                                // The range is measured to the near edge of the target's hitbox.
                                // The foes query uses range + 1.0 so that wide targets are still
                                // collected.
                                if (dist > range + g.m_20205_() / 2.0)
                                        continue;
                                // Targets within 1.2 blocks skip the angle test, since the
                                // direction to something overlapping the knight is unreliable.
                                if (dist > 1.2) {
                                        // The dot product is clamped to [-1, 1] because rounding
                                        // can push it just past 1, and acos would then return NaN
                                        // and silently drop the target.
                                        double a = Math.toDegrees(Math.acos(Mth.m_14008_(forward.m_82526_(to.m_82541_()),
                                                        -1.0, 1.0)));
                                        if (a > halfDeg)
                                                continue;
                                }
                                out.add(g);
                        }
                        return out;
                }

                private void jab(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, int i) {
                        double r = mind.reach(knight);
                        Vec3 forward = forward(knight.m_146908_());
                        // the blade tip, swaying from side to side each jab
                        double lat = (i % 2 == 0 ? 1 : -1) * (0.25 + 0.1 * (i % 3));
                        Vec3 tip = knight.m_20182_().m_82549_(forward.m_82490_(3.4 * r))
                                        .m_82549_(new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82490_(lat))
                                        .m_82520_(0, 1.3 + 0.15 * (i % 3), 0);
                        level.m_8767_(ParticleTypes.f_123797_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 6, 0.15, 0.15, 0.15, 0.25);
                        // petal trace at the tip
                        level.m_8767_(PETAL, tip.f_82479_, tip.f_82480_, tip.f_82481_, 4, 0.3, 0.2, 0.3, 0);
                        // The pitch climbs 0.04 per jab, reaching 1.5 on the last (i = 10).
                        sound(level, knight.m_20182_(), SoundEvents.f_12318_, 0.9F, 1.1F + i * 0.04F);
                        // jabs 3 and 7 carry the break
                        boolean breaker = i == 3 || i == 7;
                        for (LivingEntity g : inFront(encounter, knight, 5.0 * r, 34.0)) {
                                // Targets for which blow returns false get no shove, effect or
                                // stagger.
                                if (!blow(mind, level, encounter, knight, g, 4.0F, 0.8F))
                                        continue;
                                shove(g, knight.m_20182_(), 0.08, 0.0);
                                if (breaker) {
                                        // Effect f_19597_ is applied for 24 ticks at amplifier 2,
                                        // only on breaker jabs that landed.
                                        g.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 24, 2, false, true),
                                                        knight);
                                        // the break staggers only bosses and champions
                                        // without super armor
                                        if (!NewKingAbilityRuntime.hasSuperArmor(g)
                                                        && !superArmor(g)) {
                                                boolean boss = g instanceof NewKingBossEntity;
                                                boolean champion = g instanceof OldKingdomLegionEntity
                                                                ch
                                                                && ch.isChampion();
                                                if (boss || champion) {
                                                        Vec3 push = flat(g.m_20182_().m_82546_(knight.m_20182_()));
                                                        // The push direction is flat, from the knight to the
                                                        // target. It falls back to the knight's facing when
                                                        // the two share a column.
                                                        DuelReads.stagger(g, 8, g.m_20182_().m_82520_(0, 1.0, 0),
                                                                        push.m_82556_() < 1.0E-4 ? forward
                                                                                        : push.m_82541_(),
                                                                        true);
                                                }
                                        }
                                }
                        }
                        // This plays once per breaker jab, whether or not anything was hit.
                        if (breaker)
                                sound(level, knight.m_20182_(), SoundEvents.f_12314_, 1.0F, 0.9F);
                }

                private void flick(ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight) {
                        double r = mind.reach(knight);
                        // The cone is wider than a jab's (90° against 68°) and longer (5.2r
                        // against 5.0r), with a much stronger shove.
                        for (LivingEntity g : inFront(encounter, knight, 5.2 * r, 45.0)) {
                                if (!blow(mind, level, encounter, knight, g, 4.0F, 2.0F))
                                        continue;
                                shove(g, knight.m_20182_(), 0.4, 0.6);
                        }
                        // a burst of petals ahead of the knight
                        Vec3 forward = forward(knight.m_146908_());
                        Vec3 tip = knight.m_20182_().m_82549_(forward.m_82490_(3.0 * r));
                        level.m_8767_(PETAL, tip.f_82479_, tip.f_82480_ + 1.5, tip.f_82481_, 40, 1.2, 1.0, 1.2, 0);
                        level.m_8767_(ParticleTypes.f_123766_, tip.f_82479_, tip.f_82480_ + 1.6, tip.f_82481_, 1, 0, 0, 0, 0);
                        sound(level, knight.m_20182_(), SoundEvents.f_12317_, 1.5F, 1.4F);
                        sound(level, knight.m_20182_(), SoundEvents.f_12313_, 1.2F, 0.8F);
                }

        }
}
