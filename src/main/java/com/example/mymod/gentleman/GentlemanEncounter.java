/*
 * Runs one attempt of the gentleman encounter inside one arena slot, advanced by one tick() call
 * per server tick. tick() notices a phase change and calls enter() once for the new phase, plays
 * timed narration cues, and then does that phase's per-tick work. Defense spawns waves, elites,
 * surges and special mobs around a knight that must stay alive, while grace slows nearby besiegers
 * and the arena drowns inward. Response repels and freezes the besiegers, raises the knight and
 * blooms the hall while a purge sweep clears them. The duel runs trials, and victory plays a
 * finale that removes knight and steed. Knight and steed are held only as UUIDs and looked up anew
 * on each use, so a missing or dead entity simply yields an empty Optional.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.defense.GentlemanEnemies;
import com.example.mymod.gentleman.defense.GentlemanWaves;
import com.example.mymod.gentleman.entity.BellHaste;
import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanRigMob;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Drives one gentleman run through its phases inside one arena slot.
 */
final class GentlemanEncounter {
    /** Blocks per tick the hall and the purge sweep spread outward after the bloom. */
    static final double BLOOM_SPEED = 1.8;

    /** Ticks the purge sweep lasts before it clears everything that is left. */
    static final int BLOOM_SWEEP_TICKS = 22;

    /** Ticks after the repel before the besiegers are frozen. */
    static final int REPEL_SETTLE = 16;

    /** Distance from the arena center within which the repel pushes entities away. */
    static final double REPEL_RADIUS = 18.0;

    private final GentlemanRun run;
    private final int slot;
    private final GentlemanWaves waves;
    /**
     * UUIDs of the wave and surge soldiers. The size of this set is given to the wave planner as
     * the live count, so it is pruned of dead or missing mobs every 20 defense ticks and shrunk
     * again by purge.
     */
    private final Set<UUID> enemies = new HashSet<>();

    /**
     * Null until ensureKnight spawns the knight. Spawned enemies and special mobs get this UUID as
     * the one they besiege or bind to.
     */
    private UUID knight;
    /**
     * Overwritten by every spawnSteed call, so only the most recently spawned steed is tracked.
     */
    private UUID steed;

    /** Radius the hall has been built out to; negative before it starts. */
    private double hall = -1.0;

    /** Radius inside which the arena is not drowned yet. */
    private double drowned = GentlemanArenaBuilder.DROWN_START;

    /** Steed charges already sent during the defense. */
    private int charges;

    /**
     * Set once the duel opening has passed; from then on the duel state is guarded and trials run,
     * and a failure afterwards plays the duel_fail line.
     */
    private boolean saluted;
    /**
     * Guards the one-time switch to the salute stance once BLESS_TICKS has passed.
     */
    private boolean blessed;
    /**
     * The phase enter() last ran for; null on a fresh object, so the first tick always calls
     * enter().
     */
    private GentlemanRun.Phase entered;
    /**
     * Tick on which the current phase was entered; a preview jump moves it back so that elapsed
     * lands on the requested value.
     */
    private long phaseStart;

    GentlemanEncounter(GentlemanRun run, int slot) {
        this.run = run;
        this.slot = slot;
        // The wave planner receives the low 64 bits of the run id, so two encounters for the same
        // run id give it the same value.
        this.waves = new GentlemanWaves(run.id().getLeastSignificantBits());
    }

    UUID knightId() {
        return knight;
    }

    long phaseStart() {
        return phaseStart;
    }

    /** The planned length of the current phase; zero where it has none. */
    int phaseTicks() {
        // DUEL, FAILED and any other phase fall to the default and report 0.
        return switch (run.phase()) {
            case STAGING -> GentlemanRules.STAGING_TICKS;
            case DEFENSE -> GentlemanRules.DEFENSE_TICKS;
            case RESPONSE -> GentlemanRules.RESPONSE_TICKS;
            case VICTORY -> GentlemanRules.FINALE_TICKS;
            default -> 0;
        };
    }

    /**
     * True in every phase except VICTORY; in VICTORY it turns true only after the finale has
     * removed the knight and steed.
     */
    boolean finished() { return run.phase() != GentlemanRun.Phase.VICTORY || finished; }
    private boolean finished;

    void tick(ServerLevel level, long now, int threat) {
        // enter() runs before age is taken, so on a phase's first tick phaseStart equals now and
        // cues at tick 0 fire.
        if (run.phase() != entered) enter(level, now, run.phase());
        long age = now - phaseStart;
        // Cues match the exact age, so each plays once per phase entry; a cue whose tick is
        // skipped by a preview jump is not played.
        for (GentlemanLines.Cue line : GentlemanLines.TIMELINE) {
            if (line.phase() == run.phase() && line.tick() == age) {
                GentlemanManager.say(run.id(), line.id(), line.narration(), line.stay());
            }
        }
        // Pending preview jump: remaining is target minus current elapsed, and subtracting it from
        // phaseStart puts elapsed on the target. Example: phaseStart 1000, now 1050, target 200
        // gives remaining 150, phaseStart 850 and elapsed 200. The knight's stance is moved by the
        // same amount, and resetting to -1 makes the jump apply once.
        if (previewElapsed >= 0) {
            long remaining = previewElapsed - (now - phaseStart);
            phaseStart -= remaining;
            knight(level).ifPresent(knight -> knight.rewindStance(remaining));
            previewElapsed = -1;
        }
        // Called on every tick in every phase, before the phase switch.
        DungeonMeteorFallAbility.tickContext(run.id());
        long elapsed = now - phaseStart;

        switch (run.phase()) {
            case STAGING -> {
                if (elapsed >= GentlemanRules.STAGING_TICKS) run.advance();
            }
            case DEFENSE -> {
                // The defense fails as soon as the knight is missing or not alive, and the return
                // skips the rest of this tick. The pattern variable shadows the knight UUID field
                // inside this case.
                if (!(level.m_8791_(knight) instanceof GentlemanKnightEntity knight) || !knight.m_6084_()) {
                    run.fail();
                    return;
                }
                // Every 20 ticks all three trackers drop UUIDs whose mob is gone or dead, so the
                // counts passed to the planner below match the living mobs.
                if (now % 20 == 0) {
                    enemies.removeIf(id -> !(level.m_8791_(id) instanceof Mob mob) || !mob.m_6084_());
                    elites.removeIf(id -> !(level.m_8791_(id) instanceof Mob mob) || !mob.m_6084_());
                    specials.values().forEach(set -> set.removeIf(id -> !(level.m_8791_(id) instanceof Mob mob) || !mob.m_6084_()));
                }
                if (now % 5 == 0) grace(level, knight, elapsed, now);
                steedWatch(level, knight);
                // The planner gets elapsed, the live count and threat and returns the kinds to
                // spawn now; an empty list spawns nothing.
                spawn(level, waves.due(elapsed, enemies.size(), threat), elapsed);
                if (waves.eliteDue(elapsed, elites.size(), threat)) spawnElite(level, now);
                // A surge is fired on any tick where surgeAt returns a non-negative value.
                if (GentlemanWaves.surgeAt(elapsed) >= 0) surge(level, elapsed, threat);
                // Drowning is checked every 10 ticks once DROWN_FROM is reached; drown itself
                // skips steps that are too small.
                if (elapsed >= GentlemanRules.DROWN_FROM && elapsed % 10 == 0) drown(level, elapsed);
                for (var special : GentlemanWaves.Special.values()) {
                    // computeIfAbsent makes sure each kind has a set, so its size can be read
                    // before the first special of that kind has spawned.
                    Set<UUID> out = specials.computeIfAbsent(special, k -> new HashSet<>());
                    if (waves.specialDue(special, elapsed, out.size(), threat)) spawnSpecial(level, special, now);
                }
                if (elapsed >= GentlemanRules.DEFENSE_TICKS) run.advance();
            }
            case RESPONSE -> {
                // The freeze waits REPEL_SETTLE ticks after the repel so the push has time to
                // carry besiegers outward; freeze then zeroes their motion.
                if (elapsed == REPEL_SETTLE) freeze(level);
                if (elapsed >= GentlemanRules.RISE_TICK) {
                    // The filter sets RISE only once, and the rewind by the time past RISE_TICK
                    // lets a jump beyond that tick start mid-animation.
                    knight(level)
                            .filter(knight -> knight.stance() != GentlemanKnightEntity.Stance.RISE)
                            .ifPresent(knight -> {
                                knight.setStance(GentlemanKnightEntity.Stance.RISE);
                                knight.rewindStance(elapsed - GentlemanRules.RISE_TICK);
                            });
                }
                if (elapsed == GentlemanRules.BLOOM_TICK) bloom(level);
                // The hall radius grows by BLOOM_SPEED per tick, counting the bloom tick as the
                // first: at BLOOM_TICK it is 1.8, after 9 more ticks 18, and buildHall's 81 cap is
                // reached 44 ticks after the bloom.
                if (elapsed >= GentlemanRules.BLOOM_TICK) buildHall(level, (elapsed - GentlemanRules.BLOOM_TICK + 1) * BLOOM_SPEED);
                if (elapsed >= GentlemanRules.BLOOM_TICK
                        && elapsed <= GentlemanRules.BLOOM_TICK + BLOOM_SWEEP_TICKS) {
                    // The sweep runs for BLOOM_SWEEP_TICKS + 1 ticks with the same growing radius
                    // as the hall. On its last tick it clears without a limit; the tick before
                    // that reached 22 × 1.8 = 39.6.
                    boolean bless = elapsed == GentlemanRules.BLOOM_TICK + BLOOM_SWEEP_TICKS;
                    purge(level, bless ? Double.MAX_VALUE : (elapsed - GentlemanRules.BLOOM_TICK + 1) * BLOOM_SPEED);
                }
                if (elapsed >= GentlemanRules.RESPONSE_TICKS) run.advance();
            }
            case DUEL -> {
                // After the salute, a living knight that has lost its dueling or yields flag is
                // logged and given the full duel state again.
                if (saluted) {
                    knight(level)
                            .filter(k -> k.m_6084_() && (!k.dueling() || !k.yields()))
                            .ifPresent(k -> {
                                GentlemanManager.warn("Gentleman knight lost his duel state (dueling=" + k.dueling()
                                        + ", yields=" + k.yields() + ", age=" + k.f_19797_ + "); restored");
                                k.setStance(GentlemanKnightEntity.Stance.STAND);
                                k.setDueling(true);
                                k.setYields(true);
                                k.bindSteed(steed);
                                // Uses the same server flag that enter() reads to make the knight
                                // chosen.
                                k.setChosen(level.m_7654_().m_7035_());
                            });
                    trialTick(level, now);
                    if (!spurred) {
                        // The half-health line plays at most once per encounter, because spurred
                        // is never cleared.
                        knight(level).filter(k -> k.m_21223_() < k.m_21233_() * 0.5F).ifPresent(k -> {
                            spurred = true;
                            GentlemanManager.say(run.id(), "half", false, 60);
                        });
                    }
                }
                // The blessing fires on exactly one elapsed value, so a preview jump past it skips
                // it.
                if (elapsed == GentlemanRules.BLESS_HEAL_TICK) blessing(level);
                if (elapsed >= GentlemanRules.BLESS_TICKS && !blessed) {
                    blessed = true;
                    knight(level).ifPresent(k -> k.setStance(GentlemanKnightEntity.Stance.SALUTE));
                }
                // DUEL_OPENING (70 + 20 + 28 = 118) is also the setVulnerableFrom offset set on entering
                // the duel.
                if (elapsed >= GentlemanRules.DUEL_OPENING && !saluted) {
                    // The salute happens once: the knight stands, enters the duel bound to the
                    // steed, and the steed walks to its duel station.
                    saluted = true;
                    knight(level).ifPresent(k -> {
                        k.setStance(GentlemanKnightEntity.Stance.STAND);
                        k.setDueling(true);
                        k.bindSteed(steed);
                    });
                    steed(level).ifPresent(s -> s.walkTo(station(), 0, GentlemanRules.STEED_WALK_SPEED));
                }
            }
            case VICTORY -> {
                // FINALE_TICKS (200 + 30 = 230) is also the planned VICTORY length in phaseTicks.
                if (!finished && elapsed >= GentlemanRules.FINALE_TICKS) {
                    knight(level).ifPresent(k -> {
                        Vec3 at = k.m_20182_();
                        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                                60, 0.4, 0.9, 0.4, 0.04);
                        level.m_8767_(ROSE_PETAL, at.f_82479_, at.f_82480_ + 1.6, at.f_82481_,
                                36, 0.9, 0.8, 0.9, 0);
                        level.m_8767_(ParticleTypes.f_276452_, at.f_82479_, at.f_82480_ + 2, at.f_82481_,
                                24, 1.0, 0.6, 1.0, 0);
                        k.m_146870_();
                    });
                    steed(level).ifPresent(s -> {
                        level.m_8767_(ParticleTypes.f_123810_, s.m_20185_(), s.m_20186_() + 1.4, s.m_20189_(),
                                50, 0.8, 0.8, 1.0, 0.04);
                        s.m_146870_();
                    });
                    finished = true;
                }
            }
            default -> { }
        }
    }

    /**
     * -1 means no jump is pending; previewJump stores a non-negative target elapsed that the next
     * tick applies.
     */
    private long previewElapsed = -1;
    /**
     * Set when the half-health line has played.
     */
    private boolean spurred;

    /**
     * Elites are counted apart from the wave soldiers, because the elite planner takes their own
     * count.
     */
    private final java.util.Set<UUID> elites = new java.util.HashSet<>();
    /**
     * Live special mobs per kind; each set's size is given to specialDue for that kind.
     */
    private final java.util.EnumMap<GentlemanWaves.Special, java.util.Set<UUID>> specials =
            new java.util.EnumMap<>(GentlemanWaves.Special.class);

    private void enter(ServerLevel level, long now, GentlemanRun.Phase phase) {
        // entered is null only before the first enter() on this object, so entering DUEL straight
        // away means the run was already in its duel when this encounter was built; that picks the
        // "again" line.
        boolean resumedDuel = entered == null && phase == GentlemanRun.Phase.DUEL;
        entered = phase;
        phaseStart = now;
        switch (phase) {
            case DUEL -> {
                // Duel entry cancels running abilities, removes every besieger, makes sure the
                // knight exists, and builds the hall out to its full radius at once before the
                // dais is raised.
                stopSkills(level);
                purge(level, Double.MAX_VALUE);
                GentlemanKnightEntity knight = ensureKnight(level, true);
                buildHall(level, Double.MAX_VALUE);
                raiseDais(level, knight);
                knight.setLook(GentlemanKnightEntity.Look.BLESSED);
                knight.setStance(GentlemanKnightEntity.Stance.BLESS);
                GentlemanManager.say(run.id(),
                        resumedDuel ? "again" : level.m_7654_().m_7035_() ? "bless_chosen" : "bless", false, 60);
                boolean chosen = level.m_7654_().m_7035_();
                knight.setChosen(chosen);
                // Health is the rule value for the participant count plus the chosen bonus. The
                // health, armor and toughness attributes are set first and the knight is then
                // healed to that total.
                double health = GentlemanRules.duelHealth(run.participants().size()) + (chosen ? GentlemanRules.CHOSEN_HEALTH : 0.0);
                knight.m_21051_(Attributes.f_22276_).m_22100_(health);
                knight.m_21051_(Attributes.f_22284_).m_22100_(GentlemanRules.DUEL_ARMOR + (chosen ? GentlemanRules.CHOSEN_ARMOR : 0.0));
                knight.m_21051_(Attributes.f_22285_).m_22100_(GentlemanRules.DUEL_TOUGHNESS);
                knight.restoreHealth((float) health);
                knight.setYields(true);
                // The knight can be harmed from DUEL_OPENING ticks after duel entry on.
                knight.setVulnerableFrom(phaseStart + GentlemanRules.DUEL_OPENING);
                // A steed is spawned at the station only when no living steed exists; a surviving
                // one is kept.
                if (steed(level).isEmpty()) {
                    spawnSteed(level, station(), GentlemanSteedEntity.Look.BLESSED)
                            .standAt(station(), 0);
                }
            }
            case RESPONSE -> {
                stopSkills(level);
                repel(level);
                // Setting the vulnerable-from tick to Long.MAX_VALUE puts it beyond any reachable
                // tick for the response.
                ensureKnight(level, false).setVulnerableFrom(Long.MAX_VALUE);
                joinKnight(level);
            }
            // A knight created here gets the wanderer look and praying stance; an existing knight
            // is left as it is.
            case STAGING, DEFENSE -> ensureKnight(level, false);
            // All victory entry work depends on the knight being alive; without it the trial is
            // not ended here.
            case VICTORY -> knight(level).ifPresent(knight -> {
                endTrial(level);
                knight.setDueling(false);
                knight.setVulnerableFrom(Long.MAX_VALUE);
                knight.setStance(GentlemanKnightEntity.Stance.FALLEN);
                // Here beside() is added to the knight's position, unlike joinKnight and bloom,
                // which add it to the arena center.
                steed(level).ifPresent(s -> s.walkTo(knight.m_20182_().m_82549_(beside()), 0, 0.34));
            });
            case FAILED -> {
                // The duel_fail line plays only if the failure comes after the salute.
                if (saluted) GentlemanManager.say(run.id(), "duel_fail", false, 80);
                endTrial(level);
                stopSkills(level);
                knight(level).ifPresent(knight -> knight.setDueling(false));
            }
            default -> { }
        }
    }

    /**
     * Returns the living knight if there is one; otherwise spawns a new one at the arena center
     * with yaw 0, anchored there, enlisted on the "knight" side and healed to 500. The duel flag
     * affects only the look and stance of a newly spawned knight.
     */
    private GentlemanKnightEntity ensureKnight(ServerLevel level, boolean duel) {
        var existing = knight(level);
        if (existing.isPresent()) return existing.get();

        var knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        Vec3 at = GentlemanArena.center(slot);
        knight.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        knight.m_5616_(0);
        knight.m_5618_(0);
        knight.setAnchor(at);
        GentlemanManager.enlist(knight, run.id(), "knight");
        knight.setLook(duel ? GentlemanKnightEntity.Look.BLESSED : GentlemanKnightEntity.Look.WANDERER);
        knight.setStance(duel ? GentlemanKnightEntity.Stance.STAND : GentlemanKnightEntity.Stance.PRAY);
        knight.restoreHealth(500);
        level.m_7967_(knight);
        // The UUID is recorded after the entity is added, so knight() finds it from now on.
        this.knight = knight.m_20148_();
        return knight;
    }

    /**
     * Particles and sounds at the tip of the knight's blessing blade, then the
     * blessing for the whole party.
     */
    private void blessing(ServerLevel level) {
        knight(level).ifPresent(k -> {
            Vec3 tip = GentlemanRules.blessTip(k.m_20182_(), k.f_20883_);
            level.m_8767_(ParticleTypes.f_123747_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123810_, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    120, 0.3, 0.3, 0.3, 0.35);
            level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    GentlemanSounds.BLESS.get(), SoundSource.HOSTILE, 4.0F, 1.0F);
            level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    SoundEvents.f_11700_, SoundSource.HOSTILE, 2.5F, 1.4F);
            level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    SoundEvents.f_276532_, SoundSource.HOSTILE, 3.0F, 1.0F);
        });
        // The party blessing runs even when the knight is not there for the effects.
        GentlemanManager.blessParty(run.id(), level);
    }

    /**
     * Null while no trial is running.
     */
    GentlemanTrial trial() { return trial; }
    private GentlemanTrial trial;
    /**
     * Number of trials started, passed to GentlemanTrial.due; it is never reset.
     */
    private int trials;

    /**
     * While a trial runs, only its end is checked. Otherwise the knight's health fraction and the
     * trial count decide whether a new one starts.
     */
    private void trialTick(ServerLevel level, long now) {
        if (trial != null) {
            if (trial.over(now)) endTrial(level);
            return;
        }
        knight(level).ifPresent(k -> {
            if (GentlemanTrial.due(k.m_21223_() / k.m_21233_(), trials)) startTrial(level, now);
        });
    }

    /**
     * Does nothing while a trial is running. It places one statue per Virtue value, using the
     * value's index as the hall seat, and gives each a yaw taken from its offset to the arena
     * center.
     */
    void startTrial(ServerLevel level, long now) {
        if (trial != null) return;
        trial = new GentlemanTrial(now);
        trials++;
        GentlemanManager.say(run.id(), "trial", false, 70);
        Vec3 arena = GentlemanArena.center(slot);
        GentlemanTrial.Virtue[] all = GentlemanTrial.Virtue.values();
        for (int seat = 0; seat < all.length; seat++) {
            Vec3 at = GentlemanHall.statue(arena, seat);
            GentlemanStatueEntity statue = ModEntityTypes.GENTLEMAN_STATUE.get().m_20615_(level);
            statue.setVirtue(all[seat]);
            statue.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                    (float) Math.toDegrees(Math.atan2(arena.f_82479_ - at.f_82479_, at.f_82481_ - arena.f_82481_)), 0);
            statue.hangAt(at);
            // Statues are enlisted on the "knight" side, so siege() does not return them and purge
            // and freeze leave them alone; only endTrial removes them.
            GentlemanManager.enlist(statue, run.id(), "knight");
            level.m_7967_(statue);
            statues.add(statue.m_20148_());
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 30, 0.6, 1, 0.6, 0.05);
        }
        level.m_6263_(null, arena.f_82479_, arena.f_82480_ + 10, arena.f_82481_,
                SoundEvents.f_11700_, SoundSource.HOSTILE, 3.0F, 0.8F);
        level.m_6263_(null, arena.f_82479_, arena.f_82480_ + 10, arena.f_82481_,
                SoundEvents.f_11736_, SoundSource.HOSTILE, 2.0F, 1.2F);
    }

    /**
     * Used when a trial runs out, on victory and on failure. Statues already gone are skipped; the
     * set and trial are cleared either way.
     */
    private void endTrial(ServerLevel level) {
        // Statues still standing are removed with the trial.
        for (UUID id : statues) {
            Entity s = level.m_8791_(id);
            if (s != null) {
                level.m_8767_(ParticleTypes.f_123790_, s.m_20185_(), s.m_20186_() + 1.2, s.m_20189_(),
                        30, 0.5, 1, 0.5, 0.02);
                s.m_146870_();
            }
        }
        statues.clear();
        trial = null;
    }

    private final java.util.Set<UUID> statues = new java.util.HashSet<>();

    /** A statue was broken; if the trial accepts the claim, the breaker is marked with particles and sounds. */
    void statueBroken(ServerLevel level, GentlemanStatueEntity statue, ServerPlayer by) {
        // The statue leaves the set first, whether or not the claim is accepted, so endTrial will
        // not try it again.
        statues.remove(statue.m_20148_());
        // The claim gets the virtue, the breaker's UUID and maximum health, or null and 0 when
        // there is no player; with no trial or a refused claim, nothing is shown.
        if (trial == null || !trial.claim(statue.virtue(),
                by == null ? null : by.m_20148_(),
                by == null ? 0 : by.m_21233_())) return;

        Vec3 at = statue.m_20182_().m_82520_(0, 1.2, 0);
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.6F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_276532_, SoundSource.HOSTILE, 2.5F, 1.2F);
        if (by != null) {
            // A line of particles from the statue to the breaker.
            Vec3 him = by.m_20182_().m_82520_(0, 1, 0);
            // Thirty-one evenly spaced points from step 0 to step 30, running from the statue to
            // the breaker's chest height.
            for (int step = 0; step <= 30; step++) {
                Vec3 point = at.m_165921_(him, step / 30.0);
                level.m_8767_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0, 0, 0, 0);
            }
        }
    }

    private java.util.Optional<GentlemanSteedEntity> steed(ServerLevel level) {
        // Empty when no steed was spawned or when the UUID resolves to nothing, to another type or
        // to a dead entity.
        return steed != null && level.m_8791_(steed) instanceof GentlemanSteedEntity s && s.m_6084_()
                ? java.util.Optional.of(s) : java.util.Optional.empty();
    }

    private GentlemanSteedEntity spawnSteed(ServerLevel level, Vec3 at, GentlemanSteedEntity.Look look) {
        GentlemanSteedEntity steed = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        steed.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        steed.setLook(look);
        GentlemanManager.enlist(steed, run.id(), "knight");
        level.m_7967_(steed);
        // The new steed replaces any earlier one as the tracked steed.
        this.steed = steed.m_20148_();
        return steed;
    }

    /** The steed's resting offset from the knight. */
    private static Vec3 beside() { return new Vec3(3, 0, -2); }

    /** Where the steed waits during the duel. */
    private Vec3 station() {
        return GentlemanArena.center(slot).m_82520_(0, 0, -GentlemanRules.STEED_STATION_DISTANCE);
    }

    private void steedWatch(ServerLevel level, GentlemanKnightEntity knight) {
        // Counts quarters of lost health, capped at 3. The small epsilon makes exact boundaries
        // count: at 70% health the value is floor(1.2) = 1, at 50% it is 2, and at 25% or lower it
        // is 3.
        int thirds = Math.min(3, (int) Math.floor(
                (1 - knight.m_21223_() / knight.m_21233_()) / 0.25 + 1e-6));
        // A charge is sent only when a new quarter has been lost and no steed is alive, so there
        // are at most three charges. A drop of two quarters while a steed is out yields its
        // charges one at a time, after each steed is gone.
        if (thirds <= charges || steed(level).isPresent()) return;
        charges++;
        GentlemanManager.say(run.id(), charges == 1 ? "steed_first" : "steed_again", false, 50);
        charge(level, knight);
    }

    /**
     * The steed charges across the arena through the knight, starting on the
     * side where nearby besiegers crowd, or on a random side if there are none.
     */
    private void charge(ServerLevel level, GentlemanKnightEntity knight) {
        // Each besieger between 0.5 and 16 blocks of the knight, measured horizontally, adds a
        // unit vector pointing at it. The sum's direction picks the entry side, and the steed runs
        // from that rim point through the knight's position at arena height to the opposite rim
        // point.
        Vec3 arena = GentlemanArena.center(slot);
        Vec3 siege = Vec3.f_82478_;
        for (Entity e : siege(level)) {
            Vec3 toward = new Vec3(e.m_20185_() - knight.m_20185_(), 0, e.m_20189_() - knight.m_20189_());
            double d = toward.m_82553_();
            if (d > 0.5 && d < 16) siege = siege.m_82549_(toward.m_82490_(1 / d));
        }
        // The sum is compared by squared length; an empty or cancelling sum falls back to a random
        // angle.
        double angle = siege.m_82556_() > 1e-4
                ? Math.atan2(siege.f_82481_, siege.f_82479_)
                : level.f_46441_.m_188500_() * Math.PI * 2;
        Vec3 along = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        Vec3 from = arena.m_82549_(along.m_82490_(GentlemanRules.STEED_ENTRY_RADIUS));
        Vec3 to = arena.m_82546_(along.m_82490_(GentlemanRules.STEED_ENTRY_RADIUS));
        spawnSteed(level, from, GentlemanSteedEntity.Look.WANDERER)
                .charge(from, new Vec3(knight.m_20185_(), arena.f_82480_, knight.m_20189_()), to);
    }

    /** Brings the steed, or a new one, to its resting place beside the knight. */
    private void joinKnight(ServerLevel level) {
        Vec3 arena = GentlemanArena.center(slot);
        Vec3 resting = arena.m_82549_(beside());
        // Without a living steed, a new one is spawned 24 blocks along negative z from the resting
        // point's x offset.
        GentlemanSteedEntity steed = steed(level).orElseGet(() ->
                spawnSteed(level, arena.m_82520_(beside().f_82479_, 0, -24),
                        GentlemanSteedEntity.Look.WANDERER));
        // Speed grows with distance but is at least 0.22: 90 blocks gives 0.4, while 30 blocks
        // gives 0.133 and is raised to 0.22.
        double hurry = Math.max(0.22,
                steed.m_20182_().m_82554_(resting) / 225.0);
        steed.walkTo(resting, 0, hurry);
    }

    private java.util.Optional<GentlemanKnightEntity> knight(ServerLevel level) {
        return knight != null && level.m_8791_(knight) instanceof GentlemanKnightEntity k && k.m_6084_()
                ? java.util.Optional.of(k) : java.util.Optional.empty();
    }

    /**
     * Makes up to 10 tries at the angle and radius the planner gives, at arena center height. A
     * spot is rejected if a non-spectator player is within 10 blocks (squared 100) or if the given
     * type's box there is not collision-free. After 10 failures it returns null.
     */
    private net.minecraft.world.phys.Vec3 spawnPoint(ServerLevel level, net.minecraft.world.entity.EntityType<?> type) {
        Vec3 arena = GentlemanArena.center(slot);
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = waves.nextAngle(), dist = waves.nextRadius();
            Vec3 spot = new Vec3(arena.f_82479_ + Math.cos(angle) * dist, arena.f_82480_,
                    arena.f_82481_ + Math.sin(angle) * dist);
            boolean watched = level.m_6907_().stream()
                    .anyMatch(p -> !p.m_5833_() && p.m_20182_().m_82557_(spot) < 100);
            if (!watched && level.m_45772_(type.m_20585_(spot.f_82479_, spot.f_82480_, spot.f_82481_))) return spot;
        }
        return null;
    }

    private void spawn(ServerLevel level, List<GentlemanWaves.Kind> kinds, long elapsed) {
        if (kinds.isEmpty()) return;
        Vec3 arena = GentlemanArena.center(slot);
        GentlemanWaves.Segment segment = GentlemanWaves.segment(elapsed);

        for (GentlemanWaves.Kind kind : kinds) {
            // Every wave kind is checked against the same fixed entity type's box; a kind with no
            // spot or no mob is dropped for this tick, not retried.
            Vec3 spot = spawnPoint(level, net.minecraft.world.entity.EntityType.f_20497_);
            if (spot == null) continue;
            Mob mob = GentlemanEnemies.create(level, run.id(), knight, kind, segment, waves, spot, arena);
            if (mob == null) continue;
            level.m_7967_(mob);
            enemies.add(mob.m_20148_());
            level.m_8767_(ParticleTypes.f_123755_, spot.f_82479_, spot.f_82480_ + 0.8, spot.f_82481_,
                    8, 0.3, 0.6, 0.3, 0.01);
        }
    }

    /** A banner army arrives in formation at one point on the rim. */
    private void surge(ServerLevel level, long elapsed, int threat) {
        Vec3 arena = GentlemanArena.center(slot);
        GentlemanWaves.Segment segment = GentlemanWaves.segment(elapsed);
        // No surge while tracked enemies reach 1.5 times the cap, using integer math: a cap of 7
        // gives 10.
        if (enemies.size() >= GentlemanWaves.cap(segment, threat) * 3 / 2) return;

        int count = GentlemanWaves.surgeSize(threat);
        // The banner sound and particles are placed 44 blocks out from the center and 2 blocks up,
        // at a planner-chosen angle.
        double angle = waves.nextAngle(), arc = 0.041304347826086954;
        Vec3 banner = new Vec3(arena.f_82479_ + Math.cos(angle) * 44, arena.f_82480_ + 2,
                arena.f_82481_ + Math.sin(angle) * 44);
        level.m_6263_(null, banner.f_82479_, banner.f_82480_, banner.f_82481_,
                net.minecraft.sounds.SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 14.0F, 0.8F);
        level.m_8767_(ParticleTypes.f_123755_, banner.f_82479_, banner.f_82480_, banner.f_82481_,
                40, 4, 1, 4, 0.02);

        for (int i = 0; i < count; i++) {
            // Soldiers stand in rows of three. i / 3 picks the row, centered on the banner angle,
            // and i % 3 shifts the angle by -0.5, 0 or +0.5 arc and the radius to 46, 44.2 or
            // 42.4. With count 7, count / 3 / 2.0 is 1.0, so soldier 0 sits at -2.1 arc and
            // soldier 4 at 0.
            double offset = (i / 3 - count / 3 / 2.0) * arc * 1.6 + (i % 3 - 1) * arc * 0.5;
            double spot = 46 - (i % 3) * 1.8;
            Vec3 where = new Vec3(arena.f_82479_ + Math.cos(angle + offset) * spot, arena.f_82480_,
                    arena.f_82481_ + Math.sin(angle + offset) * spot);
            // The no-player radius is 6 blocks here (squared 36). Rejected spots are skipped, not
            // retried, so a surge can land fewer soldiers than count.
            boolean watched = level.m_6907_().stream()
                    .anyMatch(p -> !p.m_5833_() && p.m_20182_().m_82557_(where) < 36);
            if (watched || !level.m_45772_(net.minecraft.world.entity.EntityType.f_20497_
                    .m_20585_(where.f_82479_, where.f_82480_, where.f_82481_))) continue;

            Mob mob = GentlemanEnemies.create(level, run.id(), knight,
                    GentlemanWaves.Kind.BANNER_ARMY, segment, waves, where, arena);
            if (mob == null) continue;
            // Banner soldiers get a fixed health.
            var health = mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
            // The fixed maximum is set first, and the mob is then healed to that maximum.
            if (health != null) health.m_22100_(GentlemanWaves.SURGE_HEALTH);
            mob.m_21153_(mob.m_21233_());
            // The middle soldier of each row gets a head item.
            if (i % 3 == 1) mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42728_));
            level.m_7967_(mob);
            enemies.add(mob.m_20148_());
            level.m_8767_(ParticleTypes.f_123755_, where.f_82479_, where.f_82480_ + 0.8, where.f_82481_,
                    4, 0.3, 0.6, 0.3, 0.01);
        }
    }

    /** Builds the hall outward up to the given radius; it never shrinks. */
    private void buildHall(ServerLevel level, double target) {
        // The radius is capped at 81 and only grows. Each call builds just the band between the
        // old radius (0 when the hall is still at -1) and the new one.
        if (hall >= 81.0) return;
        double next = Math.min(81.0, target);
        if (next <= hall) return;
        GentlemanHall.band(level, GentlemanArena.center(slot), Math.max(0, hall), next);
        hall = next;
    }

    private void raiseDais(ServerLevel level, GentlemanKnightEntity smith) {
        Vec3 arena = GentlemanArena.center(slot);
        // The knight's anchor is moved to the top height the dais reports.
        int top = GentlemanArenaBuilder.raiseDais(level, arena);
        smith.setAnchor(new Vec3(arena.f_82479_, top, arena.f_82481_));
    }

    // Drowns the ring between the last drowned radius and the shrinking grace radius.
    private void drown(ServerLevel level, long elapsed) {
        // The edge sits 1.5 blocks outside the grace radius and only moves inward once it would
        // shrink by more than 0.25, so small shrinks wait and pile up.
        double target = GentlemanRules.graceRadius(elapsed) + 1.5;
        if (target >= drowned - 0.25) return;
        Vec3 arena = GentlemanArena.center(slot);
        GentlemanArenaBuilder.drown(level, arena, drowned, target);
        drowned = target;
        // Particles along the new edge.
        for (int i = 0; i < 28; i++) {
            // 28 evenly spaced particles on the new edge; the ring turns by 0.01 radians per
            // elapsed tick.
            double a = i * Math.PI * 2 / 28 + elapsed * 0.01;
            level.m_8767_(ParticleTypes.f_123762_, arena.f_82479_ + Math.cos(a) * target,
                    arena.f_82480_ + 0.15, arena.f_82481_ + Math.sin(a) * target, 1, 0.3, 0.05, 0.3, 0.005);
        }
    }

    private void spawnSpecial(ServerLevel level, GentlemanWaves.Special kind, long now) {
        // Each special kind maps to its own entity type, and that type's box is what spawnPoint
        // tests.
        net.minecraft.world.entity.EntityType<? extends GentlemanRigMob> type = switch (kind) {
            case PILGRIM -> ModEntityTypes.GENTLEMAN_PILGRIM.get();
            case PRIEST -> ModEntityTypes.GENTLEMAN_BELL_PRIEST.get();
            case WINDMILL -> ModEntityTypes.GENTLEMAN_WINDMILL.get();
        };
        Vec3 spot = spawnPoint(level, type);
        GentlemanRigMob mob = spot == null ? null : type.m_20615_(level);
        if (mob == null) return;
        Vec3 arena = GentlemanArena.center(slot);
        // The yaw follows the game's view convention, turning the mob to face the arena center.
        float toward = (float) Math.toDegrees(Math.atan2(spot.f_82479_ - arena.f_82479_,
                arena.f_82481_ - spot.f_82481_));
        mob.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, toward, 0);
        mob.m_5616_(toward);
        GentlemanManager.enlist(mob, run.id(), "enemies");
        mob.bindKnight(knight);
        // Bell priests are stationed at their spawn spot and given the current tick.
        if (mob instanceof GentlemanBellPriestEntity bells) bells.station(spot, now);
        level.m_7967_(mob);
        specials.computeIfAbsent(kind, k -> new java.util.HashSet<>()).add(mob.m_20148_());
        level.m_8767_(ParticleTypes.f_123755_, spot.f_82479_, spot.f_82480_ + 1, spot.f_82481_,
                kind == GentlemanWaves.Special.WINDMILL ? 40 : 14, 0.6, 1, 0.6, 0.02);
    }

    private void spawnElite(ServerLevel level, long now) {
        Vec3 spot = spawnPoint(level, ModEntityTypes.GENTLEMAN_ELITE.get());
        // The elite spawns only if a spot was found, faces the arena center like the special mobs,
        // and is set to besiege the knight.
        GentlemanEliteEntity mob = spot == null ? null
                : ModEntityTypes.GENTLEMAN_ELITE.get().m_20615_(level);
        if (mob == null) return;
        Vec3 arena = GentlemanArena.center(slot);
        float toward = (float) Math.toDegrees(Math.atan2(spot.f_82479_ - arena.f_82479_,
                arena.f_82481_ - spot.f_82481_));
        mob.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, toward, 0);
        mob.m_5616_(toward);
        GentlemanManager.enlist(mob, run.id(), "enemies");
        mob.dress(knight, now);
        GentlemanEnemies.besiege(mob, knight);
        level.m_7967_(mob);
        elites.add(mob.m_20148_());
        level.m_8767_(ParticleTypes.f_123755_, spot.f_82479_, spot.f_82480_ + 1, spot.f_82481_, 30, 0.5, 1, 0.5, 0.02);
        level.m_8767_(ParticleTypes.f_123745_, spot.f_82479_, spot.f_82480_ + 0.2, spot.f_82481_,
                24, 0.8, 0.1, 0.8, 0.02);
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                SoundEvents.f_12563_, SoundSource.HOSTILE, 0.45F, 1.35F);
    }

    private static final net.minecraft.core.particles.DustParticleOptions ROSE_PETAL =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.78F, 0.08F, 0.16F), 1.4F);

    private static final net.minecraft.core.particles.DustParticleOptions BELL_DUST =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.85F, 0.25F, 0.2F), 1.0F);

    private static final net.minecraft.core.particles.DustParticleOptions GRACE_DUST =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(1.0F, 0.86F, 0.45F), 0.9F);

    /**
     * Fixed id of the grace slow, so it can be found, compared and replaced on the speed
     * attribute.
     */
    private static final java.util.UUID GRACE_SLOW_ID =
            java.util.UUID.fromString("5b0f2a3e-7c1d-4e8a-9f6b-2d4c8e1a7f30");
    /**
     * This class only reads a modifier with this id; its presence is taken to mean a slow of
     * CONQUEST_SLOW.
     */
    private static final java.util.UUID CONQUEST_SLOW_ID =
            java.util.UUID.fromString("e1f2a3b4-c5d6-4789-abcd-555555555555");
    private static final double CONQUEST_SLOW = 0.25;

    /**
     * Slows the besiegers inside the knight's grace radius and lifts the slow
     * outside it; also ticks the bell haste and shows the matching particles.
     */
    private void grace(ServerLevel level, GentlemanKnightEntity knight, long elapsed, long now) {
        // Runs every 5 defense ticks. Inside means a squared distance to the knight at most the
        // squared grace radius.
        double radius = GentlemanRules.graceRadius(elapsed);
        for (Entity e : siege(level)) {
            if (!(e instanceof Mob mob)) continue;
            AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
            if (speed == null) continue;

            boolean inside = mob.m_20280_(knight) <= radius * radius;
            // Together with any conquest slow, a mob inside ends at 0.6 of its
            // speed; if the conquest slow already reaches that, none is added.
            boolean conquered = speed.m_22111_(CONQUEST_SLOW_ID) != null;
            double mine = conquered ? CONQUEST_SLOW : 0;
            // Without the conquest slow, factor is -0.4, so a total multiply leaves 0.6 of the
            // speed. With it, 0.6 / 0.75 = 0.8 gives factor -0.2, and 0.75 × 0.8 = 0.6.
            double factor = mine >= 0.4 ? 0 : -(1 - 0.6 / (1 - mine));
            AttributeModifier held = speed.m_22111_(GRACE_SLOW_ID);
            if (inside && factor < 0) {
                // The modifier is re-added only when missing or off by more than 1e-6, for example
                // after a conquest slow appears; a stale one is removed first.
                if (held == null || Math.abs(held.m_22218_() - factor) > 1e-6) {
                    if (held != null) speed.m_22120_(GRACE_SLOW_ID);
                    speed.m_22118_(new AttributeModifier(GRACE_SLOW_ID,
                            "gentleman grace", factor, AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            } else if (held != null) speed.m_22120_(GRACE_SLOW_ID);
            // The bell haste ticks for every besieging mob with a speed attribute, inside or not.
            // Since grace runs on ticks divisible by 5, the particles show on every other call.
            if (BellHaste.tick(level, mob, now)) {
                if (now % 10 == 0) level.m_8767_(BELL_DUST, mob.m_20185_(), mob.m_20186_() + 0.3, mob.m_20189_(),
                        2, 0.3, 0.1, 0.3, 0);
            }

            // Grace particles appear only on ticks divisible by 20, for mobs inside the radius.
            if (inside && now % 20 == 0) {
                level.m_8767_(GRACE_DUST, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6, mob.m_20189_(),
                        3, 0.25, 0.4, 0.25, 0);
            }
        }
    }

    /** During the defense, a fallen elite heals the knight a little. */
    void eliteFell(ServerLevel level, Entity elite) {
        // Tracking is dropped in any phase; the heal and its effects happen only during the
        // defense.
        elites.remove(elite.m_20148_());
        if (run.phase() != GentlemanRun.Phase.DEFENSE) return;
        knight(level).ifPresent(knight -> {
            // Heals 5% of the maximum, capped at the maximum: with a maximum of 400 and health 390
            // the result is 400, not 410.
            knight.restoreHealth((float) Math.min(knight.m_21233_(),
                    knight.m_21223_() + knight.m_21233_() * 0.05));
            level.m_8767_(ParticleTypes.f_123750_, knight.m_20185_(), knight.m_20186_() + 2.2, knight.m_20189_(),
                    4, 0.3, 0.2, 0.3, 0);
        });
        // An arc of particles from the fallen elite to the knight.
        knight(level).ifPresent(knight -> {
            Vec3 a = elite.m_20182_().m_82520_(0, 1.2, 0);
            Vec3 b = knight.m_20182_().m_82520_(0, 1.4, 0);
            // Twenty-five points from the elite to the knight, lifted by a sine curve that peaks 2
            // blocks up at the midpoint.
            for (int i = 0; i <= 24; i++) {
                Vec3 point = a.m_165921_(b, i / 24.0);
                level.m_8767_(ParticleTypes.f_123810_, point.f_82479_,
                        point.f_82480_ + Math.sin(i / 24.0 * Math.PI) * 2,
                        point.f_82481_, 1, 0, 0, 0, 0);
            }
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    GentlemanSounds.PRAYER_BELL.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        });
    }

    /**
     * A negative request is clamped to 0; the jump takes effect on the next tick.
     */
    void previewJump(long ticks) { previewElapsed = Math.max(0, ticks); }

    java.util.Optional<GentlemanKnightEntity> previewKnight(ServerLevel level) {
        return knight(level);
    }

    /**
     * Removes any living steed and sends a new charge from the given angle, just as charge() does,
     * but without raising the charge count.
     */
    void previewCharge(ServerLevel level, double angle) {
        knight(level).ifPresent(knight -> {
            steed(level).ifPresent(s -> s.m_146870_());
            Vec3 arena = GentlemanArena.center(slot);
            Vec3 along = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 from = arena.m_82549_(along.m_82490_(GentlemanRules.STEED_ENTRY_RADIUS));
            spawnSteed(level, from, GentlemanSteedEntity.Look.WANDERER).charge(from,
                    new Vec3(knight.m_20185_(), arena.f_82480_, knight.m_20189_()),
                    arena.m_82546_(along.m_82490_(GentlemanRules.STEED_ENTRY_RADIUS)));
        });
    }

    java.util.Optional<GentlemanSteedEntity> previewSteed(ServerLevel level) {
        return steed(level);
    }

    /** Cancels the run's running abilities and interrupts the besiegers. */
    void stopSkills(ServerLevel level) {
        // Both cancellations are keyed by the run id; then the elites and rig mobs among the
        // besiegers are interrupted.
        DungeonMeteorFallAbility.cancelContext(run.id());
        BlazingSunLeapHandler.cancelEncounter(run.id());
        for (Entity e : siege(level)) {
            if (e instanceof GentlemanEliteEntity elite) elite.interrupt();
            if (e instanceof GentlemanRigMob rig) rig.interrupt();
        }
    }

    /** Stops the besiegers and pushes those near the arena center outward. */
    private void repel(ServerLevel level) {
        Vec3 arena = GentlemanArena.center(slot);
        level.m_6263_(null, arena.f_82479_, arena.f_82480_, arena.f_82481_,
                SoundEvents.f_11886_, SoundSource.HOSTILE, 2.0F, 1.6F);
        level.m_6263_(null, arena.f_82479_, arena.f_82480_, arena.f_82481_,
                SoundEvents.f_11700_, SoundSource.HOSTILE, 1.6F, 1.2F);
        level.m_8767_(ParticleTypes.f_123810_, arena.f_82479_, arena.f_82480_ + 1.2, arena.f_82481_,
                60, 3, 0.6, 3, 0.35);
        level.m_8767_(ROSE_PETAL, arena.f_82479_, arena.f_82480_ + 1, arena.f_82481_,
                40, 4, 0.6, 4, 0);
        // Every mob besieger stops moving and loses its target. Only those within REPEL_RADIUS
        // horizontally are also pushed.
        for (Entity e : siege(level)) {
            if (e instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
            }
            Vec3 push = new Vec3(e.m_20185_() - arena.f_82479_, 0, e.m_20189_() - arena.f_82481_);
            double d = push.m_82553_();
            if (d > REPEL_RADIUS) continue;
            // An entity almost at the exact center is pushed along positive x.
            Vec3 away = d < 1e-3 ? new Vec3(1, 0, 0) : push.m_82490_(1 / d);
            // Push strength falls linearly from 2.5 at the center to 0.9 at the rim: at 9 blocks
            // it is 0.9 + 1.6 × 0.5 = 1.7, with a fixed upward 0.55.
            double power = 0.9 + 1.6 * (1 - d / REPEL_RADIUS);
            e.m_20334_(away.f_82479_ * power, 0.55, away.f_82481_ * power);
            e.f_19864_ = true;
        }
    }

    /** Freezes the besieging mobs in place and removes any other besieger. */
    private void freeze(ServerLevel level) {
        for (Entity e : siege(level)) {
            if (e instanceof Mob mob) {
                // Mob besiegers have their AI flag switched off, their path and target cleared and
                // their motion zeroed.
                mob.m_21557_(true);
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
                mob.m_20256_(Vec3.f_82478_);
            } else e.m_146870_();
        }
    }

    private java.util.List<Entity> siege(ServerLevel level) {
        Vec3 arena = GentlemanArena.center(slot);
        // The box reaches 80 blocks each way horizontally from the center and spans heights 0 to
        // 384.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                arena.f_82479_ - 80.0, 0, arena.f_82481_ - 80.0,
                arena.f_82479_ + 80.0, 384, arena.f_82481_ + 80.0);
        java.util.List<Entity> found = new java.util.ArrayList<>();
        for (Entity e : level.m_6249_(null, box,
                c -> !(c instanceof net.minecraft.world.entity.player.Player))) {
            // Only non-player entities enlisted for this run on the "enemies" side are kept, so
            // the knight, the steed and the statues are left out.
            GentlemanManager.faction(e)
                    .filter(f -> f.attemptId().equals(run.id()) && "enemies".equals(f.side()))
                    .ifPresent(f -> found.add(e));
        }
        return found;
    }

    /**
     * Removes the run's enemies within the given horizontal distance of the
     * arena center.
     */
    private void purge(ServerLevel level, double within) {
        for (Entity e : siege(level)) {
            // Entities farther than the limit, measured horizontally from the arena center, are
            // kept; Double.MAX_VALUE removes them all.
            if (GentlemanArena.horizontalDistance(slot, e.m_20182_()) > within) continue;
            Vec3 at = e.m_20182_();
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                    8, 0.25, 0.6, 0.25, 0.04);
            level.m_8767_(ROSE_PETAL, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 6, 0.3, 0.6, 0.3, 0);
            level.m_8767_(ParticleTypes.f_276452_, at.f_82479_, at.f_82480_ + 1.4, at.f_82481_,
                    3, 0.3, 0.5, 0.3, 0);
            e.m_146870_();
            // Removed entities leave the enemy and elite trackers at once; the special sets are
            // pruned only by the periodic defense check.
            enemies.remove(e.m_20148_());
            elites.remove(e.m_20148_());
        }
    }

    private void bloom(ServerLevel level) {
        steed(level).ifPresent(steed -> {
            // The steed is placed beside the knight before it blooms.
            Vec3 station = GentlemanArena.center(slot).m_82549_(beside());
            // The steed is moved to beside the center only when it is more than 0.5 blocks away
            // (squared 0.25).
            if (steed.m_20182_().m_82557_(station) > 0.25) steed.standAt(station, 0);
            steed.bloom();
        });
        knight(level).ifPresent(knight -> {
            // The knight gets the blessed look and the dais is raised under it before the bloom
            // effects play.
            knight.setLook(GentlemanKnightEntity.Look.BLESSED);
            raiseDais(level, knight);
            Vec3 at = knight.m_20182_();
            level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 2.3, at.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 2, at.f_82481_,
                    90, 1.2, 1.2, 1.2, 0.25);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11736_, SoundSource.HOSTILE, 3.0F, 0.7F);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11700_, SoundSource.HOSTILE, 2.0F, 1.0F);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_276532_, SoundSource.HOSTILE, 2.5F, 0.6F);
        });
    }
}
