/*
 * Runs the defensive and positional arts of legion champions of the kinds YUESHEN, HUGUAN and
 * JINJUN inside a NewKingEncounter. These arts are a sidestep that leaves a delayed burst, a
 * facing guard that answers one attack, a shield brace that can travel to cover an ally and then
 * bash, and a straight-line charge. tryMoonGuard, tryIronWall, startCover and the read* methods
 * check a per-actor cooldown key through ChampionArts, arm it, and pass a cast object to
 * NewKingChampionAbilityRuntime.put. Static collections hold pending bursts, announced dangers,
 * raised covers and running charges, and tickEncounter, onAttack and other charges read them.
 * onAttack cancels hits that land inside a cast's guard window, and onServerStopped empties every
 * one of these collections.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static subscriber for the mod id, so onAttack and onServerStopped get events with no instance.
 * The private constructor below keeps the class static-only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ChampionGuardArts {
    private ChampionGuardArts() {}

    /**
     * Cooldown keys for ChampionArts.ready, readyAt and arm. Each key stores, per actor, the game
     * time at which that art becomes ready again.
     */
    private static final String NEXT_STEP = "fantasyweapons:art_moon_step_ready_at";
    private static final String NEXT_MIRROR = "fantasyweapons:art_moon_mirror_ready_at";
    private static final String NEXT_BRACE = "fantasyweapons:art_iron_brace_ready_at";
    private static final String NEXT_CHARGE = "fantasyweapons:art_iron_charge_ready_at";
    private static final String NEXT_DODGE = "fantasyweapons:art_dodge_ready_at";

    /**
     * Cooldowns in the same time units as now, added when an art is armed. For example, a moon
     * step armed at time 1000 sets NEXT_STEP to 1320.
     */
    private static final long STEP_COOLDOWN = 320;
    private static final long MIRROR_COOLDOWN = 280;
    private static final long BRACE_COOLDOWN = 300;
    private static final long CHARGE_COOLDOWN = 240;
    private static final long DODGE_COOLDOWN = 160;

    /**
     * Base damage figures, always passed through stage.scale. The *_MAGIC values go in the second
     * amount slot of stage.strike and the others go in the first.
     */
    private static final float STEP_BURST_MAGIC = 5.0F;
    private static final float MIRROR_SHOVE_MAGIC = 3.0F;
    private static final float MIRROR_BEAM_MAGIC = 4.0F;
    private static final float BASH_PHYSICAL = 6.0F;
    private static final float CHARGE_PASS = 5.0F;
    private static final float CHARGE_SLAM = 4.0F;

    /**
     * Last time each YUESHEN champion, keyed by its UUID, was attacked by a source farther than 6
     * blocks away. tryMoonGuard counts a hit within the last 20 time units as a reason to raise
     * the mirror.
     */
    private static final Map<UUID, Long> SHOT_AT = new HashMap<>();
    /**
     * Delayed moon-step bursts, fired and removed by tickEncounter of the encounter whose id
     * matches their scope.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Area hazards registered through danger(). They are shared by all encounters and dropped 2
     * time units after impact.
     */
    private static final List<Danger> DANGERS = new ArrayList<>();
    /**
     * Brace casts that travelled to a cover spot and then raised their guard. onAttack checks them
     * so they can shield nearby allies.
     */
    private static final Set<BraceCast> COVERS = new HashSet<>();
    /**
     * Charges that are currently dashing. Each dashing charge checks this set so that two rival
     * charges can collide.
     */
    private static final Set<ChargeCast> RUNNING = new HashSet<>();
    /**
     * Outcomes of verdict. CLEAN dodges early, LATE dodges only at the last moment, and CAUGHT
     * never dodges.
     */
    private static final int CLEAN = 0;
    private static final int LATE = 1;
    private static final int CAUGHT = 2;

    /**
     * Rolls a champion's reaction to one danger; tickEncounter caches the result in
     * Danger.verdicts. The clean chance depends on kind (YUESHEN 52%, HUGUAN 60%, JINJUN 42%), and
     * a coin flip splits the remainder. A JINJUN is therefore LATE or CAUGHT 29% of the time each.
     */
    private static int verdict(OldKingdomLegionEntity actor) {
        float rate = switch (actor.getLegionKind()) {
            case YUESHEN -> 0.52F;
            case HUGUAN -> 0.60F;
            case JINJUN -> 0.42F;
        };
        RandomSource random = actor.m_217043_();
        if (random.m_188501_() < rate) {
            return CLEAN;
        }
        return random.m_188499_() ? LATE : CAUGHT;
    }

    // Nearest visible foe within range that is pressing the actor.
    private static LivingEntity presser(ArtStage stage, LivingEntity actor, double range) {
        // Queries the stage one block wider than range, then applies the exact distance and
        // m_142582_ tests. It returns null when no foe qualifies.
        return stage.foes(actor.m_20182_(), range + 1.0).stream()
                .filter(foe -> actor.m_20270_(foe) <= range && actor.m_142582_(foe))
                .min(Comparator.comparingDouble(actor::m_20280_)).orElse(null);
    }

    /**
     * Evaluates only in hardcore encounters, and only when f_19797_ is a multiple of 4. It prefers
     * the mirror and otherwise tries the step, and it returns true once a cast is queued.
     */
    static boolean tryMoonGuard(NewKingEncounter encounter, OldKingdomLegionEntity actor, long now) {
        if (!ChampionArts.hardcore(encounter) || actor.f_19797_ % 4 != 0) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        LivingEntity foe = presser(stage, actor, 3.5);
        // An actor with no recorded shot defaults to Long.MIN_VALUE / 2. This makes the difference
        // huge without overflowing for any realistic now, so shot reads false.
        boolean shot = now - SHOT_AT.getOrDefault(actor.m_20148_(), Long.MIN_VALUE / 2) < 20;
        boolean burst = ChampionArts.readyAt(actor, NEXT_MIRROR, now, 80);
        boolean retreat = ChampionArts.readyAt(actor, NEXT_STEP, now, 100);
        RandomSource random = actor.m_217043_();
        // In sandbox encounters a pressing foe is dropped 70% of the time. A recent ranged hit can
        // still raise the mirror.
        if (foe != null && encounter.isSandbox() && random.m_188501_() >= 0.3F) {
            foe = null;
        }
        // The mirror needs its cooldown ready plus either a recent shot or a presser. With a
        // presser and a ready step, the mirror wins a 50% roll. If that roll fails, the step
        // branch rolls 60%, so the step is chosen 30% of the time overall.
        if (burst && (shot || (foe != null && (!retreat || random.m_188501_() < 0.5F)))) {
            // With no presser (the shot case), the mirror faces m_21188_. If that is null,
            // MirrorCast falls back to the actor's own look direction.
            LivingEntity target = foe != null ? foe : actor.m_21188_();
            ChampionArts.arm(actor, NEXT_MIRROR, now + MIRROR_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new MirrorCast(stage, actor, target));
            return true;
        }
        if (foe != null && retreat && random.m_188501_() < 0.6F) {
            // Retreats 7 blocks from the presser, with the direction and random side chosen by
            // stepAway.
            Vec3 to = stepAway(encounter, actor, foe.m_20182_(), 7.0);
            ChampionArts.arm(actor, NEXT_STEP, now + STEP_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new MoonStepCast(stage, actor, to));
            return true;
        }
        return false;
    }

    // ===== 铁御金俊 · 钢壁 =====
    static boolean tryIronWall(NewKingEncounter encounter, OldKingdomLegionEntity actor, long now) {
        // Works like tryMoonGuard but evaluates every 5th f_19797_. It chooses between a brace
        // against a presser and a charge at a scored mark.
        if (!ChampionArts.hardcore(encounter) || actor.f_19797_ % 5 != 0) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        RandomSource random = actor.m_217043_();
        LivingEntity foe = presser(stage, actor, 3.5);
        // The brace roll is 16% in sandbox encounters and 55% otherwise.
        if (foe != null && ChampionArts.readyAt(actor, NEXT_BRACE, now, 80)
                && random.m_188501_() < (encounter.isSandbox() ? 0.16F : 0.55F)) {
            ChampionArts.arm(actor, NEXT_BRACE, now + BRACE_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new BraceCast(stage, actor, foe, false));
            return true;
        }
        // The charge is considered only after the brace branch declines, so a failed brace roll
        // can still end in a charge.
        if (!ChampionArts.readyAt(actor, NEXT_CHARGE, now, 120)) {
            return false;
        }
        // chargeMark limits marks to 5–13 blocks with a clear line. The charge roll that follows
        // is 60% in sandbox encounters and 40% otherwise.
        LivingEntity mark = chargeMark(stage, actor, encounter.isSandbox());
        if (mark == null || random.m_188501_() >= (encounter.isSandbox() ? 0.6F : 0.4F)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_CHARGE, now + CHARGE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ChargeCast(stage, actor, mark));
        return true;
    }

    /**
     * Readiness checks, one per cooldown key. The read* methods and startCover gate on these
     * before arming.
     */
    static boolean dodgeReady(LivingEntity actor, long now) {
        return ChampionArts.ready(actor, NEXT_DODGE, now);
    }

    static boolean mirrorReady(LivingEntity actor, long now) {
        return ChampionArts.ready(actor, NEXT_MIRROR, now);
    }

    static boolean stepReady(LivingEntity actor, long now) {
        return ChampionArts.ready(actor, NEXT_STEP, now);
    }

    static boolean braceReady(LivingEntity actor, long now) {
        return ChampionArts.ready(actor, NEXT_BRACE, now);
    }

    static boolean chargeReady(LivingEntity actor, long now) {
        return ChampionArts.ready(actor, NEXT_CHARGE, now);
    }

    /**
     * Picks an escape point from a threat at origin. With a fallback vector, the point is
     * perpendicular to the fallback on the actor's side of origin, pulled back 20% of distance
     * against the fallback. For example, with fallback (1,0,0), actor at origin+(0,0,1) and
     * distance 8: side is (0,0,1), which already points toward the actor, so the point is
     * actor+(-1.6,0,8) before clamping.
     */
    private static Vec3 clear(NewKingEncounter encounter, LivingEntity actor, Vec3 origin, Vec3 fallback, double distance) {
        if (fallback != null) {
            Vec3 side = new Vec3(-fallback.f_82481_, 0.0, fallback.f_82479_);
            // Flips side when it points away from the actor relative to origin, so the escape
            // never crosses the threat.
            if (actor.m_20182_().m_82546_(origin).m_82526_(side) < 0.0) {
                side = side.m_82490_(-1.0);
            }
            Vec3 to = NewKingChampionAbilityRuntime.clampToArena(encounter, actor.m_20182_()
                    .m_82549_(side.m_82490_(distance)).m_82549_(fallback.m_82490_(-distance * 0.2)));
            // Only the horizontal part of the clamped point is kept. The actor's own height is
            // restored.
            return new Vec3(to.f_82479_, actor.m_20186_(), to.f_82481_);
        }
        return stepAway(encounter, actor, origin, distance);
    }

    /**
     * Works only for OldKingdomLegionEntity actors. It arms the dodge cooldown, then starts a fox
     * escape toward a point 8 blocks clear of the threat.
     */
    static boolean readFlip(NewKingEncounter encounter, LivingEntity actor, LivingEntity foe, Vec3 origin, Vec3 fallback, long now) {
        if (!(actor instanceof OldKingdomLegionEntity captain) || !dodgeReady(actor, now)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_DODGE, now + DODGE_COOLDOWN);
        ChampionArts.startFoxEscape(encounter, captain, foe, clear(encounter, actor, origin, fallback, 8.0));
        return true;
    }

    /**
     * Queues a mirror facing foe and arms the cooldown first. It returns false without side
     * effects while the cooldown is pending.
     */
    static boolean readMirror(NewKingEncounter encounter, LivingEntity actor, LivingEntity foe, long now) {
        if (!mirrorReady(actor, now)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_MIRROR, now + MIRROR_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new MirrorCast(ArtStage.of(encounter), actor, foe));
        return true;
    }

    /**
     * Queues a moon step to a point 7 blocks clear of the threat.
     */
    static boolean readStep(NewKingEncounter encounter, LivingEntity actor, Vec3 origin, Vec3 fallback, long now) {
        if (!stepReady(actor, now)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_STEP, now + STEP_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new MoonStepCast(ArtStage.of(encounter), actor, clear(encounter, actor, origin, fallback, 7.0)));
        return true;
    }

    static boolean readBrace(NewKingEncounter encounter, LivingEntity actor, LivingEntity foe, long now) {
        if (!braceReady(actor, now)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_BRACE, now + BRACE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new BraceCast(ArtStage.of(encounter), actor, foe, false));
        return true;
    }

    /**
     * Also requires an unobstructed line at one block above the feet. A wall between the actor and
     * foe blocks the charge without consuming its cooldown.
     */
    static boolean readCharge(NewKingEncounter encounter, LivingEntity actor, LivingEntity foe, long now) {
        if (!chargeReady(actor, now) || !clearLine(actor, foe.m_20182_())) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_CHARGE, now + CHARGE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ChargeCast(ArtStage.of(encounter), actor, foe));
        return true;
    }

    /**
     * Moves the actor to stand 1.6 blocks in front of comrade, toward foe, and brace there. For
     * example, with comrade at (0,y,0) and foe at (5,y,0), the spot is (1.6, actor height, 0)
     * after arena clamping. The move is refused if the spot is more than 11 blocks away or the
     * line to it is blocked.
     */
    static boolean startCover(NewKingEncounter encounter, LivingEntity actor, LivingEntity comrade, LivingEntity foe, long now) {
        if (!braceReady(actor, now)) {
            return false;
        }
        Vec3 axis = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(comrade.m_20182_()));
        Vec3 to = NewKingChampionAbilityRuntime.clampToArena(encounter,
                comrade.m_20182_().m_82549_(axis.m_82490_(1.6)));
        Vec3 spot = new Vec3(to.f_82479_, actor.m_20186_(), to.f_82481_);
        if (ChampionArts.horizontalDistance(actor.m_20182_(), spot) > 11.0 || !clearLine(actor, spot)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_BRACE, now + BRACE_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new BraceCast(ArtStage.of(encounter), actor, foe, false, spot));
        return true;
    }

    // ===== 月神斗篷 · 月神新月步：向侧后闪开，原地留下延时爆发 =====
    private static final class MoonStepCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * stage is captured so tick() can stop once it is no longer valid. from stays null until
         * begin() runs, and tick() ends the cast at once if it is still null.
         */
        private final ArtStage stage;
        private final Vec3 to;
        private Vec3 from;

        MoonStepCast(ArtStage stage, LivingEntity actor, Vec3 to) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.to = to;
        }

        /**
         * Records the start point, cues the step from start to destination, and plays two sounds.
         * Nothing is queued if the actor is gone.
         */
        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_STEP, 8, 0, from, to);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.4F, 1.4F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.0F, 1.3F);
        }

        /**
         * Runs a fixed timeline. At tick 3 it sets f_19794_ and m_20242_(true). At tick 4 it moves
         * the actor to the destination. At tick 8 it restores both and queues the burst. The cast
         * returns false once tick reaches 14.
         */
        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick == 3) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
            }
            if (tick == 4) {
                // forward runs from the destination back to the start, so the actor lands facing
                // the spot where the burst will go off.
                Vec3 forward = from.m_82546_(to);
                float yaw = (float) (Mth.m_14136_(forward.f_82481_, forward.f_82479_) * 57.2957763671875D) - 90.0F;
                actor.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0.0F);
                actor.m_5616_(yaw);
                actor.m_5618_(yaw);
                actor.f_19864_ = true;
            }
            if (tick == 8) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.settle(actor, from);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.2F, 1.5F);
                // The burst fires 14 time units later at the vacated spot. It is scoped to this
                // encounter's id, so only that encounter's tickEncounter fires it.
                BURSTS.add(new Burst(stage.id(), actorId, level, from, level.m_46467_() + 14, stage));
            }
            return tick < 14;
        }

        /**
         * This is the window from the tick-3 change to the tick before the restore. onAttack
         * cancels every attack on the actor during it.
         */
        boolean unseen() {
            return tick >= 3 && tick < 8;
        }

        /**
         * Repeats the tick-8 restore, which covers a tick() that exits between ticks 3 and 8
         * without reaching it.
         */
        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
            }
        }
    }

    // ===== 月神斗篷 · 月神分身：面朝目标，挡下一次攻击并反打 =====
    private static final class MirrorCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Guarding {
        /**
         * facingId may be null. turnedAt stays -1 until an attack is turned. beamTo is set only
         * when the turned attacker was far or struck indirectly.
         */
        private final ArtStage stage;
        private final UUID facingId;
        private int turnedAt = -1;
        private UUID beamTo;

        MirrorCast(ArtStage stage, LivingEntity actor, LivingEntity foe) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.facingId = foe == null ? null : foe.m_20148_();
        }

        /**
         * Returns a horizontal unit vector toward the faced entity, or along m_20154_ when there
         * is none. It falls back to +Z when the horizontal part is nearly zero, so a zero vector
         * is never normalized.
         */
        private Vec3 forward(LivingEntity actor) {
            Entity facing = facingId == null ? null : level.m_8791_(facingId);
            Vec3 delta = facing != null ? facing.m_20182_().m_82546_(actor.m_20182_()) : actor.m_20154_();
            Vec3 flat = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
            return flat.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        }

        /**
         * Cues the stance and registers a DuelReads guard for 24 time units, which matches the
         * guarding() window.
         */
        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.MIRROR_STANCE, 24, 0, actor.m_20182_(), forward(actor));
            DuelReads.guard(actor, forward(actor), level.m_46467_() + 24);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.5F, 1.2F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 0.6F, 1.8F);
        }

        /**
         * Until an attack is turned, keeps facing the target and ends at tick 28. After a turn at
         * tick T, a beam fires at T+3 and the cast ends at T+10. For example, a turn at tick 5
         * fires the beam at tick 8 and stops at tick 15.
         */
        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            Entity facing = facingId == null ? null : level.m_8791_(facingId);
            if (turnedAt < 0 && facing instanceof LivingEntity target) {
                NewKingChampionAbilityRuntime.face(actor, target);
            }
            // The beam needs the beam target to still be loaded and alive 3 ticks after the turn,
            // or it is silently skipped.
            if (turnedAt >= 0 && tick == turnedAt + 3 && beamTo != null
                    && level.m_8791_(beamTo) instanceof LivingEntity target && target.m_6084_()) {
                stage.strike(actor, target, 0.0F, stage.scale(MIRROR_BEAM_MAGIC));
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_144242_, SoundSource.HOSTILE, 1.2F, 1.4F);
            }
            return turnedAt < 0 ? tick < 28 : tick < turnedAt + 10;
        }

        /**
         * Guards only until the first turn and through tick 24, so one mirror answers at most one
         * attack.
         */
        @Override
        public boolean guarding() {
            return turnedAt < 0 && tick <= 24;
        }

        /**
         * Called from onAttack after the hit is already cancelled. It records the turn and drops
         * the guard read, then answers with a shove or a delayed beam.
         */
        void turn(LivingEntity actor, LivingEntity attacker, DamageSource source) {
            turnedAt = tick;
            DuelReads.clear(actor, DuelReads.Kind.GUARD);
            DuelReads.log("mirror {} turns {}", DuelReads.name(actor), DuelReads.name(attacker));
            // The visual origin sits 0.8 blocks in front of m_146892_ and 0.25 below it.
            Vec3 from = actor.m_146892_().m_82549_(forward(actor).m_82490_(0.8)).m_82520_(0.0, -0.25, 0.0);
            // A shove needs the attacker within 4.5 blocks and the source's m_7640_ to be the
            // attacker itself. Any other case marks the attacker for the beam instead.
            boolean close = attacker.m_20270_(actor) <= 4.5 && source.m_7640_() == attacker;
            if (close) {
                Vec3 push = NewKingChampionAbilityRuntime.horizontal(attacker.m_20182_().m_82546_(actor.m_20182_()));
                // resist scales the shove by 1 minus 0.6 times the clamped f_22278_ attribute. An
                // attribute of 0.5 gives 0.7, for 0.91 horizontal and 0.266 vertical. An attribute
                // of 1 or more still leaves 40%.
                double resist = 1.0 - Mth.m_14008_(attacker.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                // Keeps 20% of the attacker's current horizontal motion, drops its vertical
                // motion, and adds the shove.
                attacker.m_20256_(attacker.m_20184_().m_82542_(0.2, 0.0, 0.2)
                        .m_82520_(push.f_82479_ * 1.3 * resist, 0.38 * resist, push.f_82481_ * 1.3 * resist));
                attacker.f_19812_ = true;
                attacker.f_19864_ = true;
                stage.strike(actor, attacker, 0.0F, stage.scale(MIRROR_SHOVE_MAGIC));
            } else {
                beamTo = attacker.m_20148_();
            }
            // The second cue number is 0 for the shove and 1 for the beam. The cue ends at the
            // attacker's m_146892_.
            ChampionArts.cue(actor, LegionArtPacket.Cue.MIRROR, 0, close ? 0 : 1,
                    from, attacker.m_146892_());
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.6F, 1.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11699_, SoundSource.HOSTILE, 0.9F, 1.8F);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Drops every DuelReads entry for this actor, then cues END so the stance visual ends
            // even if no turn happened.
            DuelReads.clear(actorId);
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Shield brace. It can optionally travel first to a cover spot beside an ally, and the first
     * blocked attack schedules a forward bash. set is the number of travel ticks: 0 for an
     * in-place brace and 6 for a cover.
     */
    private static final class BraceCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Guarding {
        private final ArtStage stage;
        private final UUID presserId;
        private final Vec3 coverTo;
        private final int set;
        private Vec3 facing;
        private int bashAt = -1;
        private Vec3 bashFrom;
        private final Set<UUID> bashed = new HashSet<>();
        /**
         * Tracks which foes the bash has touched this cast, alongside bashed, which records hits
         * by UUID.
         */
        private final ContactSweep contacts = new ContactSweep(ChampionMoves.BASH, null, 1.1);
        private Vec3 coverFrom;

        /**
         * With dodge true, applies MobEffects.f_19606_ for 50 time units at amplifier 1. Only
         * dodge() uses this, for a JINJUN with no charge target.
         */
        BraceCast(ArtStage stage, LivingEntity actor, LivingEntity foe, boolean dodge) {
            this(stage, actor, foe, dodge, null);
        }

        BraceCast(ArtStage stage, LivingEntity actor, LivingEntity foe, boolean dodge, Vec3 cover) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.presserId = foe == null ? null : foe.m_20148_();
            this.coverTo = cover;
            this.set = cover == null ? 0 : 6;
            if (dodge) {
                actor.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 50, 1, false, false));
            }
        }

        /**
         * An in-place brace raises its guard immediately. A cover records the start point and
         * sends a cover cue and an afterimage to players within 96 blocks, and it raises the guard
         * only when travel ends in tick().
         */
        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            if (coverTo == null) {
                raise(actor);
                return;
            }
            coverFrom = actor.m_20182_();
            ChampionArts.cue(actor, LegionArtPacket.Cue.COVER, 6, 0, coverFrom, coverTo);
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 10), level.m_46472_(),
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0D);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.3F, 0.9F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.8F);
        }

        /**
         * facing is fixed here and never updated, so a presser that circles around can get out of
         * the 80-degree cone. The guard read lasts 30 time units, matching bracing().
         */
        private void raise(LivingEntity actor) {
            facing = facingOf(actor);
            // Calls m_6672_ with the off hand only when the off-hand item is Items.f_42740_.
            if (actor.m_21206_().m_150930_(Items.f_42740_)) {
                actor.m_6672_(InteractionHand.OFF_HAND);
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.BRACE, 30, coverTo == null ? 0 : 1,
                    actor.m_20182_(), facing);
            DuelReads.guard(actor, facing, level.m_46467_() + 30);
            // Only covers join COVERS. An in-place brace protects only its own actor.
            if (coverTo != null) {
                COVERS.add(this);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.3F, 0.7F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11669_, SoundSource.HOSTILE, 0.35F, 0.6F);
        }

        /**
         * Travel runs on ticks 1..set with ease-out k = 1-(1-t)². With set 6, tick 3 has t 0.5 and
         * k 0.75, so most of the distance is covered early. The guard is raised on the last travel
         * tick.
         */
        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            contacts.beginTick(actor);
            tick++;
            lock(actor);
            if (coverTo != null && tick <= set) {
                double t = (double) tick / set;
                double k = 1.0 - (1.0 - t) * (1.0 - t);
                Vec3 p = coverFrom.m_165921_(coverTo, k);
                Vec3 forward = coverTo.m_82546_(coverFrom);
                float yaw = (float) (Mth.m_14136_(forward.f_82481_, forward.f_82479_) * 57.2957763671875D) - 90.0F;
                actor.f_19794_ = true;
                actor.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, yaw, 0.0F);
                actor.m_5618_(yaw);
                actor.m_5616_(yaw);
                actor.f_19864_ = true;
                if (tick == set) {
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, coverFrom);
                    level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 0.1, p.f_82481_, 8, 0.4, 0.05, 0.4, 0.03);
                    raise(actor);
                }
                return true;
            }
            // A null facing means raise never ran, because begin found no actor, so the cast ends.
            if (facing == null) {
                return false;
            }
            float yaw = (float) (Mth.m_14136_(facing.f_82481_, facing.f_82479_) * 57.2957763671875D) - 90.0F;
            actor.m_146922_(yaw);
            actor.m_5618_(yaw);
            actor.m_5616_(yaw);
            // With no block, the brace ends when tick reaches set+34. That is 34 ticks in place or
            // 40 for a cover.
            if (bashAt < 0) {
                return tick < set + 34;
            }
            // The bash starts 4 ticks after the first block. It lunges 1.6 blocks along facing
            // over 3 ticks.
            if (tick == bashAt) {
                actor.m_5810_();
                bashFrom = actor.m_20182_();
                Vec3 to = bashFrom.m_82549_(facing.m_82490_(1.6));
                ChampionArts.cue(actor, LegionArtPacket.Cue.SHIELD_BASH, 3, 0, bashFrom, to);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 1.0F, 1.3F);
            }
            if (bashFrom != null && tick > bashAt && tick <= bashAt + 3) {
                double t = (double) (tick - bashAt) / 3.0;
                Vec3 p = bashFrom.m_82549_(facing.m_82490_(1.6 * t));
                actor.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, yaw, 0.0F);
                actor.f_19864_ = true;
                // Candidates come from a 3.8-block area around the current lunge point. A hit
                // needs a distance within 2.8 and the foe inside the front cone.
                for (LivingEntity foe : contacts.candidates(stage::foes, actor, tick - bashAt, p, 3.8)) {
                    if (bashed.contains(foe.m_20148_()) || !contacts.test(actor, foe, tick - bashAt,
                            foe.m_20270_(actor) <= 2.8 && faces(actor, foe))) {
                        continue;
                    }
                    // The foe is marked before damage is tried, so a foe whose damage fails is not
                    // tried again on later lunge ticks.
                    bashed.add(foe.m_20148_());
                    if (!contacts.damage(foe, tick - bashAt, () -> stage.strike(actor, foe, stage.scale(BASH_PHYSICAL), 0.0F))) {
                        continue;
                    }
                    // Uses the same resist formula as the mirror shove, with 1.4 horizontal and
                    // 0.3 vertical. It then applies a 30-time-unit MobEffects.f_19597_ at
                    // amplifier 2.
                    double resist = 1.0 - Mth.m_14008_(foe.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                    foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2)
                            .m_82520_(facing.f_82479_ * 1.4 * resist, 0.3 * resist, facing.f_82481_ * 1.4 * resist));
                    foe.f_19812_ = true;
                    foe.f_19864_ = true;
                    foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                }
                if (tick == bashAt + 3) {
                    ChampionArts.settle(actor, bashFrom);
                    level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 0.1, p.f_82481_, 10, 0.5, 0.05, 0.5, 0.03);
                }
            }
            // After a block, the cast ends when tick reaches bashAt+11. For example, a block at
            // tick 10 gives a bash at 14, a lunge over ticks 15–17, and an end at 25.
            return tick < bashAt + 11;
        }

        @Override
        public boolean guarding() {
            return bracing();
        }

        /**
         * Faces the presser if it is loaded, otherwise the direction from the actor's m_146908_
         * through Vec3.m_82498_. A near-zero horizontal part falls back to +Z.
         */
        private Vec3 facingOf(LivingEntity actor) {
            Entity presser = presserId == null ? null : level.m_8791_(presserId);
            Vec3 direction = presser != null
                    ? presser.m_20182_().m_82546_(actor.m_20182_())
                    : Vec3.m_82498_(0.0F, actor.m_146908_());
            Vec3 flat = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
            return flat.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        }

        /**
         * Guards from tick set+1 through set+30, so travel frames never guard. Blocking stops as
         * soon as the bash tick arrives.
         */
        boolean bracing() {
            return facing != null && tick > set && tick <= set + 30 && (bashAt < 0 || tick < bashAt);
        }

        /**
         * True when the attacker is within 80 degrees of facing horizontally. An attacker straight
         * above or below counts as in front. The dot product is clamped because rounding can push
         * it just outside [-1,1], where acos gives NaN. For example, an attacker exactly to the
         * side gives 90 degrees, which fails.
         */
        boolean faces(LivingEntity actor, Entity attacker) {
            Vec3 direction = attacker.m_20182_().m_82546_(actor.m_20182_());
            Vec3 flat = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
            if (flat.m_82556_() < 0.0001) {
                return true;
            }
            double angle = Math.toDegrees(Math.acos(Mth.m_14008_(flat.m_82541_().m_82526_(facing), -1.0, 1.0)));
            return angle <= 80.0;
        }

        /**
         * Only the first block schedules the bash. A later block before bashAt still cancels the
         * hit and cues, but it does not delay the bash.
         */
        void block(LivingEntity actor, Entity attacker) {
            DuelReads.log("brace {} takes {}", DuelReads.name(actor),
                    attacker instanceof LivingEntity living ? DuelReads.name(living) : "?");
            Vec3 spot = actor.m_20182_().m_82549_(facing.m_82490_(0.7)).m_82520_(0.0, 1.0, 0.0);
            ChampionArts.cue(actor, LegionArtPacket.Cue.BRACE_BLOCK, 0, 0, spot, spot);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.4F, 0.8F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.45F, 1.2F);
            if (bashAt < 0) {
                bashAt = tick + 4;
            }
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Leaves COVERS first, so onAttack never uses a finished brace. It then clears
            // f_19794_, which may still be set if travel was interrupted.
            COVERS.remove(this);
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.m_5810_();
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Charge timeline: ticks 1–8 are windup and re-aim, tick 9 launches, ticks 10–16 are the dash
     * with a slam at 16, and the cast ends at tick 25. A head-on clash with a rival charge
     * switches to a short recoil instead.
     */
    private static final class ChargeCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup, NewKingChampionAbilityRuntime.SuperArmored {
        private final ArtStage stage;
        private final UUID markId;
        private final Set<UUID> struck = new HashSet<>();
        private final ContactSweep contacts = new ContactSweep(ChampionMoves.CHARGE, null, 1.1);
        private Vec3 from;
        private Vec3 to;
        private int metAt = -1;

        @Override
        public boolean winding() {
            return tick < 9;
        }

        ChargeCast(ArtStage stage, LivingEntity actor, LivingEntity mark) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            this.markId = mark.m_20148_();
        }

        /**
         * Aims at the mark if it is alive, otherwise at a point 8 blocks along m_20154_. The
         * distance is the horizontal gap minus 1.2, clamped to 2..13, so the charge stops short of
         * the mark. A mark 10 blocks away gives 8.8, and one 20 blocks away gives 13. The height
         * is always from's.
         */
        private Vec3 aim(LivingEntity actor) {
            Vec3 marked = level.m_8791_(markId) instanceof LivingEntity mark && mark.m_6084_()
                    ? mark.m_20182_()
                    : actor.m_20182_().m_82549_(actor.m_20154_().m_82490_(8.0));
            Vec3 direction = NewKingChampionAbilityRuntime.horizontal(marked.m_82546_(from));
            double distance = Mth.m_14008_(ChampionArts.horizontalDistance(marked, from) - 1.2, 2.0, 13.0);
            Vec3 spot = stage.clamp(from.m_82549_(direction.m_82490_(distance)));
            return new Vec3(spot.f_82479_, from.f_82480_, spot.f_82481_);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            // from must be set before aim, because aim measures from it.
            from = actor.m_20182_();
            to = aim(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.CHARGE_READY, 9, 0, from, to);
            showLine(actor);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.4F, 0.7F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.6F);
        }

        /**
         * The line expires 3 time units after launch. From begin it lasts 9 plus 3, and the
         * refresh at tick 6 lasts 3 plus 3.
         */
        private void showLine(LivingEntity actor) {
            DuelReads.line(actor, level.m_8791_(markId) instanceof LivingEntity mark ? mark : null,
                    from, to, level.m_46467_() + (9 - tick) + 3L);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            contacts.beginTick(actor);
            tick++;
            lock(actor);
            // After a clash, the actor drifts back toward from for five or six ticks. The step is
            // 0.42·(1−since/6), which gives 0.35 at since 1, down to about 0.07 at since 5. The
            // cast ends at metAt+13.
            if (metAt >= 0) {
                int since = tick - metAt;
                if (since <= 5) {
                    Vec3 back = NewKingChampionAbilityRuntime.horizontal(from.m_82546_(to)).m_82490_(0.42 * (1.0 - since / 6.0));
                    actor.m_6478_(MoverType.SELF, back);
                    actor.f_19864_ = true;
                }
                return tick < metAt + 13;
            }
            if (tick < 9) {
                // The target keeps tracking through tick 6 and is frozen for ticks 7–8, which
                // gives foes a fixed line to read before launch.
                if (tick <= 6) {
                    to = aim(actor);
                }
                if (tick == 6) {
                    showLine(actor);
                }
                Vec3 forward = to.m_82546_(from);
                float yaw = (float) (Mth.m_14136_(forward.f_82481_, forward.f_82479_) * 57.2957763671875D) - 90.0F;
                actor.m_146922_(yaw);
                actor.m_5618_(yaw);
                actor.m_5616_(yaw);
                if (tick % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_123777_, from.f_82479_, from.f_82480_ + 0.1, from.f_82481_, 3, 0.4, 0.02, 0.4, 0.01);
                }
                return true;
            }
            // The charge joins RUNNING only at launch, so windup charges cannot clash.
            if (tick == 9) {
                RUNNING.add(this);
                ChampionArts.cue(actor, LegionArtPacket.Cue.CHARGE, 7, 0, from, to);
                ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 12), level.m_46472_(),
                        actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0D);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 0.8F, 1.5F);
            }
            int phase = tick - 9;
            if (phase > 0 && phase <= 7) {
                // Uses quadratic ease-in-out over 7 phases. Phase 2 gives about 0.163 of the path,
                // and phase 4 gives about 0.633.
                double t = phase / 7.0;
                double eased = t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2;
                double previousEased = Math.max(0.0, (phase - 1) / 7.0);
                Vec3 previous = from.m_165921_(to, previousEased);
                Vec3 p = from.m_165921_(to, eased);
                actor.f_19794_ = true;
                actor.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, actor.m_146908_(), 0.0F);
                actor.f_19864_ = true;
                // Iterates a copy because meet removes both casts from RUNNING. Another dashing
                // rival within 1.9 horizontally and 2 vertically of this step ends both dashes at
                // once.
                for (ChargeCast other : List.copyOf(RUNNING)) {
                    LivingEntity hit = other == this ? null : other.actor();
                    if (hit != null && hit.m_9236_() == actor.m_9236_() && hit.m_6084_()
                            && !(ChampionArts.horizontalDistance(hit.m_20182_(), p) > 1.9)
                            && !(Math.abs(hit.m_20186_() - p.f_82480_) > 2.0)
                            && DuelReads.rivals(actor, hit)) {
                        meet(actor, other, hit);
                        return true;
                    }
                }
                Vec3 direction = NewKingChampionAbilityRuntime.horizontal(to.m_82546_(from));
                Vec3 midPoint = previous.m_165921_(p, 0.5);
                // The sweep is centred between the previous and current points, with a radius of
                // half the segment plus 2.5, so it covers the whole step. The mark is excluded
                // here and only takes the slam.
                for (LivingEntity foe : contacts.candidates(stage::foes, actor, tick,
                        midPoint, previous.m_82554_(p) / 2.0 + 1.5 + 1.0)) {
                    if (struck.contains(foe.m_20148_()) || foe.m_20148_().equals(markId)) {
                        continue;
                    }
                    // along projects the foe onto the charge line from the start point. A foe is
                    // hit when it is within 1.5 blocks of the line, not more than 0.8 past the
                    // current point, and within 2.5 vertically.
                    double along = foe.m_20182_().m_82546_(from).m_82526_(direction);
                    Vec3 onLine = from.m_82549_(direction.m_82490_(along));
                    if (!contacts.test(actor, foe, tick, ChampionArts.horizontalDistance(foe.m_20182_(), onLine) <= 1.5
                            && along <= from.m_82554_(p) + 0.8 && Math.abs(foe.m_20186_() - p.f_82480_) <= 2.5)) {
                        continue;
                    }
                    struck.add(foe.m_20148_());
                    if (!contacts.damage(foe, tick, () -> stage.strike(actor, foe, stage.scale(CHARGE_PASS), 0.0F))) {
                        continue;
                    }
                    // Pushes the foe sideways off the line with a 0.4 forward component and 0.35
                    // lift. A foe exactly on the line is pushed toward the line's left-hand
                    // perpendicular.
                    Vec3 away = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(onLine));
                    if (away.m_82556_() < 0.0001) {
                        away = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
                    }
                    foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2)
                            .m_82520_(away.f_82479_ * 1.0 + direction.f_82479_ * 0.4, 0.35,
                                    away.f_82481_ * 1.0 + direction.f_82481_ * 0.4));
                    foe.f_19812_ = true;
                    foe.f_19864_ = true;
                }
                // At the last dash phase, leaves RUNNING and settles. Within 2.8 blocks, a rival
                // mark has its guard broken for 22, and then the mark is tested for slam damage
                // through contacts.
                if (phase == 7) {
                    RUNNING.remove(this);
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, from);
                    boolean hit = false;
                    if (level.m_8791_(markId) instanceof LivingEntity marked && marked.m_6084_()
                            && marked.m_20270_(actor) <= 2.8 && DuelReads.rivals(actor, marked)) {
                        DuelReads.breakGuard(marked, actor, 22);
                    }
                    if (level.m_8791_(markId) instanceof LivingEntity mark && mark.m_6084_()
                            && contacts.test(actor, mark, tick, mark.m_20270_(actor) <= 2.8)
                            && contacts.damage(mark, tick, () -> stage.strike(actor, mark, stage.scale(CHARGE_SLAM), 0.0F))) {
                        hit = true;
                        mark.m_20256_(mark.m_20184_().m_82542_(0.2, 0.0, 0.2)
                                .m_82520_(direction.f_82479_ * 1.3, 0.42, direction.f_82481_ * 1.3));
                        mark.f_19812_ = true;
                        mark.f_19864_ = true;
                    }
                    // The cue's second number is 1 when the slam damaged the mark and 0 otherwise.
                    ChampionArts.cue(actor, LegionArtPacket.Cue.CHARGE_IMPACT, 0, hit ? 1 : 0, actor.m_20182_(), to);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 1.5F);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.3F, 0.6F);
                }
            }
            return tick < 25;
        }

        /**
         * Ends both dashes at their current tick, so each cast's next tick sees metAt and recoils.
         * It then reports a clash at the midpoint of the two actors, 1.1 blocks up.
         */
        private void meet(LivingEntity actor, ChargeCast other, LivingEntity hit) {
            Vec3 meet = actor.m_20182_().m_82549_(hit.m_20182_()).m_82490_(0.5).m_82520_(0.0, 1.1, 0.0);
            for (ChargeCast c : new ChargeCast[]{this, other}) {
                c.metAt = c.tick;
                RUNNING.remove(c);
                LivingEntity side = c.actor();
                if (side != null) {
                    side.f_19794_ = false;
                    ChampionArts.settle(side, c.from);
                    ChampionArts.cue(side, LegionArtPacket.Cue.CHARGE_IMPACT, 0, 0,
                            side.m_20182_(), c.to);
                }
            }
            DuelReads.clash(actor, hit, meet);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Leaves RUNNING even if the dash was cut short, so a dead charge never triggers a
            // clash.
            RUNNING.remove(this);
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * A delayed burst. scope is the owning encounter's id and fireAt is the game time at which
     * tickEncounter fires it.
     */
    private record Burst(UUID scope, UUID actorId, ServerLevel level, Vec3 at, long fireAt,
                         ArtStage stage) {
    }

    /**
     * An announced hazard. verdicts caches one roll per champion UUID, so a champion's fate stays
     * fixed while the hazard is pending.
     */
    private record Danger(UUID casterEncounter, Vec3 at, double radius, long impactAt,
                          Map<UUID, Integer> verdicts) {
    }

    /**
     * Registers an area hazard owned by encounter. Champions of a rival sandbox side may dodge it
     * inside tickEncounter.
     */
    static void danger(UUID encounter, Vec3 at, double radius, long impactAt) {
        DANGERS.add(new Danger(encounter, at, radius, impactAt, new HashMap<>()));
    }

    /**
     * Fires this encounter's due bursts and leaves other encounters' bursts in place. It then
     * prunes expired dangers and, in sandbox encounters only, lets living champions react.
     * Champions are skipped if they are m_21525_ without super armor, have NewKingAbilityRuntime
     * super armor, or are pinned.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        long now = encounter.level().m_46467_();
        Iterator<Burst> bursts = BURSTS.iterator();
        while (bursts.hasNext()) {
            Burst burst = bursts.next();
            if (!burst.scope.equals(encounter.id()) || now < burst.fireAt) {
                continue;
            }
            bursts.remove();
            breakCrescent(burst);
        }
        // Removal is global because DANGERS is shared. A hazard disappears once now passes
        // impactAt+2.
        DANGERS.removeIf(danger -> now > danger.impactAt + 2);
        if (!encounter.isSandbox() || DANGERS.isEmpty()) {
            return;
        }
        for (LivingEntity raw : new ArrayList<>(encounter.factionLegionEntities())) {
            if (!(raw instanceof OldKingdomLegionEntity actor) || !actor.isChampion() || !actor.m_6084_()
                    || (actor.m_21525_() && !NewKingChampionAbilityRuntime.hasSuperArmor(actor))
                    || NewKingAbilityRuntime.hasSuperArmor(actor) || DuelReads.pinned(actor)) {
                continue;
            }
            for (Danger danger : DANGERS) {
                long lead = danger.impactAt - now;
                // A danger counts only 1–34 time units before impact, only from a rival sandbox
                // side, and only within radius + 0.8 horizontally.
                if (lead < 1 || lead > 34 || !rival(encounter, danger.casterEncounter)
                        || ChampionArts.horizontalDistance(actor.m_20182_(), danger.at) > danger.radius + 0.8) {
                    continue;
                }
                int fate = danger.verdicts.computeIfAbsent(actor.m_20148_(), id -> {
                    int verdict = verdict(actor);
                    // Setting the environment variable FW_EMBER_ARENA_CHECK logs each roll the
                    // first time it is made.
                    if (System.getenv("FW_EMBER_ARENA_CHECK") != null) {
                        LogUtils.getLogger().info("ARENA DODGE {} {}", actor.getLegionKind(),
                                verdict == CLEAN ? "clean" : verdict == LATE ? "late" : "caught");
                    }
                    return verdict;
                });
                // CLEAN dodges at any lead of 8 or more, so in practice on its first eligible
                // check. LATE dodges only at a lead of 2 or 1. For example, with impact at 100,
                // CLEAN reacts at 70 and LATE waits until 98.
                boolean dodged = fate == CLEAN
                        ? lead >= 8
                        : fate == LATE && lead <= 2;
                // The first successful dodge stops that champion's checks for this tick. A refused
                // dodge moves on to the next danger.
                if (dodged && dodge(encounter, actor, danger, now)) {
                    break;
                }
            }
        }
    }

    /**
     * Drops only the bursts and dangers tied to the ended encounter. Casts, covers and charges are
     * left as they are.
     */
    static void forget(UUID encounter) {
        BURSTS.removeIf(burst -> burst.scope.equals(encounter));
        DANGERS.removeIf(danger -> danger.casterEncounter.equals(encounter));
    }

    /**
     * Rival when the source encounter exists, is a sandbox, and has a non-null side different from
     * this encounter's side. A null side here counts as different.
     */
    private static boolean rival(NewKingEncounter encounter, UUID sourceId) {
        NewKingEncounter source = NewKingEncounterManager.encounter(sourceId).orElse(null);
        return source != null && source.isSandbox() && source.sandboxSide() != null
                && !source.sandboxSide().equals(encounter.sandboxSide());
    }

    private static boolean dodge(NewKingEncounter encounter, OldKingdomLegionEntity actor,
                                 Danger danger, long now) {
        // Needs only the dodge cooldown. The arts started below do not arm their own step, charge
        // or brace keys.
        if (!ChampionArts.readyAt(actor, NEXT_DODGE, now, 0L)) {
            return false;
        }
        Vec3 direction = NewKingChampionAbilityRuntime.horizontal(actor.m_20182_().m_82546_(danger.at));
        // The target is radius + 3 from the danger centre, on the actor's side. For example, with
        // radius 4, centre (0,y,0) and the actor at (2,y,0), it aims for (7, actor height, 0).
        Vec3 to = danger.at.m_82549_(direction.m_82490_(danger.radius + 3.0));
        to = NewKingChampionAbilityRuntime.clampToArena(encounter, new Vec3(to.f_82479_, actor.m_20186_(), to.f_82481_));
        boolean hardcore = ChampionArts.hardcore(encounter);
        ArtStage stage = ArtStage.of(encounter);
        switch (actor.getLegionKind()) {
            // A YUESHEN dodges only in hardcore encounters, and it returns false without arming
            // the cooldown otherwise.
            case YUESHEN -> {
                if (!hardcore) {
                    return false;
                }
                NewKingChampionAbilityRuntime.put(new MoonStepCast(stage, actor, to));
            }
            // A HUGUAN dodges in any mode. It flees from the nearest foe within 24, or from itself
            // when there is none.
            case HUGUAN -> {
                LivingEntity foe = stage.nearest(actor, 24.0);
                ChampionArts.startFoxEscape(encounter, actor, foe != null ? foe : actor, to);
            }
            case JINJUN -> {
                if (!hardcore) {
                    return false;
                }
                // A JINJUN charges the nearest foe standing at least 1.5 blocks outside the
                // danger, 4–13 away, with a clear line. Without such a foe it braces in place with
                // the dodge effect, facing its own yaw.
                LivingEntity foe = stage.foes(actor.m_20182_(), 14.0).stream()
                        .filter(candidate -> ChampionArts.horizontalDistance(candidate.m_20182_(), danger.at) > danger.radius + 1.5)
                        .filter(candidate -> actor.m_20270_(candidate) >= 4.0 && actor.m_20270_(candidate) <= 13.0
                                && clearLine(actor, candidate.m_20182_()))
                        .min(Comparator.comparingDouble(actor::m_20280_))
                        .orElse(null);
                if (foe != null) {
                    NewKingChampionAbilityRuntime.put(new ChargeCast(stage, actor, foe));
                } else {
                    NewKingChampionAbilityRuntime.put(new BraceCast(stage, actor, null, true));
                }
            }
        }
        ChampionArts.arm(actor, NEXT_DODGE, now + DODGE_COOLDOWN);
        return true;
    }

    /**
     * Casts a block-collider ray from one block above the actor's position to one block above the
     * target, ignoring fluids. It returns true only if nothing is hit.
     */
    private static boolean clearLine(LivingEntity actor, Vec3 to) {
        Vec3 from = actor.m_20182_().m_82520_(0.0, 1.0, 0.0);
        return actor.m_9236_().m_45547_(new ClipContext(from, to.m_82520_(0.0, 1.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * Moves 0.8·distance away from origin and 0.55·distance to a randomly chosen side. With
     * distance 7 that is 5.6 back and 3.85 aside, about 6.8 in total. If the actor stands on
     * origin, it backs away opposite its horizontal m_20154_.
     */
    private static Vec3 stepAway(NewKingEncounter encounter, LivingEntity actor, Vec3 origin, double distance) {
        Vec3 direction = NewKingChampionAbilityRuntime.horizontal(actor.m_20182_().m_82546_(origin));
        if (direction.m_82556_() < 0.0001) {
            direction = actor.m_20154_().m_82542_(-1.0, 0.0, -1.0).m_82541_();
        }
        Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_)
                .m_82490_(actor.m_217043_().m_188499_() ? 1.0 : -1.0);
        Vec3 to = actor.m_20182_().m_82549_(direction.m_82490_(distance * 0.8)).m_82549_(side.m_82490_(distance * 0.55));
        Vec3 clamped = NewKingChampionAbilityRuntime.clampToArena(encounter, to);
        return new Vec3(clamped.f_82479_, actor.m_20186_(), clamped.f_82481_);
    }

    /**
     * The packet and sounds fire even if the caster is gone. Damage needs the caster to still be
     * loaded and the stage to be valid.
     */
    private static void breakCrescent(Burst burst) {
        ServerLevel level = burst.level;
        ModMessages.sendToAllAround(new LegionArtPacket(-1, LegionArtPacket.Cue.MOON_STEP_BURST, 0, 0,
                burst.at, burst.at, new int[0], List.of()), level.m_46472_(),
                burst.at.f_82479_, burst.at.f_82480_, burst.at.f_82481_, 160.0);
        level.m_5594_(null, BlockPos.m_274446_(burst.at), SoundEvents.f_144050_, SoundSource.HOSTILE, 1.6F, 0.8F);
        level.m_5594_(null, BlockPos.m_274446_(burst.at), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.0F, 1.2F);
        if (!(level.m_8791_(burst.actorId) instanceof LivingEntity actor) || !burst.stage.valid()) {
            return;
        }
        // Queries 4.2 blocks, then keeps foes within 3.2 horizontally and 3 vertically.
        for (LivingEntity foe : burst.stage.foes(burst.at, 4.2)) {
            if (ChampionArts.horizontalDistance(foe.m_20182_(), burst.at) > 3.2
                    || Math.abs(foe.m_20186_() - burst.at.f_82480_) > 3.0) {
                continue;
            }
            // A one-element array lets the lambda passed to EmberArenaStats.label report whether
            // strike landed.
            boolean[] landed = new boolean[1];
            EmberArenaStats.label("moon_step", () ->
                    landed[0] = burst.stage.strike(actor, foe, 0.0F, burst.stage.scale(STEP_BURST_MAGIC)));
            if (landed[0]) {
                Vec3 away = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(burst.at));
                // Unlike the other knockbacks, this adds to the foe's current motion without
                // damping it, 0.6 outward and 0.45 up.
                foe.m_20256_(foe.m_20184_().m_82520_(away.f_82479_ * 0.6, 0.45, away.f_82481_ * 0.6));
                foe.f_19812_ = true;
                foe.f_19864_ = true;
            }
        }
    }

    /**
     * Skips when m_5776_ is true for the target's level. The checks run in order: ranged-shot
     * record, moon-step invisibility, damage-tag exemptions, mirror, own brace, and then covers.
     * The first check that cancels or returns ends the handler.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        DamageSource source = event.getSource();
        Entity raw = source.m_7639_();
        // The shot is recorded even if a later check cancels the hit.
        if (target instanceof OldKingdomLegionEntity yueshen
                && yueshen.isChampion() && yueshen.getLegionKind() == OldKingdomLegionKind.YUESHEN
                && raw != null && raw.m_20270_(target) > 6.0) {
            SHOT_AT.put(target.m_20148_(), target.m_9236_().m_46467_());
        }
        NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(target);
        // The unseen window cancels every source, including the tagged ones exempted below.
        if (cast instanceof MoonStepCast step && step.unseen()) {
            event.setCanceled(true);
            return;
        }
        // Sources carrying either of these two damage tags skip the mirror, brace and cover
        // checks.
        if (source.m_269533_(DamageTypeTags.f_268490_) || source.m_269533_(DamageTypeTags.f_268415_)) {
            return;
        }
        if (!(raw instanceof LivingEntity attacker) || attacker == target) {
            return;
        }
        if (cast instanceof MirrorCast mirror && mirror.guarding()) {
            event.setCanceled(true);
            mirror.turn(target, attacker, source);
            return;
        }
        if (cast instanceof BraceCast brace && brace.bracing() && brace.faces(target, attacker)) {
            event.setCanceled(true);
            brace.block(target, attacker);
            return;
        }
        // A bracing actor hit outside its cone is not shielded by another cover.
        if (cast instanceof BraceCast) {
            return;
        }
        // Iterates a copy of COVERS. A cover protects an ally other than itself within 3.2 blocks,
        // in the same level. The cover must still be bracing, facing the attacker, and strictly
        // closer to the attacker than the ally is.
        for (BraceCast cover : List.copyOf(COVERS)) {
            LivingEntity covered = cover.actor();
            if (covered == null || covered == target || covered.m_9236_() != target.m_9236_()
                    || !cover.bracing()
                    || ChampionArts.horizontalDistance(covered.m_20182_(), target.m_20182_()) > 3.2
                    || attacker.m_20280_(target) <= attacker.m_20280_(covered)
                    || !cover.faces(covered, attacker) || !DuelReads.allies(covered, target)) {
                continue;
            }
            event.setCanceled(true);
            cover.block(covered, attacker);
            DuelReads.log("cover {} keeps {}", DuelReads.name(covered), DuelReads.name(target));
            return;
        }
    }

    /**
     * The static collections here and in the classes cleared below outlive a server stop in the
     * same process, so they are emptied to keep stale entities out of the next session.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SHOT_AT.clear();
        BURSTS.clear();
        DANGERS.clear();
        COVERS.clear();
        RUNNING.clear();
        DuelReads.clearAll();
        JointArts.clearAll();
        ChampionManeuvers.clearAll();
        TeamTactics.clearAll();
        FoxSniper.clearAll();
    }

    /**
     * Scores foes 5–13 blocks away that pass m_142582_ and have a clear line. An enemy champion
     * other than JINJUN is worth 2, and the actor's m_5448_ adds 1. Outside sandbox encounters, a
     * foe needs at least 2 to count. A strict > keeps the first of equal scores, so a targeted
     * HUGUAN champion (3) beats an untargeted one (2).
     */
    private static LivingEntity chargeMark(ArtStage stage, LivingEntity actor, boolean sandbox) {
        LivingEntity best = null;
        double bestScore = 0.0;
        for (LivingEntity foe : stage.foes(actor.m_20182_(), 14.0)) {
            double distance = actor.m_20270_(foe);
            if (distance < 5.0 || distance > 13.0 || !actor.m_142582_(foe) || !clearLine(actor, foe.m_20182_())) {
                continue;
            }
            boolean captain = foe instanceof OldKingdomLegionEntity legion
                    && legion.isChampion() && legion.getLegionKind() != OldKingdomLegionKind.JINJUN;
            double score = (captain ? 2.0 : 1.0) + (actor instanceof Mob mob && mob.m_5448_() == foe ? 1.0 : 0.0);
            if (!sandbox && !captain && score < 2.0) {
                continue;
            }
            if (score > bestScore) {
                bestScore = score;
                best = foe;
            }
        }
        return best;
    }
}
