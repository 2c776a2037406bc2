/*
 * Runs a mounted Meteor Fall attack as a scripted, tick-by-tick sequence: a caster is put on a
 * spawned armoured horse, circles a ground anchor, stomps, leaps in an arc while throwing a spear,
 * regroups, climbs to an apex and dives onto the impact point. The encounter driver starts casts
 * for the king or the champion when cooldown, reservation and selector gates allow, and external
 * callers can start casts through a MeteorFallContext. Every live cast sits in the static CASTS
 * map keyed by caster UUID, so one caster has at most one cast and the map is shared by all
 * encounters. Each cast is ticked through its encounter id until it reports completion or is
 * cancelled, and then cleanup undoes the mount, the weapon swap, the AI freeze, the pins, the
 * reservation and the effects.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MeteorCastMotion;
import com.example.mymod.kingarmor.relic.MeteorSpearContact;
import com.example.mymod.kingarmor.relic.MeteorWarSpear;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.unsetting.MeteorSpearItem;
import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mounted Meteor Fall shared by the king (royal profile) and the Jin Jun champion.
 */
public final class DungeonMeteorFallAbility {
    /**
     * Persistent-data key holding the absolute level time at which the next cast is allowed; a
     * stored 0 (or a missing key) means the timer has not been armed yet.
     */
    private static final String NEXT_METEOR = "fantasyweapons:new_king_meteor_ready_at";
    /**
     * Phase boundaries in Cast.age, which is 1 on a cast's first tick: opening 1-79, stomp at 80,
     * leap arc 81-112 (telegraph at 102, spear release at 108, spear lands at 112), recovery
     * 113-138, final ascent 139-185, dive 186-190, aftermath until the cast ends at 240.
     */
    private static final int STOMP_TICK = 80;
    private static final int SPEAR_TICK = 112;
    private static final int SPEAR_RELEASE_TICK = 108;
    private static final int SPEAR_TELEGRAPH_TICK = 102;
    private static final int FINAL_ASCENT_TICK = 139;
    private static final int DIVE_TICK = 186;
    private static final int IMPACT_TICK = 190;
    private static final int END_TICK = 240;
    /**
     * Radius in blocks around the caster within which the start and stop sound packets are sent.
     */
    private static final double SOUND_RADIUS = 128.0D;
    /**
     * One live cast per caster UUID; entries are added in start and removed by tickExisting,
     * cancelActor or cancelEncounter, each of which then calls cleanup.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private DungeonMeteorFallAbility() {
    }

    /**
     * Existing casts are advanced first, even outside combat, so a running cast keeps moving while
     * the gates below decide whether a new one may begin.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        tickExisting(encounter.id());
        if (!encounter.phase().isCombatActive()) {
            return;
        }
        boolean majorAvailable = encounter.majorAvailable();
        NewKingBossEntity king = encounter.boss();
        // A sandbox encounter may run without a king, in which case only the champion path below
        // can fire.
        if (king == null && !encounter.isSandbox()) {
            return;
        }
        long now = encounter.level().m_46467_();
        // kingsMeteor returning false means the king started a cast or is busy, so the champion is
        // skipped on this tick; the king is only considered when the major slot is free or the
        // encounter is a sandbox.
        if (king != null && (majorAvailable || encounter.isSandbox())
                && !kingsMeteor(encounter, king, now)) {
            return;
        }
        if (!majorAvailable) {
            return;
        }
        tickChampionMeteor(encounter, now);
    }

    /**
     * Decides whether the champion may still be tried this tick: false means stop, either because
     * the king is busy with another major move or because it has just started a meteor; true lets
     * the caller continue.
     */
    private static boolean kingsMeteor(NewKingEncounter encounter, NewKingBossEntity king,
                                       long now) {
        if (!encounter.isPractice() && (NewKingWarStompAbility.isActive(king)
                || CASTS.containsKey(king.m_20148_()) || IronCavalryHandler.isActive(king))) {
            return false;
        }
        // Practice encounters and the lone-king phase never start a royal meteor from here and
        // simply defer to the champion path.
        if (encounter.isPractice() || encounter.phase() == NewKingEncounterPhase.LONE_KING) {
            return true;
        }
        long readyAt = king.getPersistentData().m_128454_(NEXT_METEOR);
        // First sighting arms the timer 30 s (600 ticks) ahead without casting, so the king never
        // opens a fight with the meteor.
        if (readyAt == 0L) {
            king.getPersistentData().m_128356_(NEXT_METEOR, now + 30L * 20L);
            return true;
        }
        // Evaluation runs only on every tenth tick of the king's tick counter, and yields when the
        // mounted-ultimate selector prefers the iron cavalry move instead.
        if (now < readyAt || king.f_19797_ % 10 != 0
                || MountedUltimateSelector.selectsIron(king,
                IronCavalryHandler.isSkillCooldownReady(king), true)) {
            return true;
        }
        // The target must be within 80 blocks of the king's position, with the king's current
        // target passed as a preference.
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, king.m_20182_(), 80.0D,
                king.m_5448_());
        // The override flag is raised only around this start call; the finally block clears it
        // even if start throws.
        NewKingEncounter.kingOverride = encounter.isSandbox();
        try {
            if (target != null && start(new EncounterContext(encounter), king, target, true)) {
                // On success the next cast is 25 s away, or 28 s in a sandbox (500 or 560 ticks).
                king.getPersistentData().m_128356_(NEXT_METEOR,
                        now + (encounter.isSandbox() ? 28L : 25L) * 20L);
                return false;
            }
        } finally {
            NewKingEncounter.kingOverride = false;
        }
        return true;
    }

    /**
     * Champion path: same timer scheme as the king but with a 10 s first delay, a 48-block target
     * search and a 30 s repeat; it never passes the royal flag.
     */
    private static void tickChampionMeteor(NewKingEncounter encounter, long now) {
        OldKingdomLegionEntity champion = encounter.champion(OldKingdomLegionKind.JINJUN);
        // A champion already casting, leaping, charging, or facing a taken major slot is left
        // alone.
        if (champion == null || CASTS.containsKey(champion.m_20148_())
                || BlazingSunLeapHandler.isActive(champion)
                || IronCavalryHandler.isActive(champion) || !encounter.majorAvailable()) {
            return;
        }
        long readyAt = champion.getPersistentData().m_128454_(NEXT_METEOR);
        if (readyAt == 0L) {
            champion.getPersistentData().m_128356_(NEXT_METEOR, now + 10L * 20L);
            return;
        }
        if (now < readyAt || champion.f_19797_ % 10 != 0
                || MountedUltimateSelector.selectsIron(champion,
                IronCavalryHandler.isSkillCooldownReady(champion), true)) {
            return;
        }
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, champion.m_20182_(), 48.0D,
                champion.m_5448_());
        // The timer only advances when start succeeds, so a failed start retries on the next tenth
        // tick.
        if (target != null && start(new EncounterContext(encounter), champion, target, false)) {
            champion.getPersistentData().m_128356_(NEXT_METEOR, now + 30L * 20L);
        }
    }

    public static boolean isActive(LivingEntity actor) {
        return CASTS.containsKey(actor.m_20148_());
    }

    /**
     * Entry point for non-encounter callers: the target must be present and alive, and the caster
     * must not already own a cast; the cast is always non-royal.
     */
    public static boolean startInContext(MeteorFallContext context, LivingEntity caster,
                                         LivingEntity target) {
        return target != null && target.m_6084_() && !CASTS.containsKey(caster.m_20148_())
                && start(context, caster, target, false);
    }

    /**
     * Contexts driven from outside tick their casts by their own id; tickEncounter is not
     * involved.
     */
    public static void tickContext(UUID encounterId) {
        tickExisting(encounterId);
    }

    public static void cancelContext(UUID encounterId) {
        cancelEncounter(encounterId);
    }

    /**
     * A missing key counts as not ready, unlike the encounter paths, which arm the timer when they
     * find 0.
     */
    static boolean isCooldownReady(LivingEntity king) {
        return king.getPersistentData().m_128441_(NEXT_METEOR)
                && king.m_9236_().m_46467_()
                >= king.getPersistentData().m_128454_(NEXT_METEOR);
    }

    /**
     * Royal start that bypasses the cooldown timer; the caller is responsible for any timing.
     */
    static boolean tryStartRoyal(NewKingEncounter encounter, NewKingBossEntity king,
                                 LivingEntity target) {
        return target != null && target.m_6084_()
                && !CASTS.containsKey(king.m_20148_())
                && start(new EncounterContext(encounter), king, target, true);
    }

    /**
     * Removes the caster's cast, if any, and runs its cleanup once.
     */
    static void cancelActor(LivingEntity actor) {
        Cast cast = CASTS.remove(actor.m_20148_());
        if (cast != null) {
            cast.cleanup();
        }
    }

    static void cancelEncounter(UUID encounterId) {
        // Iterates a snapshot because cleanup can trigger calls that touch CASTS; the identity
        // check and remove(key, value) make sure only the very cast seen in the snapshot is
        // removed and cleaned, not a newer one for the same caster.
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) == cast && cast.encounterId.equals(encounterId)
                    && CASTS.remove(actorId, cast)) {
                cast.cleanup();
            }
        }
    }

    private static void tickExisting(UUID encounterId) {
        // Same snapshot-and-recheck pattern as cancelEncounter; a cast replaced or removed during
        // an earlier iteration is skipped.
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actorId) != cast || !cast.encounterId.equals(encounterId)) {
                continue;
            }
            // A cast whose tick returns false is removed and cleaned up in the same pass.
            if (!cast.tick() && CASTS.remove(actorId, cast)) {
                cast.cleanup();
            }
        }
    }

    /**
     * Every rejection before the reservation returns without side effects; after a successful
     * reserve, each later failure releases the reservation so the major slot is not left taken.
     */
    private static boolean start(MeteorFallContext context, LivingEntity actor,
                                 LivingEntity target, boolean royal) {
        if (actor.m_20159_() || IronCavalryHandler.isActive(actor)
                || !MountedUltimateLock.isReady(actor) || !context.reserve(actor, END_TICK)) {
            return false;
        }
        ServerLevel level = context.level();
        // The horse is a temporary mount created for this cast and removed in cleanup; a null
        // result ends the attempt.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            context.release(actor.m_20148_());
            return false;
        }
        // Anchor is chosen before the horse is placed, from the target's position at this moment.
        Vec3 initialAnchor = selectAnchor(context, target, royal);
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        horse.getPersistentData().m_128379_("NoDrops", true);
        // The context tags the mount, for example with the encounter id in EncounterContext.
        context.tagMount(horse);
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), 0.0F);
        // If the horse cannot be added to the level or the caster cannot mount it, the horse is
        // discarded and the reservation released.
        if (!level.m_7967_(horse) || !actor.m_7998_(horse, true)) {
            horse.m_146870_();
            context.release(actor.m_20148_());
            return false;
        }
        if (actor instanceof NewKingBossEntity king) {
            NewKingWeapons.equip(king, RoyalDuelMove.METEOR);
        }
        // The held item is copied before any swap so it can be restored at spear release and again
        // in cleanup.
        ItemStack original = actor.m_21205_().m_41777_();
        if (!(actor instanceof NewKingBossEntity)) {
            actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        }
        // AI is frozen for the whole cast and reapplied every tick; cleanup turns it back on.
        setNoAi(actor, true);
        Cast cast = new Cast(context, actor, horse, initialAnchor, original, royal, target);
        // The cast is registered before start() so isActive already reports true while start emits
        // its effects.
        CASTS.put(actor.m_20148_(), cast);
        cast.start();
        // Only a non-royal champion guard plays an attack voice line on a successful start.
        if (!royal && actor instanceof OldKingdomLegionEntity guard
                && guard.isChampion()) {
            GuardVoiceHandler.playRandomAttackVoice(guard);
        }
        return true;
    }

    /**
     * Computes the ground point the cast circles and lands on: the target's position, led by its
     * horizontal velocity for royal casts, clamped to a horizontal circle around the context
     * centre, at the centre's height.
     */
    private static Vec3 selectAnchor(MeteorFallContext context, LivingEntity target, boolean royal) {
        Vec3 point = target.m_20182_();
        if (royal) {
            // Lead is the horizontal velocity direction times 25 ticks of travel, capped at 18
            // blocks; a target moving 0.3 blocks per tick yields a 7.5-block lead, and one at 1.0
            // per tick is capped at 18.
            Vec3 velocity = target.m_20184_().m_82542_(1.0D, 0.0D, 1.0D);
            if (velocity.m_82556_() > 1.0E-3D) {
                point = point.m_82549_(velocity.m_82541_().m_82490_(
                        Math.min(18.0D, velocity.m_82553_() * 25.0D)));
            }
        }
        Vec3 center = context.anchorCenter();
        Vec3 offset = point.m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
        double limit = context.anchorLimit();
        // Squared lengths are compared to avoid a square root; a point outside the limit is pulled
        // back onto the circle of radius limit along the same bearing.
        if (offset.m_82556_() > limit * limit) {
            point = center.m_82549_(offset.m_82541_().m_82490_(limit));
        }
        // The height always comes from the centre, so the anchor sits on the arena's reference
        // level rather than at the target's feet.
        return new Vec3(point.f_82479_, center.f_82480_, point.f_82481_);
    }

    /**
     * State and choreography of one running cast; age drives every phase and is advanced only in
     * tick().
     */
    private static final class Cast {
        private final MeteorFallContext context;
        private final UUID encounterId;
        private final UUID actorId;
        /**
         * Random per-cast id used to own pins and to pair the start and stop sound packets.
         */
        private final UUID castId = UUID.randomUUID();
        private final ServerLevel level;
        private final Horse horse;
        private final Vec3 anchor;
        /**
         * Where the spear lands and the dive hits; starts equal to anchor and may be moved at
         * spear release when aim leading is on.
         */
        private Vec3 impactAnchor;
        private UUID targetId;
        /**
         * Ground point below the chosen spear target, refreshed at tick 96 and passed to the
         * prediction lock.
         */
        private Vec3 aimAnchor;
        /**
         * True only for a royal cast during the lone-king phase; it enables aim leading alongside
         * the context's own leadsAim flag.
         */
        private final boolean loneRoyal;
        /**
         * Last seen target position and a smoothed per-tick horizontal velocity used to lead the
         * throw.
         */
        private Vec3 observedPosition;
        private Vec3 observedVelocity = Vec3.f_82478_;
        private final ItemStack originalWeapon;
        private final boolean royal;
        private final Set<UUID> listeners = new HashSet<>();
        private final double openingAngle;
        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        private Vec3 firstStart;
        private Vec3 firstEnd;
        private Vec3 finalStart;
        private Vec3 finalApex;
        /**
         * Entity held in place by a direct spear hit; non-players are held by this cast, players
         * by RoyalSpearPin.
         */
        private net.minecraft.world.entity.LivingEntity pinnedTarget;
        private Vec3 pinnedTargetPosition;
        private int age;
        private boolean cleaned;
        /**
         * Decided when the spear lands; when true, cleanup leaves a spear item at the impact
         * point.
         */
        private boolean leavesSpear;

        private Cast(MeteorFallContext context, LivingEntity actor, Horse horse, Vec3 anchor,
                     ItemStack originalWeapon, boolean royal, LivingEntity target) {
            this.context = context;
            this.encounterId = context.id();
            this.actorId = actor.m_20148_();
            this.level = context.level();
            this.horse = horse;
            this.anchor = anchor;
            this.impactAnchor = anchor;
            this.aimAnchor = anchor;
            this.targetId = target.m_20148_();
            this.loneRoyal = royal && context.loneRoyal();
            this.observedPosition = target.m_20182_();
            this.originalWeapon = originalWeapon;
            this.royal = royal;
            // Bearing of the caster around the anchor in radians, so the opening circle begins
            // where the caster already stands.
            this.openingAngle = Math.atan2(actor.m_20189_() - anchor.f_82481_, actor.m_20185_() - anchor.f_82479_);
        }

        /**
         * Re-resolves the caster by UUID each time, so a caster that left the level reads as null.
         */
        private LivingEntity actor() {
            return level.m_8791_(actorId) instanceof LivingEntity living ? living : null;
        }

        private void start() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.HOLD, horse.m_20182_(), 0.0F);
            // Warning stage 2 for royal casts and 3 otherwise; cleanup resets it to 0.
            context.warn(royal ? 2 : 3);
            broadcastSound(actor, true);
            ring(actor.m_20182_(), 1.8D, ParticleTypes.f_123744_, 28);
            if (royal) {
                renderRoyalSeal(0.0D);
            }
        }

        private boolean tick() {
            LivingEntity actor = actor();
            // Any lost caster, dead caster, removed horse, changed level or overrun age ends the
            // cast; the caller then removes it and runs cleanup.
            if (actor == null || !actor.m_6084_() || actor.m_213877_() || horse.m_213877_()
                    || actor.m_9236_() != level || ++age > END_TICK) {
                return false;
            }
            // If the caster has been dismounted and cannot remount, the cast ends.
            if (actor.m_20202_() != horse && !actor.m_7998_(horse, true)) {
                return false;
            }
            // Both riders are held at zero velocity every tick; all movement comes from the
            // explicit repositioning in the phase methods.
            setNoAi(actor, true);
            actor.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);
            // Track the spear target's motion shortly before release so the throw can lead it.
            if ((loneRoyal || context.leadsAim())
                    && age >= SPEAR_TELEGRAPH_TICK - 6 && age < SPEAR_RELEASE_TICK) {
                // Ticks 96-107 form the aim window; at tick 96 the spear target is re-chosen and
                // the tracking state reset.
                if (age == SPEAR_TELEGRAPH_TICK - 6) {
                    // Picks the nearest visible, harmable candidate within 80 blocks; outside
                    // sandbox leading only players qualify, while leadsAim accepts any living
                    // target.
                    LivingEntity candidate = context.validTargets(actor.m_20182_(), 80.0D)
                            .stream()
                            .filter(candidate0 -> (context.leadsAim()
                                    || candidate0 instanceof ServerPlayer)
                                    && canHarm(actor, candidate0)
                                    && actor.m_142582_(candidate0))
                            .min(Comparator.comparingDouble(actor::m_20280_))
                            .orElse(null);
                    // When nothing qualifies, the original target is kept if it is still alive; if
                    // neither exists the old aim state stays unchanged.
                    if (candidate == null && level.m_8791_(targetId)
                            instanceof LivingEntity fallback && fallback.m_6084_()) {
                        candidate = fallback;
                    }
                    if (candidate != null) {
                        targetId = candidate.m_20148_();
                        observedPosition = candidate.m_20182_();
                        observedVelocity = Vec3.f_82478_;
                        aimAnchor = new Vec3(candidate.m_20185_(), anchor.f_82480_, candidate.m_20189_());
                    }
                }
                Entity trackedEntity = level.m_8791_(targetId);
                if (trackedEntity instanceof LivingEntity tracked && tracked.m_6084_()) {
                    Vec3 observedStep = tracked.m_20182_().m_82546_(observedPosition)
                            .m_82542_(1.0D, 0.0D, 1.0D);
                    // A horizontal jump above 1.5 blocks in one tick, and the first window tick,
                    // count as zero motion so a teleport or reset does not skew the estimate.
                    if (observedStep.m_82556_() > 1.5D * 1.5D
                            || age == SPEAR_TELEGRAPH_TICK - 6) {
                        observedStep = Vec3.f_82478_;
                    }
                    // Exponential smoothing: each tick moves the estimate 35% toward the latest
                    // step; a steady 0.2 blocks per tick reaches about 0.18 after five ticks.
                    observedVelocity = observedVelocity.m_165921_(observedStep, 0.35D);
                    observedPosition = tracked.m_20182_();
                    Vec3 aim = tracked.m_20182_().m_82546_(actor.m_20182_());
                    // atan2 in radians times 57.29... gives degrees, minus 90 to match entity yaw;
                    // the caster then turns at most 12 degrees per tick toward the target.
                    float yaw = (float) (Mth.m_14136_(aim.f_82481_, aim.f_82479_) * 57.2957763671875D) - 90.0F;
                    actor.m_146922_(Mth.m_14148_(actor.m_146908_(), yaw, 12.0F));
                    actor.m_5616_(actor.m_146908_());
                    actor.m_5618_(actor.m_146908_());
                }
            }
            // Only the king gets the pre-throw cue and sounds at the telegraph tick, 6 ticks
            // before release.
            if (actor instanceof NewKingBossEntity
                    && age == SPEAR_TELEGRAPH_TICK) {
                MeteorWarSpear.cue(level, horse,
                        MeteorVfxPacket.Phase.PRE_THROW,
                        MeteorWarSpear.releasePoint(actor), 0.0F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12516_,
                        SoundSource.HOSTILE, 5.0F, 0.72F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11874_,
                        SoundSource.HOSTILE, 3.5F, 1.55F);
            }
            // Dispatches by phase; each boundary tick (80, 112, 139, 186, 190) is handled by
            // exactly one branch.
            if (age < STOMP_TICK) {
                tickOpening(actor);
            } else if (age == STOMP_TICK) {
                stomp(actor);
            } else if (age <= SPEAR_TICK) {
                tickFirstArc(actor);
            } else if (age < FINAL_ASCENT_TICK) {
                tickRecovery(actor);
            } else if (age < DIVE_TICK) {
                tickFinalAscent(actor);
            } else if (age <= IMPACT_TICK) {
                tickDive(actor);
            } else {
                tickAftermath(actor);
            }
            // At tick 160 a danger zone is announced around the impact point, expiring 30 ticks
            // later, just after the impact at tick 190; its radius matches the final impact damage
            // radius.
            if (age == FINAL_ASCENT_TICK + 21) {
                ChampionGuardArts.danger(encounterId, impactAnchor,
                        royal ? 12.65D : 5.819D, level.m_46467_() + 30L);
            }
            // Non-player pins are re-enforced from the spear landing until the impact tick.
            if (age >= SPEAR_TICK && age < IMPACT_TICK) {
                maintainPinnedTarget();
            }
            // Reaching tick 240 returns false, which ends the cast through the caller.
            return age < END_TICK;
        }

        /**
         * Circles the anchor on the ground while closing in: the radius eases toward 9 (royal) or
         * 6.2 blocks and the bearing sweeps 0.92π or 1.18π over the 80 ticks.
         */
        private void tickOpening(LivingEntity actor) {
            double progress = age / (double) STOMP_TICK;
            // Distance is measured from the horse each tick and floored at 5, so the lerp toward
            // endDistance converges as the horse catches up.
            double currentDistance = Math.max(
                    5.0, DungeonMeteorFallAbility.horizontalDistance(horse.m_20182_(), anchor));
            double endDistance = royal ? 9.0D : 6.2D;
            double distance = Mth.m_14139_(progress, currentDistance, endDistance);
            double angle = openingAngle + progress * Math.PI * (royal ? 0.92D : 1.18D);
            Vec3 goal = new Vec3(anchor.f_82479_ + Math.cos(angle) * distance, anchor.f_82480_,
                    anchor.f_82481_ + Math.sin(angle) * distance);
            // Speed is capped at 0.12 blocks per tick before tick 50 and at 0.19 or 0.22 after,
            // when the horse also switches state for the run-up.
            moveGround(goal, age < 50 ? 0.12D : (royal ? 0.19D : 0.22D));
            if (age >= 50) {
                horse.m_30665_(true);
            }
            if (age % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.2D,
                        horse.m_20189_(), royal ? 11 : 6, 0.5D, 0.15D, 0.5D, 0.025D);
                if (royal) {
                    renderRoyalSeal(progress);
                }
            }
        }

        /**
         * The stomp hits around the horse, clears player-placed blocks, and fixes the start and
         * end of the leap arc.
         */
        private void stomp(LivingEntity actor) {
            MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.STOMP, horse.m_20182_(),
                    royal ? 10.0F : 7.5F);
            horse.m_30665_(false);
            damage(actor, horse.m_20182_(), royal ? 10.0D : 7.15D, royal ? 4.4F : 2.2F,
                    royal ? 4.4F : 2.2F,
                    royal ? 1.45D : 1.0D);
            context.destroyPlayerPlacedBlocks(horse.m_20182_(),
                    royal ? 7.5D : 4.5D, royal ? 6.0D : 4.0D);
            ring(horse.m_20182_(), royal ? 9.5D : 6.2D, ParticleTypes.f_123744_,
                    royal ? 72 : 46);
            level.m_8767_(ParticleTypes.f_123812_, horse.m_20185_(),
                    horse.m_20186_() + 0.3D, horse.m_20189_(), royal ? 2 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, royal ? 1.8F : 1.25F,
                    royal ? 0.52F : 0.72F);
            firstStart = horse.m_20182_();
            // The arc ends at the anchor offset perpendicular to the horse-to-anchor direction, 5
            // blocks (royal) or 3.8 blocks away, so the leap crosses beside the anchor.
            Vec3 direction = horizontal(anchor.m_82546_(firstStart))
                    .m_82524_((float) (Math.PI / 2.0D));
            firstEnd = anchor.m_82549_(direction.m_82490_(royal ? 5.0D : 3.8D));
        }

        private void tickFirstArc(LivingEntity actor) {
            // Progress runs 1/32 at tick 81 to 1.0 at tick 112; the vertical sine reaches its peak
            // of 8 or 6.4 blocks at tick 96.
            double progress = (age - STOMP_TICK) / 32.0D;
            Vec3 position = firstStart.m_165921_(firstEnd, MeteorCastMotion.traverse(progress))
                    .m_82520_(0.0D, Math.sin(progress * Math.PI) * (royal ? 8.0D : 6.4D), 0.0D);
            moveAerial(position);
            aerialTrail(progress);
            // At release the spear is thrown and the original weapon copy is put back in the main
            // hand.
            if (age == SPEAR_RELEASE_TICK) {
                throwSpear(actor);
                if (actor instanceof NewKingBossEntity) {
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12520_,
                            SoundSource.HOSTILE, 4.0F, 0.72F);
                }
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
            }
            // Contact checks run each tick after release with the elapsed ticks since release,
            // excluding the horse and anything the context does not let the caster harm.
            if (spearContact != null) {
                spearContact.tick(level, actor, age - SPEAR_RELEASE_TICK,
                        target -> target != horse && canHarm(actor, target));
            }
            // At tick 112 the spear embeds at impactAnchor, area damage is dealt there, and
            // whatever the spear touched is pinned.
            if (age == SPEAR_TICK) {
                if (spear != null) {
                    spear.embed(impactAnchor);
                }
                // Only a Jin Jun guard on siege side 1 leaves its spear behind after the cast.
                leavesSpear = actor instanceof OldKingdomLegionEntity guard
                        && guard.siegeSide() == 1
                        && guard.getLegionKind() == OldKingdomLegionKind.JINJUN;
                LivingEntity contactTarget = spearContact == null ? null : spearContact.target();
                damage(actor, impactAnchor, royal ? 7.7D : 5.81D, royal ? 12.0F : 7.5F,
                        royal ? 6.0F : 3.0F,
                        royal ? 1.08D : 0.78D);
                pinDirectSpearTarget(actor, contactTarget);
                context.destroyPlayerPlacedBlocks(impactAnchor, royal ? 8.0D : 5.5D,
                        royal ? 32.0D : 18.0D);
                level.m_8767_(ParticleTypes.f_123812_, impactAnchor.f_82479_,
                        impactAnchor.f_82480_ + 0.3D, impactAnchor.f_82481_, royal ? 2 : 1, 0.0D, 0.0D, 0.0D,
                        0.0D);
                level.m_5594_(null, BlockPos.m_274446_(impactAnchor), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, royal ? 1.7F : 1.25F,
                        royal ? 0.62F : 0.82F);
            }
        }

        /**
         * Trots around the impact point at a fixed radius, shoving aside anyone in the way, before
         * the final climb.
         */
        private void tickRecovery(LivingEntity actor) {
            horse.m_20242_(false);
            double progress = (age - SPEAR_TICK) / (double) (FINAL_ASCENT_TICK - SPEAR_TICK);
            // The bearing starts half a turn plus a bit from the opening bearing and advances 0.85
            // radians over 26 ticks.
            double currentAngle = openingAngle + Math.PI * 1.18D;
            double angle = currentAngle + progress * 0.85D;
            double distance = royal ? 8.5D : 6.5D;
            Vec3 goal = new Vec3(impactAnchor.f_82479_ + Math.cos(angle) * distance, impactAnchor.f_82480_,
                    impactAnchor.f_82481_ + Math.sin(angle) * distance);
            moveGround(goal, royal ? 0.28D : 0.24D);
            pushAside(actor);
            // At tick 132 the embedded spear pulls targets toward the impact point ahead of the
            // ascent.
            if (age == FINAL_ASCENT_TICK - 7) {
                pull(actor);
            }
        }

        /**
         * On tick 139 the apex is fixed: rotated ±0.38π (random side) from the direction back
         * toward the horse, 15 or 11.5 blocks out and 16 or 13 blocks up from the impact point.
         */
        private void tickFinalAscent(LivingEntity actor) {
            if (age == FINAL_ASCENT_TICK) {
                MeteorWarSpear.cue(level, horse,
                        MeteorVfxPacket.Phase.ASCENT, horse.m_20182_(), 3.0F);
                finalStart = horse.m_20182_();
                Vec3 toward = horizontal(finalStart.m_82546_(impactAnchor));
                if (toward.m_82556_() < 0.01D) {
                    toward = new Vec3(1.0D, 0.0D, 0.0D);
                }
                Vec3 apexDirection = toward.m_82524_((float) ((actor.m_217043_().m_188499_()
                        ? Math.PI * 0.38D : -Math.PI * 0.38D)));
                finalApex = impactAnchor.m_82549_(apexDirection.m_82490_(royal ? 15.0D : 11.5D))
                        .m_82520_(0.0D, royal ? 16.0D : 13.0D, 0.0D);
            }
            double progress = (age - FINAL_ASCENT_TICK)
                    / (double) (DIVE_TICK - FINAL_ASCENT_TICK);
            // Progress over 47 ticks is shaped by the ascent curve before interpolating from the
            // start to the apex.
            double ascent = MeteorCastMotion.ascent(progress);
            moveAerial(finalStart.m_165921_(finalApex, ascent));
            aerialTrail(progress);
        }

        private void tickDive(LivingEntity actor) {
            if (age == DIVE_TICK) {
                MeteorWarSpear.cue(level, horse,
                        MeteorVfxPacket.Phase.DIVE, impactAnchor,
                        royal ? 10.0F : 7.0F);
            }
            // Squared progress accelerates the drop over 4 ticks: 0, 1/16, 1/4, 9/16, then 1.0 at
            // tick 190, which lands exactly on the impact point.
            double progress = (age - DIVE_TICK)
                    / (double) (IMPACT_TICK - DIVE_TICK);
            Vec3 position = finalApex.m_165921_(impactAnchor, progress * progress);
            moveAerial(position);
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.4D,
                    horse.m_20189_(), royal ? 38 : 22, 0.8D, 0.5D, 0.8D, 0.07D);
            if (age == IMPACT_TICK) {
                finalImpact(actor);
            }
        }

        /**
         * After impact gravity is restored, the horse is snapped to the impact point once, and at
         * tick 230 the caster dismounts.
         */
        private void tickAftermath(LivingEntity actor) {
            horse.m_20242_(false);
            if (age == IMPACT_TICK + 1) {
                moveAerial(impactAnchor);
            }
            if (age == END_TICK - 10 && actor.m_20202_() == horse) {
                actor.m_8127_();
            }
        }

        /**
         * Builds the spear flight from the caster's release point to impactAnchor; with aim
         * leading, impactAnchor first moves to a predicted point clamped to the arena circle.
         */
        private void throwSpear(LivingEntity actor) {
            Vec3 releasePoint = MeteorWarSpear.releasePoint(actor);
            Entity trackedEntity = level.m_8791_(targetId);
            if ((loneRoyal || context.leadsAim())
                    && trackedEntity instanceof LivingEntity target
                    && target.m_6084_() && canHarm(actor, target)) {
                // Prediction uses the smoothed velocity gathered during the aim window; the result
                // is clamped using a real length here rather than the squared comparison in
                // selectAnchor.
                Vec3 lockedAim = RoyalSpearPrediction.lock(
                        releasePoint, aimAnchor, target.m_20182_(), observedVelocity);
                Vec3 center = context.anchorCenter();
                Vec3 offset = lockedAim.m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                double limit = context.anchorLimit();
                if (offset.m_82553_() > limit) {
                    lockedAim = center.m_82549_(offset.m_82541_().m_82490_(limit));
                }
                // The predicted point keeps the anchor's height so the dive lands on the same
                // level as the opening circle.
                impactAnchor = new Vec3(lockedAim.f_82479_, anchor.f_82480_, lockedAim.f_82481_);
                // Diagnostic logging of the lead distance and target speed runs only when this
                // environment variable is set.
                if (System.getenv("FW_EMBER_ARENA_CHECK") != null) {
                    LogUtils.getLogger().info(
                            "ARENA SPEAR lead {} blocks (target moving {} per tick)",
                            String.format("%.1f", impactAnchor.m_82546_(target.m_20182_())
                                    .m_82542_(1.0D, 0.0D, 1.0D).m_82553_()),
                            String.format("%.2f", observedVelocity.m_82553_()));
                }
            }
            // Flight time is 4 ticks (112 minus 108), shared by the contact sweep and the visual
            // spear.
            spearContact = new MeteorSpearContact(
                    releasePoint, impactAnchor,
                    SPEAR_TICK - SPEAR_RELEASE_TICK, loneRoyal);
            spear = new MeteorWarSpear(level, horse,
                    releasePoint, impactAnchor, SPEAR_TICK - SPEAR_RELEASE_TICK);
        }

        /**
         * Pulls every harmable target within 17.6 or 13.2 blocks horizontally and 7 vertically
         * toward the impact point, with light damage and a 60-tick slowness.
         */
        private void pull(LivingEntity actor) {
            double radius = royal ? 17.6D : 13.2D;
            if (spear != null) {
                spear.pull(impactAnchor, (float) radius);
            }
            AABB box = new AABB(impactAnchor, impactAnchor).m_82377_(radius, 7.0D, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                    candidate -> canHarm(actor, candidate))) {
                // The counter is zeroed so this hit lands even if the target was hurt moments
                // earlier.
                target.f_19802_ = 0;
                target.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, royal ? 3.0F : 2.0F));
                Vec3 toward = impactAnchor.m_82546_(target.m_20182_())
                        .m_82542_(1.0D, 0.0D, 1.0D);
                if (toward.m_82556_() > 0.04D) {
                    // Pull speed grows with distance and is capped: at 10 blocks (0.9 + 0.8) × 1.1
                    // = 1.87; at 15 blocks it would be 2.31, so 2.09 is used; targets within 0.2
                    // blocks are not moved.
                    Vec3 motion = toward.m_82541_().m_82490_(Math.min(
                            2.09D, (0.9D + Math.sqrt(toward.m_82556_()) * 0.08D) * 1.1D));
                    target.m_5997_(motion.f_82479_, 0.22D, motion.f_82481_);
                    target.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, 60, 1, false, false, true));
                }
            }
        }

        /**
         * The dive's landing: the spear is removed and the largest area hit is dealt before the
         * ground effects.
         */
        private void finalImpact(LivingEntity actor) {
            MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.IMPACT, impactAnchor,
                    royal ? 12.65F : 5.819F);
            if (spear != null && !spear.isRemoved()) {
                spear.discard();
            }
            damage(actor, impactAnchor, royal ? 12.65D : 6.4D, royal ? 14.7F : 8.4F,
                    royal ? 8.4F : 4.2F, royal ? 2.64D : 1.265D);
            // Non-player pins end here; a pinned player stays pinned until cleanup releases it.
            if (!(pinnedTarget instanceof ServerPlayer)) {
                releasePinnedSpearTarget();
            }
            context.destroyPlayerPlacedBlocks(impactAnchor, royal ? 11.0D : 7.0D,
                    royal ? 64.0D : 28.0D);
            ring(impactAnchor, royal ? 11.5D : 6.9D, ParticleTypes.f_123744_, royal ? 88 : 48);
            level.m_8767_(ParticleTypes.f_123812_, impactAnchor.f_82479_,
                    impactAnchor.f_82480_ + 0.4D, impactAnchor.f_82481_, royal ? 3 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123756_, impactAnchor.f_82479_,
                    impactAnchor.f_82480_ + 0.2D, impactAnchor.f_82481_, royal ? 70 : 38,
                    royal ? 4.0D : 2.6D, 0.45D, royal ? 4.0D : 2.6D, 0.06D);
            level.m_5594_(null, BlockPos.m_274446_(impactAnchor), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, royal ? 2.2F : 1.45F,
                    royal ? 0.42F : 0.58F);
        }

        /**
         * Area hit in a box of the given horizontal radius and 0.7 times that vertically, split
         * into a physical and a magic hit plus horizontal knockback.
         */
        private void damage(LivingEntity actor, Vec3 center, double radius,
                            float physical, float calamity,
                            double knockback) {
            AABB box = new AABB(center, center).m_82377_(radius, radius * 0.7D, radius);
            // RoyalDamage may move part of the calamity share into physical; the total stays
            // physical plus calamity, and either part is skipped when it drops to zero or below.
            float physicalBonus = RoyalDamage.madePhysical(actor, calamity);
            float physicalDamage = physical + physicalBonus;
            float magicDamage = calamity - physicalBonus;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                    candidate -> canHarm(actor, candidate))) {
                // Zeroed before each hurt call so the physical and magic hits in the same tick
                // both apply.
                target.f_19802_ = 0;
                if (physicalDamage > 0.0F) {
                    target.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, physicalDamage));
                }
                target.f_19802_ = 0;
                if (magicDamage > 0.0F) {
                    target.m_6469_(context.magicSource(actor), RoyalDamage.fixed(actor, magicDamage));
                }
                Vec3 direction = target.m_20182_().m_82546_(center)
                        .m_82542_(1.0D, 0.0D, 1.0D);
                // Knockback points away from the centre; a target within 0.1 blocks horizontally
                // gets none, and the upward lift is 0.65 for royal casts and 0.28 otherwise.
                if (direction.m_82556_() > 0.01D && knockback > 0.0D) {
                    Vec3 push = direction.m_82541_().m_82490_(knockback);
                    target.m_5997_(push.f_82479_, royal ? 0.65D : 0.28D, push.f_82481_);
                    target.f_19864_ = true;
                }
            }
        }

        /**
         * Pins the entity hit directly by the spear, if it is alive, in this level, harmable and
         * allowed by the sanctuary rules; entities with super armor are not pinned.
         */
        private void pinDirectSpearTarget(LivingEntity actor, LivingEntity hit) {
            if (hit == null || !hit.m_6084_()
                    || hit.m_213877_()
                    || hit.m_9236_() != level
                    || !canHarm(actor, hit)
                    || !DoriaSanctuaryRules.checkEntities(
                            DoriaSanctuaryRules.responsibleEntity(actor), actor, hit).allowed()) {
                return;
            }
            if (ArenaKnightBrain.superArmor(hit)) {
                return;
            }
            pinnedTarget = hit;
            pinnedTargetPosition = hit.m_20182_();
            // Player pins last until the cast's end tick and other pins until impact, each at
            // least one tick from now.
            if (hit instanceof ServerPlayer player) {
                RoyalSpearPin.apply(player, castId,
                        level.m_46467_() + Math.max(1, END_TICK - age));
            } else {
                DuelReads.pin(hit, castId,
                        level.m_46467_() + Math.max(1, IMPACT_TICK - age));
            }
            maintainPinnedTarget();
        }

        /**
         * Holds a pinned non-player at its pin position with no velocity or fall distance; a pin
         * taken over or cleared elsewhere is dropped.
         */
        private void maintainPinnedTarget() {
            if (pinnedTarget == null || !pinnedTarget.m_6084_()
                    || pinnedTarget.m_213877_()
                    || pinnedTarget.m_9236_() != level) {
                return;
            }
            // Players are left to RoyalSpearPin and are not moved from here.
            if (pinnedTarget instanceof Player) {
                return;
            }
            if (!DuelReads.pinnedBy(pinnedTarget, castId)) {
                pinnedTarget = null;
                pinnedTargetPosition = null;
                return;
            }
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_, pinnedTargetPosition.f_82480_,
                    pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0.0F;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }

        /**
         * Releases whichever pin is held and forgets it; with no pinned target only the fields are
         * cleared.
         */
        private void releasePinnedSpearTarget() {
            if (pinnedTarget instanceof ServerPlayer player) {
                RoyalSpearPin.release(player, castId);
            } else if (pinnedTarget != null) {
                DuelReads.unpin(pinnedTarget, castId);
            }
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        /**
         * Nudges harmable entities overlapping the horse's slightly enlarged box 0.45 blocks per
         * tick sideways so the trotting horse does not stall on them.
         */
        private void pushAside(LivingEntity actor) {
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    horse.m_20191_().m_82377_(1.2D, 0.5D, 1.2D),
                    candidate -> canHarm(actor, candidate))) {
                Vec3 away = target.m_20182_().m_82546_(horse.m_20182_())
                        .m_82542_(1.0D, 0.0D, 1.0D);
                if (away.m_82556_() > 0.01D) {
                    Vec3 push = away.m_82541_().m_82490_(0.45D);
                    target.m_5997_(push.f_82479_, 0.08D, push.f_82481_);
                }
            }
        }

        private boolean canHarm(LivingEntity actor, LivingEntity target) {
            return context.canHarm(actor, target);
        }

        /**
         * Moves toward goal at most maximumSpeed blocks this tick, flattened to the anchor's
         * height, then turns gravity back on.
         */
        private void moveGround(Vec3 goal, double maximumSpeed) {
            Vec3 movement = new Vec3(goal.f_82479_, anchor.f_82480_, goal.f_82481_).m_82546_(horse.m_20182_());
            if (movement.m_82553_() > maximumSpeed) {
                movement = movement.m_82541_().m_82490_(maximumSpeed);
            }
            moveAerial(horse.m_20182_().m_82549_(movement));
            horse.m_20242_(false);
        }

        /**
         * Moves the horse to target only if every sample along the path is free of collisions; a
         * blocked path leaves the horse in place and returns false.
         */
        private boolean moveAerial(Vec3 target) {
            Vec3 start = horse.m_20182_();
            // One sample per 0.35 blocks, at least one: a 1-block move checks 3 points, a 5-block
            // jump checks 15.
            int checks = Math.max(1, Mth.m_14165_(start.m_82554_(target) / 0.35D));
            for (int index = 1; index <= checks; index++) {
                Vec3 point = start.m_165921_(target, index / (double) checks);
                AABB collisionBox = horse.m_20191_()
                        .m_82386_(point.f_82479_ - horse.m_20185_(), point.f_82480_ - horse.m_20186_(),
                                point.f_82481_ - horse.m_20189_());
                if (!level.m_45756_(horse, collisionBox)) {
                    return false;
                }
            }
            // Gravity is turned off and velocity cleared after each move so the scripted position
            // is not disturbed before the next tick.
            orientHorse(target.m_82546_(start));
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Turns the horse toward its horizontal motion, at most 18 degrees per tick for the body
         * and 24 for the head; near-vertical moves leave the facing unchanged.
         */
        private void orientHorse(Vec3 motion) {
            Vec3 horizontal = motion.m_82542_(1.0D, 0.0D, 1.0D);
            if (horizontal.m_82556_() < 1.0E-4D) {
                return;
            }
            float yaw = (float) (Mth.m_14136_(horizontal.f_82481_, horizontal.f_82479_) * 57.2957763671875D) - 90.0F;
            yaw = Mth.m_14148_(horse.m_146908_(), yaw, 18.0F);
            horse.m_146922_(yaw);
            horse.m_5618_(yaw);
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), yaw, 24.0F));
        }

        /**
         * Thins the trail near the apex of an arc (progress 0.38-0.62) and is denser for royal
         * casts.
         */
        private void aerialTrail(double progress) {
            boolean apex = Math.abs(progress - 0.5D) < 0.12D;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.35D,
                    horse.m_20189_(), royal ? (apex ? 10 : 18) : (apex ? 6 : 11), 0.65D, 0.4D, 0.65D,
                    0.035D);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2D,
                    horse.m_20189_(), royal ? 8 : 4, 0.5D, 0.25D, 0.5D, 0.02D);
        }

        /**
         * Royal seal around the anchor: a ring expanding from 5 to 12 blocks as the opening
         * progresses, with eight pillars of five particles 0.45 blocks apart.
         */
        private void renderRoyalSeal(double progress) {
            double radius = 5.0D + progress * 7.0D;
            ring(anchor, radius, ParticleTypes.f_123744_, 48);
            for (int index = 0; index < 8; index++) {
                double angle = Math.PI * 2.0D * index / 8.0D;
                Vec3 position = anchor.m_82520_(Math.cos(angle) * radius, 0.2D,
                        Math.sin(angle) * radius);
                for (int lift = 0; lift < 5; lift++) {
                    level.m_8767_(ParticleTypes.f_123745_, position.f_82479_,
                            position.f_82480_ + lift * 0.45D, position.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }

        /**
         * Places count particles evenly around a horizontal circle just above the centre's height.
         */
        private void ring(Vec3 center, double radius, ParticleOptions particle,
                          int count) {
            for (int index = 0; index < count; index++) {
                double angle = Math.PI * 2.0D * index / count;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.15D, center.f_82481_ + Math.sin(angle) * radius, 1, 0.0D, 0.01D, 0.0D,
                        0.0D);
            }
        }

        /**
         * Sends a start or stop sound packet tied to castId to clients within SOUND_RADIUS of the
         * caster.
         */
        private void broadcastSound(LivingEntity actor, boolean starting) {
            ModMessages.sendToAllAround(new MeteorFallSoundPacket(castId, actor.m_19879_(), starting,
                            actor.m_20185_(), actor.m_20186_(), actor.m_20189_()),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), SOUND_RADIUS);
        }

        /**
         * Guarded by cleaned so the undo runs once even when cancel and tick both reach it.
         */
        private void cleanup() {
            if (cleaned) {
                return;
            }
            cleaned = true;
            releasePinnedSpearTarget();
            LivingEntity actor = actor();
            if (actor != null) {
                if (actor.m_20202_() == horse) {
                    actor.m_8127_();
                }
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
                actor.m_20256_(Vec3.f_82478_);
                setNoAi(actor, false);
                broadcastSound(actor, false);
                // The mounted-ultimate lock is only marked finished if the cast got as far as the
                // stomp; earlier cancellations leave it untouched.
                if (age >= STOMP_TICK) {
                    MountedUltimateLock.markFinished(actor);
                }
            }
            // Reservation and warning are cleared before the visual stop and removal of the spear
            // and horse.
            context.release(actorId);
            context.warn(0);
            MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.STOP, horse.m_20182_(), 0.0F);
            if (spear != null && !spear.isRemoved()) {
                spear.discard();
            }
            if (!horse.m_213877_()) {
                horse.m_146870_();
            }
            // The spear item is dropped only for casts that landed the spear with leavesSpear set.
            if (leavesSpear && impactAnchor != null) {
                MeteorSpearItem.leave(level, impactAnchor, encounterId);
            }
        }
    }

    /**
     * Adapts a NewKingEncounter to MeteorFallContext; release and warn look the encounter up again
     * through the manager, so they do nothing once it has been removed.
     */
    private record EncounterContext(NewKingEncounter encounter) implements MeteorFallContext {
        @Override
        public UUID id() {
            return encounter.id();
        }

        @Override
        public ServerLevel level() {
            return encounter.level();
        }

        @Override
        public Vec3 anchorCenter() {
            return Vec3.m_82539_(encounter.center());
        }

        @Override
        public double anchorLimit() {
            // Keeps the anchor 14 blocks inside the field radius; a field of radius 40 clamps
            // anchors and spear aim to 26 blocks from the centre.
            return encounter.fieldRadius() - 14.0D;
        }

        @Override
        public boolean loneRoyal() {
            return encounter.phase() == NewKingEncounterPhase.LONE_KING;
        }

        @Override
        public boolean leadsAim() {
            return encounter.isSandbox();
        }

        @Override
        public boolean canHarm(LivingEntity actor, LivingEntity target) {
            // Only boss-faction casters can harm anything here, judged with the encounter's
            // participant list.
            return actor instanceof BossFactionEntity faction
                    && NewKingCombatRules.canBossHarm(
                    faction, target, encounter.participantIds());
        }

        @Override
        public List<LivingEntity> validTargets(Vec3 center, double radius) {
            return encounter.validTargets(center, radius);
        }

        @Override
        public void destroyPlayerPlacedBlocks(Vec3 center, double horizontal, double vertical) {
            encounter.destroyPlayerPlacedBlocks(center, horizontal, vertical);
        }

        @Override
        public boolean reserve(LivingEntity actor, int duration) {
            return encounter.tryReserveMajor(actor, duration);
        }

        @Override
        public void release(UUID actorId) {
            NewKingEncounterManager.encounter(encounter.id())
                    .ifPresent(found -> found.releaseMajor(actorId));
        }

        @Override
        public void warn(int stage) {
            NewKingEncounterManager.encounter(encounter.id()).map(NewKingEncounter::boss)
                    .ifPresent(boss -> boss.setWarning(stage));
        }

        @Override
        public void tagMount(Horse horse) {
            horse.getPersistentData().m_128362_("fantasyweapons:new_king_encounter", encounter.id());
        }
    }

    /**
     * Only mobs have an AI flag; other living casters, such as players, are left unchanged.
     */
    private static void setNoAi(LivingEntity actor, boolean noAi) {
        if (actor instanceof Mob mob) {
            mob.m_21557_(noAi);
        }
    }

    /**
     * Unit horizontal direction; a vector shorter than 0.1 horizontally falls back to +X so
     * callers never normalise a zero vector.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 value = vector.m_82542_(1.0D, 0.0D, 1.0D);
        return value.m_82556_() < 0.01D ? new Vec3(1.0D, 0.0D, 0.0D) : value.m_82541_();
    }

    /**
     * Distance in the XZ plane, ignoring height.
     */
    private static double horizontalDistance(Vec3 left, Vec3 right) {
        double dx = left.f_82479_ - right.f_82479_;
        double dz = left.f_82481_ - right.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
