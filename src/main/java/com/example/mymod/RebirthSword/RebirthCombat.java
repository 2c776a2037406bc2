/*
 * Runs the Rebirth sword's server-side combat: a timed four-step melee chain, a Grief-spending
 * cast that rains damage in waves and closes with a return strike, per-entity marks, and short
 * reveals that strengthen one player's next hit. input() takes every press; strike() sends the
 * swing visual and schedules hit(), while cast() schedules rain() waves, a sheathe sound at 47
 * ticks, giveBack() at 58 and a detached end() at 62, and each task first checks that its captured
 * Chain or Cast is still the current one. All state sits in static maps keyed by UUID and shared
 * by the event handlers, which add Grief on harmful effects, kills and parries, cancel or halve
 * damage to casting players, prune stale entries every 200 ticks and drop a player's state on
 * logout, dimension change, respawn or server stop.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns Rebirth's input chain, cast state, marks, swing hits, and rain. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RebirthCombat {

    /**
     * Fixed modifier ids let modifiers() remove its own speed and knockback-resistance modifiers
     * by id before adding them again, so repeated activation never stacks them.
     */
    private static final UUID SLOW_ID = UUID.fromString("5d2b7f0e-6a51-4c39-9a6e-0f6a8f2e7a11");
    private static final UUID STEADY_ID = UUID.fromString("0b9f43c1-3d5a-4e2b-8c27-7d1e0f6b9a42");

    /* Minimum ticks between debuff-driven Grief gains for one player. */
    private static final int DEBUFF_GRIEF_GAP = 20;

    /**
     * One Chain and at most one Cast per player; a present Cast entry blocks all input, and cast()
     * removes the Chain so pending strikes see a different identity and stop.
     */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    /**
     * Keyed by entity UUID; marks() drops an entry lazily 400 ticks after laidAt, and onServerTick
     * sweeps any left after 800.
     */
    private static final Map<UUID, Marks> MARKS = new HashMap<>();
    /** Per player, when a harmful effect on each entity was last counted. */
    private static final Map<UUID, Map<UUID, Long>> DEBUFF_SEEN = new HashMap<>();
    /**
     * Last tick a harmful effect gave this player Grief, compared with DEBUFF_GRIEF_GAP; the next
     * map holds the last kill Grief tick for the 200-tick limit.
     */
    private static final Map<UUID, Long> DEBUFF_GRIEF_AT = new HashMap<>();
    private static final Map<UUID, Long> KILL_GRIEF_AT = new HashMap<>();
    /**
     * Keyed by the revealed target, so one target carries one reveal and a later parry overwrites
     * the earlier player's claim.
     */
    private static final Map<UUID, Revealed> REVEALED = new HashMap<>();

    /**
     * Per-thread flag that is true only while damage() applies a finisher hit; finishing() exposes
     * it to code that runs inside that damage call.
     */
    private static final ThreadLocal<Boolean> FINISHING = ThreadLocal.withInitial(() -> false);

    private RebirthCombat() {
    }

    /**
     * step is -1 before the first strike; pressedAt is the tick of the last strike; buffered stays
     * true while a delayed press is pending, which limits a chain to one buffered press.
     */
    private static final class Chain {
        int step = -1;
        long pressedAt;
        boolean buffered;
    }

    /**
     * seed is carried by every visual of the cast, beyond enables attack cancelling in onAttacked,
     * and over is set once by end() or the detached timer so later scheduled steps do nothing.
     */
    private static final class Cast {
        final UUID playerId;
        final long startedAt;
        final long seed;
        final boolean beyond;
        boolean over;

        Cast(UUID playerId, long startedAt, long seed, boolean beyond) {
            this.playerId = playerId;
            this.startedAt = startedAt;
            this.seed = seed;
            this.beyond = beyond;
        }
    }

    /**
     * Mark count on one entity and the tick it was last refreshed, which drives expiry.
     */
    private static final class Marks {
        int count;
        long laidAt;
    }

    /**
     * by is the parrying player and until the last tick the reveal holds; revealedBonus consumes
     * it.
     */
    private record Revealed(UUID by, long until) {
    }

    /**
     * Every swing and cast request arrives here. A press that comes before the
     * chain is ready is buffered once and struck when it becomes ready.
     */
    public static void input(ServerPlayer player, int button) {
        // Presses are dropped unless the sword is held and the three player-state checks pass.
        if (!holds(player) || player.m_5833_() || !player.m_6084_() || player.m_6117_()) {
            return;
        }
        // A live cast swallows every press, including a second cast request.
        if (CASTS.containsKey(player.m_20148_())) {
            return;
        }
        // Button 1 requests a cast; any other value is treated as a swing.
        if (button == 1) {
            cast(player);
            return;
        }
        Chain chain = CHAINS.computeIfAbsent(player.m_20148_(), uuid -> new Chain());
        long now = player.m_284548_().m_46467_();
        // RebirthRules derives the earliest tick for the next strike from the last step and its
        // tick.
        long readyAt = RebirthRules.readyAt(chain.step, chain.pressedAt);
        if (now >= readyAt) {
            strike(player, chain, now);
            return;
        }
        // A press that is early but inside the window RebirthRules.buffers allows is queued for
        // readyAt; a second early press while one is queued is ignored.
        if (RebirthRules.buffers(now, readyAt) && !chain.buffered) {
            chain.buffered = true;
            UUID playerId = player.m_20148_();
            DelayedTaskScheduler.scheduleActivePlayerTask(player, readyAt - now, chosen -> {
                // The task is stale if the chain was replaced (by a cast or by forget) or if a
                // direct strike already consumed the buffer, since strike() resets buffered.
                if (CHAINS.get(playerId) != chain || !chain.buffered) {
                    return;
                }
                chain.buffered = false;
                // Conditions are checked again at fire time because the sword, the player state or
                // a cast may have changed during the wait.
                if (!holds(chosen) || chosen.m_6117_() || CASTS.containsKey(playerId)) {
                    return;
                }
                strike(chosen, chain, chosen.m_284548_().m_46467_());
            }, () -> {
                // The second callback clears the flag only for the same chain, so later presses on
                // it can buffer again.
                if (CHAINS.get(playerId) == chain) {
                    chain.buffered = false;
                }
            });
        }
    }

    /**
     * True when the stack from m_21205_ matches the registered REBIRTH_SWORD item.
     */
    public static boolean holds(Player player) {
        return player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get());
    }

    private static void strike(ServerPlayer player, Chain chain, long now) {
        // The tier indexes HIT_DELAY, RANGE, HALF_ARC, MULTIPLIER and the four-entry knockback
        // table in hit(), so nextStep has to return 0 to 3; tier 3 is the finisher.
        int tier = RebirthRules.nextStep(chain.step, chain.pressedAt, now);
        chain.step = tier;
        chain.pressedAt = now;
        chain.buffered = false;
        ItemStack stack = player.m_21205_();

        /* The swing visual goes out on the press; damage lands after HIT_DELAY. */
        ModMessages.sendToTrackingAndSelf(new RebirthPackets.Visual(
                0, player.m_19879_(), tier, now,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0, -1, new int[0], 0L), player);
        // Labels run from 1 to 4, one above the tier.
        TrainingGroundManager.recordCast(player, "rebirth.strike." + (tier + 1));

        UUID playerId = player.m_20148_();
        // Stack, chain, tier and press tick are captured so the delayed hit can tell whether a
        // later strike or a swapped item superseded it.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, RebirthRules.HIT_DELAY[tier], onTime -> {
            /* Only land if the same stack and the same chain step are still current. */
            if (onTime.m_21205_() != stack) {
                return;
            }
            // A newer strike restamps step and pressedAt, so only the latest strike's delayed hit
            // lands.
            if (CHAINS.get(playerId) != chain || chain.step != tier || chain.pressedAt != now) {
                return;
            }
            if (CASTS.containsKey(playerId)) {
                return;
            }
            hit(onTime, tier, now);
        });
    }

    /**
     * Flattens the look direction, collects living entities in a box, filters them by meleeTarget
     * and inArc, strikes up to twelve in score order, lays marks and Grief, then sends visual type
     * 1, a sound and, for the finisher, a delayed click cue.
     */
    private static void hit(ServerPlayer player, int tier, long pressedAt) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        // Zeroing the vertical part gives a horizontal aim; when the look is nearly vertical the
        // flattened vector is too short to give a direction, so one is built from m_146908_
        // instead.
        Vec3 forward = player.m_20154_().m_82542_(1, 0, 1);
        if (forward.m_82556_() < 1.0E-4) {
            forward = Vec3.m_82498_(0, player.m_146908_());
        }
        forward = forward.m_82541_();

        double range = RebirthRules.RANGE[tier];
        // A final copy for use inside the filter and sort lambdas.
        Vec3 aimed = forward;
        // The box reaches range sideways and 2.25 up and down; inArc then limits the vertical
        // offset from the eye to 2.4.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(range, 2.25, range),
                entity -> meleeTarget(player, entity)
                        && inArc(eye, aimed, entity, range, RebirthRules.HALF_ARC[tier]));
        // Negating the score sorts the list with the highest score first.
        candidates.sort(Comparator.comparingDouble((LivingEntity entity) -> -score(eye, aimed, entity)));
        /* At most twelve targets, best aligned first. */
        if (candidates.size() > 12) {
            candidates = new ArrayList<>(candidates.subList(0, 12));
        }

        List<LivingEntity> struck = new ArrayList<>();
        long mirroredMask = 0L;
        boolean finisher = tier == 3;
        for (LivingEntity target : candidates) {
            // The sanctuary check runs per target here, while castTarget applies it inside the
            // query.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // revealedBonus consumes this player's reveal on the target before damage is tried, so
            // a multiplier m becomes 1.3m even if that hit then fails.
            if (!damage(player, target, RebirthRules.MULTIPLIER[tier] * revealedBonus(player, target),
                    "rebirth.strike." + (tier + 1), finisher)) {
                continue;
            }
            // Bit i marks the i-th struck target; with at most twelve targets the shift stays
            // inside the long.
            if (mirrored(player, target)) {
                mirroredMask |= 1L << struck.size();
            }
            struck.add(target);
            /* Vanilla melee enchantment side effects. */
            int fireAspect = EnchantmentHelper.m_44914_(player);
            if (fireAspect > 0) {
                target.m_20254_(fireAspect * 4);
            }
            EnchantmentHelper.m_44823_(target, player);
            EnchantmentHelper.m_44896_(player, target);
            // Knockback strength is a per-tier base plus 0.35 per level from m_44894_, e.g. tier 1
            // with level 2 gives 0.24 + 0.70 = 0.94, applied along the negated horizontal aim.
            float reach = new float[]{0.42F, 0.24F, 0.20F, 0.42F}[tier] + EnchantmentHelper.m_44894_(player) * 0.35F;
            target.m_147240_(reach, -forward.f_82479_, -forward.f_82481_);
        }

        // The anchor is the best-scored target that was actually struck.
        LivingEntity anchor = struck.isEmpty() ? null : struck.get(0);
        // The second strike marks only the anchor.
        if (tier == 1 && anchor != null) {
            addMarks(anchor, 1);
        }
        if (finisher && !struck.isEmpty()) {
            /* The finisher marks every struck target and adds one Grief. */
            for (LivingEntity target : struck) {
                addMarks(target, 1);
            }
            addGrief(player, 1);
        }

        // With no struck target the visual centers 0.7 times range ahead of the eye and 0.3 lower;
        // otherwise at the anchor raised by 0.55 times its m_20206_.
        Vec3 center = anchor == null
                ? eye.m_82549_(forward.m_82490_(range * 0.7)).m_82492_(0, 0.3, 0)
                : anchor.m_20182_().m_82520_(0, anchor.m_20206_() * 0.55, 0);
        int[] ids = struck.stream().mapToInt(Entity::m_19879_).toArray();
        // Visual type 1 goes to players within 64 of the swinging player, carrying the struck ids
        // and mirrored bits.
        ModMessages.sendToAllAround(new RebirthPackets.Visual(
                1, player.m_19879_(), tier, pressedAt,
                center.f_82479_, center.f_82480_, center.f_82481_, player.m_146908_(), struck.size(),
                anchor == null ? -1 : anchor.m_19879_(), ids, mirroredMask),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                RebirthSounds.strike(tier), SoundSource.PLAYERS, finisher ? 1.0F : 0.8F, 1.0F);

        if (finisher) {
            /* A click cue once the finisher recovers, unless the chain has moved on. */
            DelayedTaskScheduler.scheduleActivePlayerTask(player, 18 - RebirthRules.HIT_DELAY[tier], chosen -> {
                if (!holds(chosen) || CASTS.containsKey(chosen.m_20148_())) {
                    return;
                }
                Chain chain = CHAINS.get(chosen.m_20148_());
                // With no chain at all the cue still plays; an advanced chain silences it.
                if (chain != null && (chain.step != tier || chain.pressedAt != pressedAt)) {
                    return;
                }
                chosen.m_284548_().m_6263_(null, chosen.m_20185_(), chosen.m_20186_() + 1.0, chosen.m_20189_(),
                        RebirthSounds.CLICK.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
            });
        }
        player.m_36334_();
    }

    /**
     * The breakdown is summed and scaled by the caller's multiplier; the result of
     * hurtWithResolvedBaseBonuses is returned, and callers treat false as a miss.
     */
    private static boolean damage(ServerPlayer player, LivingEntity target, float multiplier, String label,
            boolean finisher) {
        PlayerAttackDamageService.DamageBreakdown breakdown = PlayerAttackDamageService.calculateWeaponDamage(player,
                target, player.m_21205_(), multiplier);
        float amount = (breakdown.attributeBase() + breakdown.flatBaseBonus() + breakdown.enchantmentBonus())
                * multiplier;
        /* Clear the hurt cooldown so every hit of a volley lands. */
        target.f_19802_ = 0;
        // The previous flag is saved and restored in finally so a nested damage() call made during
        // the hurt does not leave the outer value changed.
        Boolean previous = FINISHING.get();
        FINISHING.set(finisher);
        // OWN counts nesting depth rather than being a flag, so own() stays true until the
        // outermost damage() returns.
        OWN.set(OWN.get() + 1);
        // The training scope is closed by try-with-resources before the finally block restores the
        // counters.
        try (TrainingDamageContext.Scope scope = TrainingDamageContext.push(player, label)) {
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    player.m_269291_().m_269075_(player), amount);
        } finally {
            OWN.set(OWN.get() - 1);
            FINISHING.set(previous);
        }
    }

    /**
     * Depth of damage() calls in progress on this thread.
     */
    private static final ThreadLocal<Integer> OWN = ThreadLocal.withInitial(() -> 0);
    /** Tick of each player's last sword swing; weak keys. */
    private static final Map<Player, Integer> SWUNG = new WeakHashMap<>();

    /** Records the tick on which the player swung the sword. */
    public static void swung(Player player) {
        SWUNG.put(player, player.f_19797_);
    }

    /**
     * True inside damage() or on the same tick as a recorded swing; && binds tighter than ||, so
     * the tick comparison only applies when a swing was recorded.
     */
    public static boolean own(Player player) {
        return OWN.get() > 0 || SWUNG.containsKey(player) && SWUNG.get(player) == player.f_19797_;
    }

    /** True while a finisher hit's damage is being applied. */
    public static boolean finishing() {
        return FINISHING.get();
    }

    /**
     * Returns 1.3 only for the player who laid the reveal and consumes it; an expired reveal is
     * removed and returns 1.0, and another player's reveal is left in place.
     */
    private static float revealedBonus(ServerPlayer player, LivingEntity target) {
        Revealed revealed = REVEALED.get(target.m_20148_());
        if (revealed == null) {
            return 1.0F;
        }
        if (revealed.until < player.m_284548_().m_46467_()) {
            REVEALED.remove(target.m_20148_());
            return 1.0F;
        }
        if (!revealed.by.equals(player.m_20148_())) {
            return 1.0F;
        }
        REVEALED.remove(target.m_20148_());
        return 1.3F;
    }

    /**
     * Sets the mirrored bits that hit, rain and giveBack put into their visuals.
     */
    private static boolean mirrored(ServerPlayer player, LivingEntity target) {
        /* Treated as undead without actually being of the undead mob type. */
        return target.m_6336_() != MobType.f_21641_ && RebirthHandler.isTreatedAsUndead(player, target);
    }

    /**
     * Excludes self, entities failing the two state checks, armor stands, allies in either
     * direction, the player's own legion, tamed animals the player owns and players
     * CombatTargetingService protects, then applies the final m_142582_ check.
     */
    private static boolean meleeTarget(ServerPlayer player, LivingEntity entity) {
        if (entity == player || !entity.m_6084_() || !entity.m_6097_() || entity instanceof ArmorStand) {
            return false;
        }
        if (entity.m_7307_(player) || player.m_7307_(entity)) {
            return false;
        }
        if (LegionRelations.isOwnedLegionMember(player, entity)) {
            return false;
        }
        if (entity instanceof TamableAnimal body && body.m_21824_() && player.m_20148_().equals(body.m_21805_())) {
            return false;
        }
        if (entity instanceof Player other && !CombatTargetingService.canHarmPlayer(player, other)) {
            return false;
        }
        return player.m_142582_(entity);
    }

    /**
     * Cast targeting defers to CombatTargetingService.canHarm instead of repeating the melee
     * rules, and adds the sanctuary check.
     */
    private static boolean castTarget(ServerPlayer player, LivingEntity entity) {
        return CombatTargetingService.canHarm(player, entity)
                && !(entity instanceof ArmorStand)
                && player.m_142582_(entity)
                && DoriaSanctuaryRules.checkEntities(player, player, entity).allowed();
    }

    /**
     * Alignment minus 0.002 per squared horizontal block, e.g. dead ahead at 4 blocks gives 1 -
     * 0.032 = 0.968, while 45 degrees off at 2 blocks gives 0.707 - 0.008 = 0.699; a target
     * directly above or below scores 1.0.
     */
    private static double score(Vec3 eye, Vec3 forward, LivingEntity entity) {
        Vec3 point = entity.m_20191_().m_82399_();
        Vec3 flat = point.m_82546_(eye).m_82542_(1, 0, 1);
        if (flat.m_82556_() < 1.0E-4) {
            return 1.0;
        }
        return forward.m_82526_(flat.m_82541_()) - flat.m_82556_() * 0.002;
    }

    /**
     * Passes when the box center is within 2.4 vertically of the eye, within range plus half of
     * m_20205_ horizontally, and either closer than 0.6 or inside the half-angle; halfArc 60 needs
     * a dot of at least 0.5.
     */
    private static boolean inArc(Vec3 eye, Vec3 forward, LivingEntity entity, double range, double halfArc) {
        Vec3 point = entity.m_20191_().m_82399_();
        Vec3 relative = point.m_82546_(eye);
        if (Math.abs(relative.f_82480_) > 2.4) {
            return false;
        }
        Vec3 flat = new Vec3(relative.f_82479_, 0.0, relative.f_82481_);
        double allowedDistance = range + entity.m_20205_() * 0.5;
        double distance = flat.m_82553_();
        if (distance > allowedDistance) {
            return false;
        }
        if (distance < 0.6) {
            return true;
        }
        return forward.m_82526_(flat.m_82490_(1.0 / distance)) >= Math.cos(Math.toRadians(halfArc));
    }

    /**
     * Adds to whatever stack m_21205_ currently returns; the private overload ignores anything but
     * the sword.
     */
    public static void addGrief(ServerPlayer player, int souls) {
        addGrief(player, player.m_21205_(), souls);
    }

    private static void addGrief(ServerPlayer player, ItemStack stack, int souls) {
        if (!stack.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            return;
        }
        int grief = RebirthSword.getGrief(stack);
        int overflow = RebirthSword.getOverflow(stack);
        // RebirthRules.fill returns the new Grief and overflow; an unchanged pair returns early so
        // no inventory sync is sent.
        int[] result = RebirthRules.fill(grief, overflow, souls);
        if (result[0] == grief && result[1] == overflow) {
            return;
        }
        RebirthSword.setGrief(stack, result[0]);
        RebirthSword.setOverflow(stack, result[1]);
        /* NBT changes are not slot transactions, so push them to the client explicitly. */
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Added event) {
        // For each harmful effect added on the server, every sword holder within 16 blocks who can
        // harm the entity counts it at most once per 40 ticks per entity, the entity gains at most
        // one mark, and each counting player gains at most one Grief per DEBUFF_GRIEF_GAP.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_
                || event.getEffectInstance().m_19544_().m_19483_() != MobEffectCategory.HARMFUL) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        double radius = 16.0;
        boolean marked = false;
        for (ServerPlayer player : level.m_8795_(
                candidate -> candidate.m_20280_(entity) <= radius * radius && holds(candidate))) {
            if (!CombatTargetingService.canHarm(player, entity)) {
                continue;
            }
            Map<UUID, Long> seen = DEBUFF_SEEN.computeIfAbsent(player.m_20148_(), uuid -> new HashMap<>());
            Long last = seen.get(entity.m_20148_());
            // Effects on one entity at ticks 100 and 130 count once; one at tick 140 counts again.
            if (last != null && now - last < 40) {
                continue;
            }
            seen.put(entity.m_20148_(), now);
            /* The entity is marked once per effect, however many players count it. */
            if (!marked) {
                addMarks(entity, 1);
                marked = true;
            }
            // The Grief gap spans all entities, so two entities debuffed on the same tick still
            // give one Grief, although both are recorded as seen and can be marked.
            Long lastGriefAt = DEBUFF_GRIEF_AT.get(player.m_20148_());
            if (lastGriefAt != null && now - lastGriefAt < DEBUFF_GRIEF_GAP) {
                continue;
            }
            DEBUFF_GRIEF_AT.put(player.m_20148_(), now);
            addGrief(player, 1);
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // Marks and reveal are cleared for any death; kill Grief needs a player killer holding the
        // sword, the player as direct source, and a target RebirthHandler treats as undead.
        UUID deadId = event.getEntity().m_20148_();
        if (MARKS.containsKey(deadId) || REVEALED.containsKey(deadId)) {
            /* Once the death is confirmed, its marks and reveal leave with it. */
            DeathConfirmation.after(event, () -> {
                MARKS.remove(deadId);
                REVEALED.remove(deadId);
            });
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !holds(player) || event.getSource().m_7640_() != player) {
            return;
        }
        if (!RebirthHandler.isTreatedAsUndead(player, event.getEntity())) {
            return;
        }
        // The stack is captured before the deferral so the check afterwards can require that exact
        // stack.
        ItemStack rebirth = player.m_21205_();
        DeathConfirmation.after(event, () -> {
            if (!player.m_6084_() || player.m_213877_()) {
                return;
            }
            /* The kill only counts if the player still has the same sword stack somewhere. */
            boolean still = player.f_36096_.m_142621_() == rebirth
                    || player.m_150109_().f_35974_.stream().anyMatch(held -> held == rebirth)
                    || player.m_21206_() == rebirth;
            if (still) {
                addKillGrief(player, rebirth);
            }
        });
    }

    /** At most one kill Grief per 200 ticks. */
    private static void addKillGrief(ServerPlayer player, ItemStack rebirth) {
        // A kill at 1150 after one at 1000 gives nothing, one at 1200 counts; when last is ahead
        // of now the limit is skipped.
        long now = player.m_284548_().m_46467_();
        Long last = KILL_GRIEF_AT.get(player.m_20148_());
        if (last != null && now >= last && now - last < 200L) {
            return;
        }
        KILL_GRIEF_AT.put(player.m_20148_(), now);
        addGrief(player, rebirth, 1);
    }

    /**
     * Expiry is checked on read: marks laid at 1000 read as 0 from tick 1401 on, and the entry is
     * removed then.
     */
    public static int marks(LivingEntity entity) {
        Marks marks = MARKS.get(entity.m_20148_());
        if (marks == null) {
            return 0;
        }
        if (entity.m_9236_().m_46467_() - marks.laidAt > 400L) {
            MARKS.remove(entity.m_20148_());
            return 0;
        }
        return marks.count;
    }

    /**
     * Only a positive amount refreshes laidAt; RebirthRules.addMarks derives the new count from
     * the current one.
     */
    public static void addMarks(LivingEntity entity, int amount) {
        setMarks(entity, RebirthRules.addMarks(marks(entity), amount), amount > 0);
    }

    /**
     * Decreases with refresh false keep the old laidAt, so rain and return do not extend expiry;
     * visual type 2 goes out when the count changes or on any refresh, even if unchanged.
     */
    private static void setMarks(LivingEntity entity, int count, boolean refresh) {
        Marks marks = MARKS.get(entity.m_20148_());
        int previous = marks == null ? 0 : marks.count;
        if (count <= 0) {
            MARKS.remove(entity.m_20148_());
        } else {
            if (marks == null) {
                marks = new Marks();
                MARKS.put(entity.m_20148_(), marks);
            }
            marks.count = count;
            if (refresh) {
                marks.laidAt = entity.m_9236_().m_46467_();
            }
        }
        if (count != previous || refresh) {
            ModMessages.sendToTrackingEntity(new RebirthPackets.Visual(
                    2, entity.m_19879_(), 0, 0L,
                    0.0, 0.0, 0.0, 0.0F, Math.max(0, count), -1, new int[0], 0L), entity);
        }
    }

    /** A successful parry: marks and reveals the attacker, and adds Grief. */
    public static void parried(ServerPlayer player, LivingEntity attacker) {
        long now = player.m_284548_().m_46467_();
        if (attacker != null) {
            addMarks(attacker, 1);
            REVEALED.put(attacker.m_20148_(), new Revealed(player.m_20148_(), now + 60L));
        }
        addGrief(player, 1);
    }

    private static void cast(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        // At least 9 Grief is needed; e.g. Grief 9 with overflow 2 becomes Grief 2 and overflow 0.
        if (RebirthSword.getGrief(stack) < 9) {
            return;
        }
        /* Grief resets to what overflowed, and the overflow empties. */
        RebirthSword.setGrief(stack, RebirthSword.getOverflow(stack));
        RebirthSword.setOverflow(stack, 0);
        // The stack was changed in NBT only, so the inventory is synced explicitly as in addGrief.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // Dropping the chain makes pending strike and buffer tasks fail their identity check.
        CHAINS.remove(player.m_20148_());

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // The seed mixes the start tick with the player's UUID bits; beyond comes from attunement
        // 5 and later decides attack cancelling.
        Cast cast = new Cast(player.m_20148_(), now, now * 31L ^ player.m_20148_().getMostSignificantBits(),
                RebirthSword.hasAttunement(player, 5));
        CASTS.put(player.m_20148_(), cast);
        // Slows and steadies the player for the cast's length; end() removes the modifiers.
        modifiers(player, true);
        TrainingGroundManager.recordCast(player, "rebirth.cast");
        award(player, "legendary/this_shore_stilled");

        broadcast(player, new RebirthPackets.Visual(
                3, player.m_19879_(), 0, cast.seed,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0, -1, new int[0],
                cast.beyond ? 1L : 0L));
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                RebirthSounds.CAST.get(), SoundSource.PLAYERS, 1.2F, 1.0F);

        /* Each scheduled step runs only while this cast is still live. */
        for (int index = 0; index < RebirthRules.RAIN.length; index++) {
            final int wave = index;
            // Each RAIN entry is one wave's delay, and the wave index is passed to rain() and its
            // visual.
            DelayedTaskScheduler.scheduleActivePlayerTask(player, RebirthRules.RAIN[index], onTime -> {
                if (live(onTime, cast)) {
                    rain(onTime, cast, wave);
                }
            });
        }
        // Sheathe cue at 47 ticks and the return strike at 58, each only while the cast is live.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 47L, onTime -> {
            if (live(onTime, cast)) {
                onTime.m_284548_().m_6263_(null, onTime.m_20185_(), onTime.m_20186_() + 1.0, onTime.m_20189_(),
                        RebirthSounds.SHEATHE.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
            }
        });
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 58L, onTime -> {
            if (live(onTime, cast)) {
                giveBack(onTime, cast);
            }
        });
        MinecraftServer server = level.m_7654_();
        /* Resolved by id, since the player entity may have been replaced meanwhile. */
        DelayedTaskScheduler.scheduleDetached(62L, () -> {
            // A cast already ended or replaced by a newer one is left alone.
            if (CASTS.get(cast.playerId) != cast) {
                return;
            }
            ServerPlayer settled = server.m_6846_().m_11259_(cast.playerId);
            if (settled == null) {
                /* The player is gone: just drop the cast. */
                cast.over = true;
                CASTS.remove(cast.playerId, cast);
            } else {
                // A dead player or one without the sword ends with the spent visual; otherwise the
                // cast ends quietly.
                end(settled, cast, !settled.m_6084_() || !holds(settled));
            }
        });
    }

    /**
     * Checking liveness can end the cast as a side effect when the sword is no longer held, so
     * every scheduled step doubles as that check.
     */
    private static boolean live(ServerPlayer player, Cast cast) {
        if (cast.over || CASTS.get(cast.playerId) != cast) {
            return false;
        }
        /* The sword left the hand: the cast ends now. */
        if (!holds(player)) {
            end(player, cast, true);
            return false;
        }
        return true;
    }

    /**
     * Living entities within a 12-block sphere that pass castTarget, nearest first, capped at 32.
     */
    private static List<LivingEntity> castTargets(ServerPlayer player) {
        double radius = 12.0;
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(radius, 4.0, radius),
                entity -> entity.m_20280_(player) <= radius * radius && castTarget(player, entity));
        targets.sort(Comparator.comparingDouble(entity -> entity.m_20280_(player)));
        if (targets.size() > 32) {
            targets = new ArrayList<>(targets.subList(0, 32));
        }
        return targets;
    }

    private static void rain(ServerPlayer player, Cast cast, int wave) {
        ServerLevel level = player.m_284548_();
        List<LivingEntity> area = castTargets(player);
        Vec3 forward = player.m_20154_().m_82542_(1, 0, 1);

        /* Primary target: most marks first, then facing, then nearness. */
        LivingEntity primary = null;
        double bestScore = -Double.MAX_VALUE;
        for (LivingEntity candidate : area) {
            Vec3 to = candidate.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
            double alignment = to.m_82556_() < 1.0E-4 || forward.m_82556_() < 1.0E-4
                    ? 0.0 : forward.m_82541_().m_82526_(to.m_82541_());
            double distance = Math.sqrt(to.m_82556_());
            // Marks dominate: two marks facing at 6 blocks scores 20 + 2 - 0.3 = 21.7, beating an
            // unmarked target ahead at 2 blocks with 0 + 2 - 0.1 = 1.9.
            double score = marks(candidate) * 10 + alignment * 2.0 - distance * 0.05;
            if (score > bestScore) {
                bestScore = score;
                primary = candidate;
            }
        }
        int detonated = 0;
        List<LivingEntity> splashed = new ArrayList<>();
        long mirroredMask = 0L;
        if (primary != null) {
            // The primary is hit at 3.6 whether or not the hit lands, and RebirthRules.spent reads
            // the marks afterward.
            damage(player, primary, 3.6F, "rebirth.rain", false);
            detonated = RebirthRules.spent(marks(primary));
            // A dead primary keeps its marks until onKill clears them after the death is
            // confirmed.
            if (primary.m_6084_()) {
                setMarks(primary, marks(primary) - detonated, false);
            }
            /* Marks spent on the primary splash damage over the whole area. */
            if (detonated > 0) {
                // The area list includes the primary, so it also takes splash damage.
                for (LivingEntity target : area) {
                    if (!target.m_6084_()) {
                        continue;
                    }
                    damage(player, target, RebirthRules.rainSplash(detonated),
                            "rebirth.rain.arc", false);
                    if (mirrored(player, target)) {
                        // The clamp keeps the shift inside a long; with at most 32 targets it is
                        // not reached.
                        mirroredMask |= 1L << Math.min(63, splashed.size());
                    }
                    splashed.add(target);
                }
            }
        }

        // With no primary the visual origin sits 5 blocks ahead of the eye horizontally, with a
        // default height of 1.9.
        Vec3 origin = primary == null
                ? player.m_146892_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(5.0))
                : primary.m_20182_();
        float height = primary == null ? 1.9F : primary.m_20206_();
        broadcast(player, new RebirthPackets.Visual(
                4, player.m_19879_(), wave, cast.seed,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, height, detonated,
                primary == null ? -1 : primary.m_19879_(),
                splashed.stream().mapToInt(Entity::m_19879_).toArray(), mirroredMask));
        level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_, RebirthSounds.RAIN.get(),
                SoundSource.PLAYERS, 1.1F, 0.96F + wave * 0.04F);
        if (detonated > 0) {
            level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_,
                    RebirthSounds.ARC.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        }
    }

    /**
     * Every cast target takes damage scaled by returnMultiplier of its marks, then live ones lose
     * all marks; only landed hits enter the visual.
     */
    private static void giveBack(ServerPlayer player, Cast cast) {
        List<LivingEntity> area = castTargets(player);
        List<LivingEntity> struck = new ArrayList<>();
        long mirroredMask = 0L;
        for (LivingEntity target : area) {
            if (!damage(player, target, RebirthRules.returnMultiplier(marks(target)), "rebirth.return", false)) {
                continue;
            }
            if (target.m_6084_()) {
                setMarks(target, 0, false);
            }
            if (mirrored(player, target)) {
                mirroredMask |= 1L << Math.min(63, struck.size());
            }
            struck.add(target);
        }
        broadcast(player, new RebirthPackets.Visual(
                5, player.m_19879_(), 0, cast.seed,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), struck.size(), -1,
                struck.stream().mapToInt(Entity::m_19879_).toArray(), mirroredMask));
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                RebirthSounds.RETURN.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
    }

    /**
     * The single exit from a live round, taken by the timer, by the sword
     * leaving the hand, and by disconnection alike.
     */
    private static void end(ServerPlayer player, Cast cast, boolean spent) {
        if (cast.over) {
            return;
        }
        cast.over = true;
        CASTS.remove(cast.playerId, cast);
        modifiers(player, false);
        if (spent) {
            // Visual type 6 is sent only when the cast was spent rather than quietly timed out.
            broadcast(player, new RebirthPackets.Visual(
                    6, player.m_19879_(), 0, cast.seed,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 1, -1, new int[0], 0L));
        }
    }

    public static boolean casting(Player player) {
        return CASTS.containsKey(player.m_20148_());
    }

    /**
     * Cast visuals reach 72 around the player, wider than the 64 used for swings.
     */
    private static void broadcast(ServerPlayer player, RebirthPackets.Visual visual) {
        ModMessages.sendToAllAround(visual, player.m_284548_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 72.0);
    }

    /**
     * Both modifiers are always removed first, so activating twice applies them once and
     * deactivating without a cast is harmless.
     */
    private static void modifiers(ServerPlayer player, boolean active) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        AttributeInstance knockbackResistance = player.m_21051_(Attributes.f_22278_);
        if (speed != null) {
            speed.m_22120_(SLOW_ID);
        }
        if (knockbackResistance != null) {
            knockbackResistance.m_22120_(STEADY_ID);
        }
        if (!active) {
            return;
        }
        if (speed != null) {
            speed.m_22118_(new AttributeModifier(SLOW_ID, "rebirth cast", -0.5,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (knockbackResistance != null) {
            knockbackResistance.m_22118_(new AttributeModifier(STEADY_ID, "rebirth cast", 1.0,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Cast cast = CASTS.get(player.m_20148_());
        if (cast == null || !cast.beyond || cast.over) {
            return;
        }
        DamageSource source = event.getSource();
        if (source.m_7639_() == null && source.m_7640_() == null) {
            return;
        }
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !casting(player)) {
            return;
        }
        DamageMitigation.scale(event, 0.5F);
    }

    private static void award(ServerPlayer player, String path) {
        // Grants the "impossible" criterion when the advancement exists; otherwise nothing
        // happens.
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", path));
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Sweeps run once every 200 server ticks, at the end of the tick.
        if (server.m_129921_() % 200 != 0) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        /* Marks on entities that despawned or left range would otherwise
           accumulate for the rest of the run. */
        MARKS.values().removeIf(marks -> now - marks.laidAt > 800L);
        REVEALED.values().removeIf(revealed -> revealed.until < now);
        Iterator<Map<UUID, Long>> players = DEBUFF_SEEN.values().iterator();
        while (players.hasNext()) {
            Map<UUID, Long> seen = players.next();
            // Seen times older than 160 ticks are dropped, well past the 40-tick recount window,
            // and empty per-player maps go too.
            seen.values().removeIf(at -> now - at > 160);
            if (seen.isEmpty()) {
                players.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        forget(event.getEntity());
    }

    private static void forget(Player player) {
        UUID id = player.m_20148_();
        CHAINS.remove(id);
        Cast cast = CASTS.get(id);
        // A live cast ends with the spent visual; the remove that follows also drops the entry
        // when the player is not a ServerPlayer.
        if (cast != null && player instanceof ServerPlayer live) {
            end(live, cast, true);
        }
        CASTS.remove(id);
        DEBUFF_SEEN.remove(id);
        DEBUFF_GRIEF_AT.remove(id);
        KILL_GRIEF_AT.remove(id);
        if (player instanceof ServerPlayer live) {
            /* Strip the cast modifiers even when no cast was live. */
            modifiers(live, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All UUID-keyed maps are emptied; SWUNG is weak-keyed and the thread-local counters are
        // left as they are.
        CHAINS.clear();
        CASTS.clear();
        MARKS.clear();
        DEBUFF_SEEN.clear();
        DEBUFF_GRIEF_AT.clear();
        KILL_GRIEF_AT.clear();
        REVEALED.clear();
    }
}
