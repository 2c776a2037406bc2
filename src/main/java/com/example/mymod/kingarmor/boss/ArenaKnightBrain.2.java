package com.example.mymod.kingarmor.boss;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightBannerVow;
import com.example.mymod.gentleman.entity.KnightIai;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * THE KNIGHT'S MIND. Combat brain of the arena knight: target choice, reads of incoming
 * blows (evade or guard), salutes after a kill, the orbiting statues and the skill loop.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final DustParticleOptions PETAL =
            new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.4F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.45f), 1.2F);
    /** Debug switches: shorter (or longer) skill clocks and log lines. */
    private static final boolean CHECK = System.getenv("FW_ARENA_KNIGHT_CHECK") != null;
    /**
     * CHECK_LONG only counts when CHECK is also set.
     */
    private static final boolean CHECK_LONG = CHECK
            && System.getenv("FW_ARENA_KNIGHT_CHECK_LONG") != null;

    /** Deal a blow to a sandbox foe; reports whether it landed. */
    private static boolean deal(Mind mind, ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self,
                                LivingEntity target, float base, float perChallenger) {
        // A dead or non-sandbox target takes nothing, and nothing else is changed.
        if (!target.m_6084_() || !enc.isSandboxFoe(target)) return false;
        // Worked example: base 10 in CHOSEN is 13. With perChallenger 6 and multiplier 3 it adds
        // 2, giving 15. A standing valor statue makes it 18.75, and active glory makes it 21.0,
        // before motesDealt scales it.
        float amount = base * (self.phase() == ArenaKnightEntity.Phase.CHOSEN ? 1.3F : 1.0F);
        // The divisor is kept at 1 or more, so this bonus never exceeds perChallenger and never
        // divides by zero.
        amount += perChallenger / Math.max(1.0F, EmberArena.multiplier());
        if (mind.standing(level, mind.valor)) amount *= 1.25F;
        amount *= mind.glory(level);
        // Ignore the target's invulnerability frames.
        target.f_19802_ = 0;
        boolean hurt = target.m_6469_(self.m_269291_().m_269333_(self), amount * mind.motesDealt());
        // The kill is only credited when this blow landed and left the target dead.
        if (hurt && !target.m_6084_()) mind.felled(self, level.m_46467_());
        return hurt;
    }

    // ═════════════════════════════════════════════════════════════ MIND ═══════════

    /** Per-knight combat state. */
    static final class Mind {
        final UUID knightId;
        final UUID squadId;
        /** The skill in progress; at most one at a time. */
        Skill skill;
        KnightMove move = KnightMove.NONE;
        long moveStart;
        float lockedYaw;
        boolean locked;
        boolean countered;
        int chain;
        long openUntil;
        final Set<String> struck = new HashSet<>();
        ContactSweep contacts;
        KnightIai iai;
        KnightBannerVow banners;
        long iaiDazedUntil;
        /** Ready stamps per skill key. */
        final Map<String, Long> ready = new HashMap<>();
        long spacedAt;
        UUID target;
        long targetSince;
        final Map<UUID, Float> threat = new HashMap<>();
        UUID valor;
        UUID constancy;
        UUID heart;
        double orbit;
        boolean statuesUp;
        UUID noble;
        long nobleUntil;
        int motes;
        DamageSource lastBlow;
        DamageSource lastBlowAtFall;
        long choseAt = -1;
        final Map<UUID, Long> leaving = new HashMap<>();
        UUID dais;
        long guardReady;
        long evadeReady;
        long punishReady;
        long saluteReady;
        long gloryUntil;
        long saluteDue;
        boolean lethalWaiting;
        boolean evading;
        Vec3 evadeDir = Vec3.f_82478_;
        UUID riposteOn;
        String lastRead;

        Mind(UUID knightId, UUID squadId) {
            this.knightId = knightId;
            this.squadId = squadId;
        }

        /** Arm the four skills' first readiness. */
        void wake(long until) {
            ready.clear();
            // CHECK_LONG is tested first; under it "court" comes up earliest (20 ticks) instead of
            // last.
            ready.put("statues", until + (CHECK_LONG ? 500 : CHECK ? 30 : 100));
            ready.put("flurry", until + (CHECK_LONG ? 600 : CHECK ? 60 : 140));
            ready.put("ride", until + (CHECK_LONG ? 400 : CHECK ? 110 : 220));
            ready.put("court", until + (CHECK_LONG ? 20 : CHECK ? 220 : 440));
            spacedAt = until + 60;
            openUntil = until;
        }

        boolean ready(String skill, long now) {
            // An unknown or unarmed skill key reads as never ready until wake() sets it.
            return now >= ready.getOrDefault(skill, Long.MAX_VALUE);
        }

        boolean standing(ServerLevel level, UUID id) {
            // A null id or a missing or dead prop counts as not standing.
            return id != null && level.m_8791_(id) instanceof ArenaPropEntity p && p.m_6084_();
        }

        private void told(ArenaKnightEntity self, String id) {
            // A negative side index means no feed entry.
            int side = EmberArena.sideIndex(squadId);
            if (side >= 0) EmberArenaFeed.art(self, side, id);
        }

        /** Damage multiplier while the salute's glory lasts. */
        float glory(ServerLevel level) {
            return level.m_46467_() < gloryUntil ? 1.12F : 1.0F;
        }

        /** A kill may earn a salute a few seconds later. */
        void felled(ArenaKnightEntity self, long now) {
            // There is a 70% chance per kill, and a later kill overwrites any pending saluteDue.
            if (self.m_217043_().m_188501_() < 0.7F) saluteDue = now + 60;
        }

        static boolean prey(LivingEntity mob, long now) {
            return DuelReads.staggered(mob) || DuelReads.pinned(mob) || DuelReads.channeling(mob, now);
        }

        // ═════════════════════════════════════════════════════ READ + SALUTE ══════

        /** THE READ — an incoming tell may make her step aside or raise her guard. */
        private boolean read(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            if (ArenaSponsors.held(self) || self.phase() == ArenaKnightEntity.Phase.ASCENDING
                    || self.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
            // No read while guarding, challenging, or once a move is past its early window.
            if (move != KnightMove.NONE && (move == KnightMove.GUARD || move == KnightMove.CHALLENGE
                    || now - moveStart >= Math.max(3, Math.min(move.lockTick, 6)))) return false;
            DuelReads.Tell t = DuelReads.incoming(self, now, 2, 16);
            if (t == null) return false;
            // A tell is keyed by source and hit tick, so each incoming blow is rolled once rather
            // than every tick. It is recorded before the foe lookup, so a tell from a missing or
            // dead foe is used up too.
            String id = t.source + "/" + t.hitAt;
            if (id.equals(lastRead)) return false;
            lastRead = id;
            if (!(level.m_8791_(t.source) instanceof LivingEntity foe) || !foe.m_6084_()) return false;

            // One roll serves both checks, so guarding is conditional on the evade failing. For a
            // great tell with evade ready, rolls under 0.55 evade and rolls from 0.55 to 0.85
            // guard. Line tells never guard.
            double chance = self.m_217043_().m_188500_();
            boolean line = t.kind == DuelReads.Kind.LINE;
            if (now >= evadeReady && chance < (line ? 0.7
                    : t.great ? 0.55 : 0.38)) {
                evade(level, self, foe, t, now);
                return true;
            }
            if (!line && now >= guardReady
                    && flatDistance(self.m_20182_(), foe.m_20182_()) <= 4.4 * reach(self) + 3.0
                    && chance < (t.great ? 0.85 : 0.55)) {
                guardReady = now + 120;
                finishMove(self);
                turnToward(self, foe.m_20182_(), 180.0F);
                start(self, foe, KnightMove.GUARD, now);
                if (CHECK) LOGGER.info("ARENA KNIGHT {} guards against {}", self.m_19879_(), DuelReads.name(foe));
                return true;
            }
            return false;
        }

        /** Step aside from a line or a close blow while facing the foe; a riposte is marked on him. */
        private void evade(ServerLevel level, ArenaKnightEntity self, LivingEntity foe,
                           DuelReads.Tell t, long now) {
            evadeReady = now + 70;
            finishMove(self);
            Vec3 dir;
            if (t.kind == DuelReads.Kind.LINE) {
                // A beam is safe BESIDE it: step perpendicular to the line's heading, toward her side of it.
                Vec3 heading = flat(t.to.m_82546_(t.from));
                // A degenerate line falls back to unit X as the step. Otherwise the heading is
                // turned 90 degrees in the XZ plane: (x, z) becomes (-z, x).
                if (heading.m_82556_() < 1.0E-4) heading = new Vec3(1.0, 0.0, 0.0);
                else heading = new Vec3(-heading.f_82481_, 0.0, heading.f_82479_).m_82541_();
                Vec3 mine = flat(self.m_20182_().m_82546_(t.from));
                // Flip toward the side she already stands on. If she sits exactly on the line, the
                // dot product is 0 and the unflipped perpendicular is kept.
                if (mine.m_82526_(heading) < 0) heading = heading.m_82490_(-1);
                dir = heading;
            } else {
                // Sidestep to a random side, drifting away from the foe.
                Vec3 fromFoe = flat(self.m_20182_().m_82546_(foe.m_20182_()));
                // If she stands on the foe, her reversed facing stands in for the away direction.
                Vec3 fwd = fromFoe.m_82556_() < 1.0E-4 ? forward(self.m_146908_()).m_82490_(-1)
                        : fromFoe.m_82541_();
                Vec3 side = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
                if (self.m_217043_().m_188499_()) side = side.m_82490_(-1);
                // With away (1,0,0) and side (0,0,1), the step is about (0.507, 0, 0.862): roughly
                // 60 degrees off the straight retreat.
                dir = side.m_82490_(0.85).m_82549_(fwd.m_82490_(0.5)).m_82541_();
            }
            // Keep the step inside the arena walls.
            Vec3 roll = EmberArena.offTheWall(self.m_20182_(), dir, 3.3 * reach(self));
            turnToward(self, foe.m_20182_(), 180.0F);
            // The evade runs as a GUARD move; evading and evadeDir mark it as a step.
            start(self, foe, KnightMove.GUARD, now);
            evading = true;
            evadeDir = roll;
            riposteOn = foe.m_20148_();
            sound(level, self.m_20182_(), SoundEvents.f_11674_, 1.2F, 1.5F);
            sound(level, self.m_20182_(), SoundEvents.f_12230_, 0.7F, 1.7F);
            level.m_8767_(PETAL, self.m_20185_(), self.m_20186_() + 1.0, self.m_20189_(),
                    16, 0.4, 0.6, 0.4, 0.02);
            if (CHECK) LOGGER.info("ARENA KNIGHT {} steps out of {}'s {}", self.m_19879_(), DuelReads.name(foe), t.kind);
            int side = EmberArena.sideIndex(squadId);
            if (side >= 0) EmberArenaFeed.art(self, side, "knight_evade");
        }

        /** THE SALUTE — after a kill, when nobody is close, she raises her glory for a while. */
        private boolean salute(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            // A salute can only fire while now is before saluteDue; a saluteDue of 0 keeps it
            // shut.
            if (move != KnightMove.NONE || saluteDue <= now || now < saluteReady
                    || self.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
            // Salutes only when no foe is close.
            if (!foes(enc, self.m_20182_(), 6.0 * reach(self)).isEmpty()) return false;
            saluteDue = 0;
            saluteReady = now + 400;
            gloryUntil = now + 120;
            start(self, null, KnightMove.CHALLENGE, now);
            sound(level, self.m_20182_(), SoundEvents.f_11699_, 1.4F, 1.2F);
            sound(level, self.m_20182_(), SoundEvents.f_276532_, 1.2F, 1.3F);
            level.m_8767_(PETAL, self.m_20185_(), self.m_20186_() + self.m_20206_(), self.m_20189_(),
                    30, 0.6, 0.4, 0.6, 0.03);
            level.m_8767_(GOLD, self.m_20185_(), self.m_20186_() + 1.0, self.m_20189_(), 24, 0.5, 0.8, 0.5, 0.0);
            if (CHECK) LOGGER.info("ARENA KNIGHT {} salutes", self.m_19879_());
            told(self, "knight_salute");
            return true;
        }

        /**
         * THE ROUND TICK — skills, reads, salutes and the plain duel, called every tick.
         */
        void tick(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            // Steeds are retired even when no fight is live.
            tickLeaving(level, now);

            if (!enc.sandboxLive()) {
                // No live fight: stand still and heal back up while still in knight phase.
                self.m_21573_().m_26573_();
                // She heals back to full only in KNIGHT phase.
                if (self.m_21223_() < self.m_21233_()
                        && self.phase() == ArenaKnightEntity.Phase.KNIGHT) self.m_21153_(self.m_21233_());
                return;
            }
            tickStatues(level, self, now);
            // The noble link ends on timeout, or when the entity is missing or dead.
            if (noble != null && (now >= nobleUntil
                    || !(level.m_8791_(noble) instanceof LivingEntity held) || !held.m_6084_())) endNoble(self);
            // Threat decays 15% every 20 ticks, e.g. 10 becomes 8.5, then 7.225; after five decays
            // it is below half.
            if (now % 20 == 0) threat.replaceAll((_k, v) -> v * 0.85F);

            boolean bound = DuelReads.pinned(self) || ArenaSponsors.held(self);

            // A running skill goes on unless it is interruptible and she is pinned, or held during a mobile skill.
            if (skill != null) {
                if (!skill.interruptible()
                        || !DuelReads.pinned(self) && (!ArenaSponsors.held(self) || !skill.mobile())) {
                    // A skill ends normally when its tick returns false. After abortSkill, the
                    // pinned check below still runs in the same tick.
                    if (!skill.tick(level, enc, self, now)) endSkill(level, enc, self, now);
                    return;
                }
                abortSkill(level, self, now);
            }
            if (DuelReads.pinned(self)) {
                self.m_21573_().m_26573_();
                finishMove(self);
                return;
            }
            if (iaiDazedUntil != 0) {
                self.m_21573_().m_26573_();
                // Upward velocity is clamped to zero or less, so she can only fall while dazed.
                self.m_20334_(0, Math.min(0, self.m_20184_().f_82480_), 0);
                if (now < iaiDazedUntil) return;
                // When the daze expires, the move is reset and the tick carries on to the duel.
                iaiDazedUntil = 0;
                self.setMove(KnightMove.NONE);
            }

            // The target is refreshed before the read, so target locks keep ageing even on read or
            // salute ticks.
            LivingEntity target = target(level, enc, self, now);

            // ▸ THE READ, then the SALUTE
            if (read(level, enc, self, now) || salute(level, enc, self, now)) return;

            // ▸ SKILLS
            if (move == KnightMove.NONE && now >= spacedAt && now % 5 == 0) {
                Skill skill = choose(level, enc, self, target, now);
                if (skill != null) { begin(level, self, skill, now); return; }
            }
            if (move != KnightMove.NONE) { runMove(level, enc, self, now, target); return; }

            // ▸ THE DUEL
            if (target == null) { self.m_21573_().m_26573_(); return; }
            turnToward(self, target.m_20182_(), 12f);
            // While opening or bound, she keeps facing the target but does not path.
            if (now < openUntil || bound) { self.m_21573_().m_26573_(); return; }
            double dist = flatDistance(self.m_20182_(), target.m_20182_());

            // guard when a great blow is coming
            if (dist <= 4.4 * reach(self) + 2.0 && now >= guardReady && DuelReads.greatComing(self, now)
                    && self.m_217043_().m_188501_() < 0.5F) {
                guardReady = now + 120;
                start(self, target, KnightMove.GUARD, now);
                return;
            }

            KnightMove move = open(self, enc, target, dist, now);
            if (move != KnightMove.NONE) { start(self, target, move, now); return; }

            // She repaths every 10 ticks or as soon as the current path is done.
            if (now % 10 == 0 || self.m_21573_().m_26571_()) {
                self.m_21573_().m_5624_(target,
                        self.phase() == ArenaKnightEntity.Phase.CHOSEN ? 1.25 : 1.05);
            }
        }

        /** Steeds whose leave time has come vanish in a puff. */
        private void tickLeaving(ServerLevel level, long now) {
            Iterator<Map.Entry<UUID, Long>> it = leaving.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                if (now < entry.getValue()) continue;
                it.remove();
                if (!(level.m_8791_(entry.getKey()) instanceof GentlemanSteedEntity steed)) continue;
                level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.2,
                        steed.m_20189_(), 30, 0.7, 0.8, 0.9, 0.04);
                level.m_8767_(GOLD, steed.m_20185_(), steed.m_20186_() + 1.0, steed.m_20189_(),
                        30, 0.7, 0.7, 0.9, 0.0);
                steed.m_146870_();
            }
        }

        // ═════════════════════════════════════════════════════ STATUES ═════

        /** The two statues orbit her; once both fall the skill goes on a long cooldown. */
        private void tickStatues(ServerLevel level, ArenaKnightEntity self, long now) {
            boolean valor = standing(level, this.valor);
            boolean constancy = standing(level, this.constancy);
            if (!valor && !constancy) {
                if (statuesUp) {
                    statuesUp = false;
                    // Both statues have fallen, so the cooldown restarts from now. statuesUp makes
                    // this happen once per collapse.
                    ready.put("statues", now + 520);
                }
                return;
            }
            // The orbit advances 2.6 degrees per tick, about 138 ticks per lap; the two statues
            // stay 180 degrees apart.
            orbit += 2.6;
            double radius = 2.3 * self.size(0);
            Vec3 c = self.m_20182_();
            for (int i = 0; i < 2; i++) {
                UUID which = i == 0 ? this.valor : this.constancy;
                if (!(level.m_8791_(which == null ? knightId : which) instanceof ArenaPropEntity stone)
                        || !stone.m_6084_()) continue;
                double angle = Math.toRadians(orbit + i * 180.0);
                stone.place(new Vec3(c.f_82479_ + Math.cos(angle) * radius, c.f_82480_,
                        c.f_82481_ + Math.sin(angle) * radius));
                stone.m_146922_((float) Math.toDegrees(angle) + 90);
                // The body yaw follows the new yaw so both turn together.
                stone.m_5618_(stone.m_146908_());
            }
        }

        // ═════════════════════════════════════════════════════ TARGET ═══════════

        /** Keeps the current target for a while unless prey is about; otherwise scores every foe anew. */
        private LivingEntity target(ServerLevel level, NewKingEncounter enc, ArenaKnightEntity self, long now) {
            LivingEntity locked = target == null ? null
                    : level.m_8791_(target) instanceof LivingEntity hit ? hit : null;
            // Props are never kept as a target.
            boolean valid = locked != null && locked.m_6084_() && enc.isSandboxFoe(locked)
                    && !(locked instanceof ArenaPropEntity);
            double range = 18.0;
            boolean holdline = false;
            for (LivingEntity candidate : foes(enc, self.m_20182_(), range))
                if (!(candidate instanceof ArenaPropEntity) && prey(candidate, now)) {
                    holdline = true;
                    break;
                }
            // A valid target is held for 60 ticks. Prey within 18 blocks breaks the hold unless
            // the held target is itself prey.
            if (valid && now - targetSince < 60 && (!holdline || prey(locked, now)))
                return locked;

            LivingEntity best = null;
            // Starting from the lowest finite value lets any scored foe win.
            double bestScore = -Double.MAX_VALUE;
            for (LivingEntity candidate : foes(enc, self.m_20182_(), 96.0)) {
                // Worked example: a current target 8 blocks away that is prey, has threat 20 and
                // is at half health scores -8 + 10 + 7 + 3 + 4 = 16.
                double score = -flatDistance(self.m_20182_(), candidate.m_20182_())
                        + (prey(candidate, now) ? 10.0 : 0.0)
                        + threat.getOrDefault(candidate.m_20148_(), 0.0F) * 0.35
                        + (1.0 - candidate.m_21223_() / Math.max(1.0F, candidate.m_21233_())) * 6.0
                        + (candidate == locked ? 4.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            target = best == null ? null : best.m_20148_();
            // targetSince resets on every rescore, even when the same foe wins, so the hold starts
            // over. With no foes, the target becomes null.
            targetSince = now;
            return best;
        }
    }

}
