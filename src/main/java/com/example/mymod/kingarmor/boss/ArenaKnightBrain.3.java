package com.example.mymod.kingarmor.boss;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.gentleman.entity.KnightBannerVow;
import com.example.mymod.gentleman.entity.KnightIai;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.entity.KnightTactics;
import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final DustParticleOptions PETAL =
            new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.4f);

    /**
     * Only the presence of the variable counts. Any value turns checking on.
     */
    private static final boolean CHECK = System.getenv("FW_ARENA_KNIGHT_CHECK") != null;
    /**
     * Banner checking also needs the main check flag.
     */
    private static final boolean CHECK_BANNERS =
            CHECK && System.getenv("FW_ARENA_KNIGHT_CHECK_BANNERS") != null;

    static final class Mind {
        Skill skill;
        KnightMove move = KnightMove.NONE;
        long moveStart;
        float lockedYaw;
        boolean locked;
        /** Whether the current move has been countered. */
        boolean countered;
        /** How many moves have been strung together in the current combo. */
        int chain;
        /** The tick until which the knight stays open after a move or skill. */
        long openUntil;
        final Set<String> struck = new HashSet<>();
        ContactSweep contacts;
        KnightIai iai;
        KnightBannerVow banners;
        final Map<String, Long> ready = new HashMap<>();
        /** Quiet period after a great skill closes. */
        long spacedAt;
        UUID target;
        /** How much threat each foe has built up against the knight. */
        final Map<UUID, Float> threat = new HashMap<>();
        boolean statuesUp;
        UUID noble;
        long punishReady;
        boolean evading;
        /** Direction the current roll was started in — held through the slide. */
        Vec3 evadeDir = Vec3.f_82478_;
        UUID riposteOn;

        private Skill choose(ServerLevel level, NewKingEncounter encounter,
                             ArenaKnightEntity knight, LivingEntity opponent, long tick) {
            // A held knight picks no skill.
            if (opponent == null || ArenaSponsors.held(knight)) {
                return null;
            }
            double distance = flatDistance(knight.m_20182_(), opponent.m_20182_());
            // Every check below uses this one draw, so the thresholds overlap. A roll of 0.65
            // fails court (under 0.6) but can still pass ride (under 0.7).
            double roll = knight.m_217043_().m_188500_();
            if (knight.phase() == ArenaKnightEntity.Phase.KNIGHT) {
                if (!statuesUp && ready("statues", tick) && distance < 20) {
                    return new StatueSkill(this, tick);
                }
                if (ready("court", tick)
                        && !foes(encounter, knight.m_20182_(), 16).isEmpty() && roll < 0.6) {
                    return new CourtSkill(this, knight, tick);
                }
                if (ready("ride", tick) && (distance >= 7 || foes(encounter, knight.m_20182_(), 8).size() >= 2)
                        && roll < 0.7) {
                    return new RideSkill(this, knight, tick);
                }
                if (ready("flurry", tick) && distance <= 5.5 * reach(knight) && roll < 0.8) {
                    return new FlurrySkill(this, opponent, tick);
                }
            } else if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN) {
                if (!statuesUp && ready("statues", tick) && distance < 20 && roll < 0.5) {
                    return new StatueSkill(this, tick);
                }
                if (ready("court", tick)
                        && !foes(encounter, knight.m_20182_(), 16).isEmpty() && roll < 0.4) {
                    return new CourtSkill(this, knight, tick);
                }
                // Plunge has no roll, so it always fires when ready within 40 blocks.
                if (ready("plunge", tick) && distance <= 40) {
                    return new PlungeSkill(this, knight, opponent, tick);
                }
                if (noble == null && ready("noble", tick)) {
                    LivingEntity pick = nobleChoice(level, encounter, knight, opponent);
                    if (pick != null) {
                        return new NobleSkill(this, pick, tick);
                    }
                }
                if (ready("dash", tick)) {
                    int foes = foes(encounter, knight.m_20182_(), 4.5).size();
                    if (distance >= 10 || foes >= 3) {
                        // The flag is true only when crowded and the opponent is not far.
                        return new DashSkill(this, knight, opponent, foes >= 3 && distance < 10, tick);
                    }
                }
            }
            return null;
        }

        /** The nearby foe with the most recorded threat, else the current opponent. */
        private LivingEntity nobleChoice(ServerLevel level, NewKingEncounter encounter,
                                         ArenaKnightEntity knight, LivingEntity opponent) {
            LivingEntity best = opponent;
            // Starting at zero means only a foe with positive threat replaces the current
            // opponent. On a tie, the first foe found is kept.
            float bestThreat = 0f;
            for (LivingEntity entity : foes(encounter, knight.m_20182_(), 40)) {
                float amount = threat.getOrDefault(entity.m_20148_(), 0f);
                if (amount > bestThreat) {
                    bestThreat = amount;
                    best = entity;
                }
            }
            return best;
        }

        private void begin(ServerLevel level, ArenaKnightEntity knight, Skill skill, long tick) {
            // A running move is finished first, so its contacts, chain and reads do not leak into
            // the skill.
            if (move != KnightMove.NONE) {
                finishMove(knight);
            }
            knight.m_21573_().m_26573_();
            this.skill = skill;
            LOGGER.info("ARENA KNIGHT {} begins {}", knight.m_19879_(), skill.key);
            skill.begin(level, knight, tick);
        }

        /** Cancels the running skill, if any, and applies its aftermath. */
        void abortSkill(ServerLevel level, ArenaKnightEntity knight, long tick) {
            if (skill == null) {
                return;
            }
            // The skill field is cleared before abort runs, so a call back into abortSkill from
            // inside it returns early instead of aborting the same skill twice.
            Skill dead = skill;
            skill = null;
            dead.abort(level, knight, tick);
            after(knight, dead, tick);
        }

        private void endSkill(ServerLevel level, NewKingEncounter encounter,
                              ArenaKnightEntity knight, long tick) {
            // The skill is cleared before finish for the same reason, and so that after() and the
            // follow-up strike run with no skill set.
            Skill done = skill;
            skill = null;
            done.finish(level, knight, tick);
            after(knight, done, tick);
            // A flowing great skill leads straight into a quick strike on a close target.
            if (done.great && done.flows()) {
                LivingEntity foe = target(level, encounter, knight, tick);
                if (foe != null && flatDistance(knight.m_20182_(), foe.m_20182_()) <= 4.4 * reach(knight)) {
                    turnToward(knight, foe.m_20182_(), 180f);
                    start(knight, foe, knight.m_217043_().m_188499_()
                            ? KnightMove.FLICK : KnightMove.THRUST, tick);
                }
            }
        }

        private void after(ArenaKnightEntity knight, Skill done, long tick) {
            // A cooldown of 0 leaves the existing ready time unchanged.
            if (done.cooldown > 0) {
                ready.put(done.key, tick + done.cooldown);
            }
            if (done.great) {
                // After a great skill the knight waits 70 ticks.
                spacedAt = tick + 70;
            }
            // Max keeps any longer opening that is already pending.
            openUntil = Math.max(openUntil, tick + 6);
            knight.m_20242_(false);
            knight.clearMark();
            DuelReads.clear(knight.m_20148_());
        }

        /** Reach scale: 1 in the knight phase, otherwise scaled by the knight's size. */
        double reach(ArenaKnightEntity knight) {
            return knight.phase() == ArenaKnightEntity.Phase.KNIGHT
                    ? 1.0 : 0.8 * knight.size(0);
        }

        // ----------------------------------------------------------- moves --

        private KnightMove open(ArenaKnightEntity knight, NewKingEncounter encounter,
                                LivingEntity target, double distance, long tick) {
            double reach = reach(knight);
            double roll = knight.m_217043_().m_188500_();
            // The punish lunge goes for prey between 4.4 and 11 reach. It has its own 100-tick
            // gap, separate from the lunge cooldown.
            if (target != null && prey(target, tick) && distance > 4.4 * reach
                    && distance <= 11 * reach && tick >= punishReady) {
                punishReady = tick + 100;
                if (CHECK) LOGGER.info("ARENA KNIGHT {} goes in for {}",
                        knight.m_19879_(), DuelReads.name(target));
                told(knight, "knight_punish");
                return KnightMove.LUNGE;
            }
            // A guarding target in reach draws a guard-breaking heavy or plant, if one is ready.
            if (target != null && distance <= 4.4 * reach
                    && DuelReads.guardOf(target, tick) != null) {
                if (readyMove(KnightMove.HEAVY, tick)) {
                    return KnightMove.HEAVY;
                }
                if (readyMove(KnightMove.PLANT, tick)) {
                    return KnightMove.PLANT;
                }
            }
            // Banners uses a fresh draw at 14%, or is forced whenever banner checking is on. Iai
            // reuses the shared roll.
            if (KnightBannerVow.eligible(distance, target != null && knight.m_142582_(target),
                    readyMove(KnightMove.BANNERS, tick))
                    && (CHECK_BANNERS || knight.m_217043_().m_188500_() < 0.14)) {
                return KnightMove.BANNERS;
            }
            if (KnightIai.eligible(distance, target != null && knight.m_142582_(target),
                    readyMove(KnightMove.IAI, tick))
                    && roll < 0.12) {
                return KnightMove.IAI;
            }
            if (distance <= 4.4 * reach) {
                int crowd = foes(encounter, knight.m_20182_(), 4.4 * reach + 0.5).size();
                if (crowd >= 2 && readyMove(KnightMove.GRAND_SPIN, tick) && roll < 0.6) {
                    return KnightMove.GRAND_SPIN;
                }
                // The thresholds are cumulative: flick 45%, thrust 17%, sweep 14%, then heavy 12%
                // if it is ready. Anything left over goes to plant if ready, otherwise to flick.
                if (roll < 0.45) {
                    return KnightMove.FLICK;
                }
                if (roll < 0.62) {
                    return KnightMove.THRUST;
                }
                if (roll < 0.76) {
                    return KnightMove.SWEEP;
                }
                if (roll < 0.88 && readyMove(KnightMove.HEAVY, tick)) {
                    return KnightMove.HEAVY;
                }
                if (readyMove(KnightMove.PLANT, tick)) {
                    return KnightMove.PLANT;
                }
                return KnightMove.FLICK;
            }
            // A target between 4.4 and 5.5 reach gets no opening move.
            if (distance >= 5.5 * reach && distance <= 11 * reach
                    && readyMove(KnightMove.LUNGE, tick) && roll < 0.7) {
                return KnightMove.LUNGE;
            }
            return KnightMove.NONE;
        }

        private KnightMove follow(ArenaKnightEntity knight, KnightMove from,
                                  double distance, long tick) {
            // The chain ends after 5 moves, or once the target is more than 0.8 beyond striking
            // reach.
            if (chain >= 5 || distance > 4.4 * reach(knight) + 0.8) {
                return KnightMove.NONE;
            }
            // The follow-up depends on how the last strike of the move turned out.
            double roll = knight.m_217043_().m_188500_();
            // The follow-up is keyed on an outcome. An iai move uses its own cuts. A move without
            // a contact sweep counts as a whiff. Otherwise the outcome of the timeline's last
            // strike is used.
            return KnightTactics.arenaFollow(from, iai != null
                            ? iai.cuts().outcome()
                            : contacts == null ? MoveTimeline.Outcome.WHIFF
                            : contacts.attempt.outcome(from.arenaTimeline.strikes().size() - 1),
                    chain, 5, distance, 4.4 * reach(knight) + 0.8, countered,
                    next -> readyMove(next, tick), roll);
        }

        private boolean readyMove(KnightMove candidate, long tick) {
            return tick >= ready.getOrDefault("move." + candidate.name(), 0L);
        }

        private static int moveCooldown(KnightMove announced) {
            return switch (announced) {
                case LUNGE -> 80;
                case IAI -> 260;
                case BANNERS -> 420;
                case GRAND_SPIN -> 90;
                case HEAVY -> 70;
                case PLANT -> 60;
                case GUARD -> 120;
                default -> 0;
            };
        }

        void start(ArenaKnightEntity knight, LivingEntity target, KnightMove announced, long tick) {
            move = announced;
            moveStart = tick;
            // A lockTick of 0 locks the facing from the first tick.
            locked = announced.lockTick == 0;
            lockedYaw = knight.m_146908_();
            countered = false;
            evading = false;
            struck.clear();
            iai = announced == KnightMove.IAI ? new KnightIai() : null;
            banners = announced == KnightMove.BANNERS ? new KnightBannerVow() : null;
            // Iai never gets a contact sweep, even when it has a timeline, because its cuts are
            // tracked by KnightIai instead.
            contacts = announced.timeline == null || announced == KnightMove.IAI ? null
                    : new ContactSweep(announced.arenaTimeline,
                            target == null ? null : target.m_20148_(), 1.1 * knight.bodyScale(0));
            knight.m_21573_().m_26573_();
            knight.setMove(announced);
            // The cooldown starts when the move starts, so follow-ups and ripostes also use it up.
            // The "move." prefix keeps these keys apart from skill keys in the same map.
            int cooldown = moveCooldown(announced);
            if (cooldown > 0) {
                ready.put("move." + announced.name(), tick + cooldown);
            }
            // Duel reads receive the tick of the first hit. Heavy, grand spin and plant are
            // flagged as the heavy kind. A guard instead announces a guard facing forward for 20
            // ticks.
            int first = firstHit(announced);
            if (target != null && first >= 0) {
                DuelReads.strike(knight, target, tick + first, 4.4 * reach(knight) + 1.0,
                        announced == KnightMove.HEAVY || announced == KnightMove.GRAND_SPIN
                                || announced == KnightMove.PLANT);
            } else if (announced == KnightMove.GUARD) {
                DuelReads.guard(knight, forward(knight.m_146908_()), tick + 20);
            }
            cue((ServerLevel) knight.m_9236_(), knight, announced);
        }

        void finishMove(ArenaKnightEntity knight) {
            if (move == KnightMove.NONE) {
                return;
            }
            move = KnightMove.NONE;
            contacts = null;
            iai = null;
            banners = null;
            chain = 0;
            evading = false;
            knight.setMove(KnightMove.NONE);
            DuelReads.clear(knight.m_20148_());
        }


        /** Tick, counted from the move's start, at which each move first hits. */
        private static int firstHit(KnightMove announced) {
            return switch (announced) {
                case GRAND_SPIN, PLANT -> 11;
                case FLICK, BACKHAND -> 5;
                case TWIRL -> 4;
                default -> announced.hitFrom;
            };
        }

        private void runMove(ServerLevel level, NewKingEncounter encounter,
                             ArenaKnightEntity knight, long tick, LivingEntity target) {
            // Elapsed is counted from the start of the current move, so it resets with every
            // follow-up.
            int elapsed = (int) (tick - moveStart);
            if (move == KnightMove.BANNERS) {
                KnightBannerVow vow = banners;
                vow.tick(knight, elapsed, target,
                        e -> e.m_6084_() && e != knight && encounter.isSandboxFoe(e)
                                && !(e instanceof ArenaPropEntity),
                        (hit, amount, reason) -> bannerBlow(level, encounter, knight, hit,
                                amount, reason));
                if (banners != vow || move != KnightMove.BANNERS) {
                    return; // the vow was replaced or ended during its tick
                }
                // Each of the six banners is announced to duel reads 6 ticks before it lands.
                for (int i = 0; i < 6; i++) {
                    if (target != null && elapsed == KnightBannerVow.tellTick(i)) {
                        DuelReads.strike(knight, target, tick + 6, 10.0, false);
                    }
                }
                if (target != null && elapsed == 56) {
                    DuelReads.line(knight, target, knight.m_20182_(),
                            target.m_20182_(), tick + 6);
                }
                // The vow lasts 82 ticks and leaves the knight open for 14 ticks.
                if (elapsed >= 82) {
                    finishMove(knight);
                    openUntil = tick + 14;
                }
                return;
            }
            if (move == KnightMove.IAI) {
                runIai(level, encounter, knight, tick, elapsed, target);
                return;
            }

            if (contacts != null) contacts.beginTick(knight);
            knight.m_21573_().m_26573_();
            // Until lockTick the knight turns up to 15 degrees per tick toward the target. After
            // that it holds the yaw captured at the lock.
            if (!locked) {
                if (target != null) {
                    turnToward(knight, target.m_20182_(), 15f);
                }
                if (elapsed >= move.lockTick) {
                    locked = true;
                    lockedYaw = knight.m_146908_();
                }
            } else {
                face(knight, lockedYaw);
            }
            // An evasive roll slides for a few ticks, then ripostes if the foe is in reach.
            if (evading && move == KnightMove.GUARD) {
                // The roll slides for elapsed 0 to 5, which is six ticks, and shows petals on
                // ticks 0, 2 and 4. The riposte is decided at tick 9.
                if (elapsed <= 5) {
                    double speed = 0.55 * reach(knight);
                    knight.m_6478_(MoverType.SELF, new Vec3(evadeDir.f_82479_ * speed,
                            0, evadeDir.f_82481_ * speed));
                    if (elapsed % 2 == 0) {
                        level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 0.8,
                                knight.m_20189_(), 4, 0.3, 0.4, 0.3, 0.0);
                    }
                }
                if (elapsed == 9) {
                    evading = false;
                    LivingEntity foe = riposteOn != null
                            && level.m_8791_(riposteOn) instanceof LivingEntity e
                            && e.m_6084_() && encounter.isSandboxFoe(e) ? e : null;
                    // A missing or dead foe gives an infinite gap, so the riposte resolves to NONE
                    // and foe is never dereferenced while null.
                    double gap = foe == null ? Double.MAX_VALUE
                            : flatDistance(knight.m_20182_(), foe.m_20182_());
                    KnightMove riposte = gap <= 4.4 * reach(knight)
                            ? (knight.m_217043_().m_188499_() ? KnightMove.THRUST : KnightMove.FLICK)
                            : gap <= 11 * reach(knight) ? KnightMove.LUNGE : KnightMove.NONE;
                    if (riposte != KnightMove.NONE) {
                        turnToward(knight, foe.m_20182_(), 180f);
                        // The combo count is saved and restored around start, so a riposte
                        // continues the current chain whatever start or the calls inside it do to
                        // chain.
                        int kept = chain;
                        start(knight, foe, riposte, tick);
                        chain = kept;
                        return;
                    }
                }
            }

            // While a lunge is active, its first displacement phase is spread evenly over the hit
            // window. For example, a distance of 6 at reach 1 with hitFrom 4 and hitTo 10 moves 1
            // block per tick.
            if (move == KnightMove.LUNGE && elapsed >= move.hitFrom && elapsed < move.hitTo) {
                Vec3 dir = forward(lockedYaw);
                double speed = move.timeline.displacement().phases().get(0).distance()
                        * reach(knight) / (move.hitTo - move.hitFrom);
                knight.m_6478_(MoverType.SELF, new Vec3(dir.f_82479_ * speed, 0, dir.f_82481_ * speed));
                level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(), knight.m_20186_() + 0.1,
                        knight.m_20189_(), 2, 0.2, 0.02, 0.2, 0.01);
            }
            // With sweeping enabled, contact is tested on every tick that has a contact index,
            // except that a lunge tests only on even ticks after hitFrom. Otherwise hits land on
            // the move's fixed beats.
            if (contacts != null && MoveMotion.SWEEP_ENABLED
                    && move.arenaTimeline.contactIndex(elapsed) >= 0
                    && !(move == KnightMove.LUNGE && ((elapsed - move.hitFrom) % 2) != 0)) {
                strike(level, encounter, knight, elapsed);
            } else {
            for (int beat : beats(move)) {
                if (elapsed == beat) {
                    strike(level, encounter, knight, beat);
                }
            }
            }

            if (elapsed >= move.length) {
                KnightMove from = move;
                // The count is raised before follow() is asked, so its cap of 5 includes the move
                // that just ended.
                chain++;
                KnightMove next = target == null ? KnightMove.NONE
                        : follow(knight, from,
                                flatDistance(knight.m_20182_(), target.m_20182_()), tick);
                if (next != KnightMove.NONE) {
                    int kept = chain;
                    start(knight, target, next, tick);
                    chain = kept;
                    return;
                }
                finishMove(knight);
                // The chosen phase recovers faster and is open for 9 ticks, against 14 in the
                // knight phase.
                openUntil = tick + (knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? 9 : 14);
            }
        }

        private static int[] beats(KnightMove announced) {
            return announced.arenaBeats();
        }
    }

}
