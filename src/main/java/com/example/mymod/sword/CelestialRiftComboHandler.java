/*
 * Runs a sword's two server-side moves: a four-hit timed combo and a draw-and-release strike that
 * spends stored rift energy. requestAttack schedules the four combo steps through
 * DelayedTaskScheduler. Each step re-checks the caster and hits enemies in a forward arc, and the
 * last step may mark targets, queue a delayed afterimage hit and refund energy. releaseIai drains
 * energy and schedules three kinds of task: cuts that only tally which targets stood in range, a
 * resolve step that turns each tally into paired physical and magic hits, and a finish step that
 * may add a burst scaled from the damage dealt. Static maps keyed by player UUID hold the running
 * combo, the running cast and the void marks, and login, logout, dimension change and server stop
 * clear them.
 */
package com.example.mymod.sword;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.CelestialRiftAnimationPacket;
import com.example.mymod.networking.CelestialRiftIaiPacket;
import com.example.mymod.networking.CelestialRiftVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftComboHandler {
    /**
     * Tick delay from the first combo hit to each of the four steps; index 0 runs at once inside
     * requestAttack. Every per-step array below is indexed by the same step 0..3 and must keep
     * four entries.
     */
    private static final int[] ATTACK_OFFSETS = {0, 3, 6, 10};

    /**
     * Animation length in ticks sent to clients for each step.
     */
    private static final int[] ANIMATION_TICKS = {3, 3, 5, 7};
    /**
     * Ticks after the first hit when the combo entry is dropped. It is larger than the last offset
     * of 10, so the final step still finds its sequence registered.
     */
    private static final int SEQUENCE_DURATION_TICKS = 17;
    /**
     * Reach in blocks of each step's arc, measured horizontally from the eye to the target's box
     * centre.
     */
    private static final double[] RANGES = {4.92, 5.19, 5.45, 6.12};

    /**
     * Half-width in degrees of each step's arc. Step 3 at 80 degrees accepts any target whose
     * direction has a cosine with forward of about 0.17 or more.
     */
    private static final double[] HALF_ANGLES = {52.0, 55.0, 60.0, 80.0};

    /**
     * Starting weapon-damage multiplier per step, before attunement bonuses: three light hits,
     * then a full hit.
     */
    private static final float[] BASE_DAMAGE_MULTIPLIERS = {0.33f, 0.33f, 0.33f, 1.0f};
    /**
     * Combo in progress per player. A step runs only while the map still holds the very sequence
     * object that scheduled it, so a replaced or cleared entry silences its pending steps.
     */
    private static final Map<UUID, ComboSequence> ACTIVE_COMBOS = new HashMap<>();

    /**
     * Latest draw-and-release cast per player, read by drawing() to lock out combos and new
     * stances.
     */
    private static final Map<UUID, DimensionalSlashCast> ACTIVE_CASTS = new HashMap<>();

    /**
     * Identity set of casts that are still live. Every scheduled cast step checks membership, so
     * removing a cast here cancels its pending cuts, resolve, hits and burst.
     */
    private static final Set<DimensionalSlashCast> LIVE_CASTS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Void marks keyed first by the marking player, then by the marked target. Each value is the
     * game time at which the mark expires.
     */
    private static final Map<UUID, Map<UUID, Long>> VOID_MARKS = new HashMap<>();
    private static final int VOID_MARK_DURATION_TICKS = 200;
    /**
     * Ticks between placing the shadow afterimage and its damaging impact.
     */
    private static final int SHADOW_AFTERIMAGE_DELAY_TICKS = 5;

    private CelestialRiftComboHandler() {
    }

    /**
     * Starts a combo only when the player may attack and has no combo running, so repeat requests
     * during the 17 ticks are dropped. The weapon, dimension, attunement and appearance are frozen
     * into the sequence here, and later steps compare against them.
     */
    public static void requestAttack(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!canStartAttack(player) || ACTIVE_COMBOS.containsKey(playerId)) {
            return;
        }
        ComboSequence sequence = new ComboSequence(
                player.m_20194_(),
                playerId,
                player.m_284548_().m_46472_(),
                player.m_21205_(),
                AttunementSnapshot.capture(player),
                CelestialRiftAppearanceResolver.visualProfile(player.m_21205_())
        );
        // Registered before step 0 runs, because executeComboAttack returns early unless this
        // exact sequence is in the map.
        ACTIVE_COMBOS.put(playerId, sequence);
        executeComboAttack(sequence, 0);
        for (int step = 1; step < ATTACK_OFFSETS.length; step++) {
            final int comboStep = step;
            // Steps 1 to 3 go through the active-player scheduler at 3, 6 and 10 ticks.
            DelayedTaskScheduler.scheduleActivePlayerTask(
                    player,
                    ATTACK_OFFSETS[step],
                    p -> executeComboAttack(sequence, comboStep)
            );
        }
        // This detached cleanup uses the two-argument remove, so it deletes only this sequence and
        // not a newer one started after it.
        DelayedTaskScheduler.scheduleDetached(
                SEQUENCE_DURATION_TICKS,
                () -> ACTIVE_COMBOS.remove(playerId, sequence)
        );
    }

    /**
     * Stance needs a living, non-spectating player whose main hand holds this exact stack
     * instance, with no draw still in progress. It also needs at least one usable energy:
     * min(stored, cap) must be positive, so a sword with 0 stored energy is refused.
     */
    public static boolean canTakeStance(ServerPlayer player, ItemStack stack) {
        return player.m_6084_()
                && !player.m_5833_()
                && player.m_21205_() == stack
                && !drawing(player.m_20148_())
                && Math.min(
                CustomSword.getRiftEnergy(stack),
                AttunementSnapshot.capture(player).maxEnergy()
        ) > 0;
    }

    /**
     * True while the player's latest cast is still live and the server tick has not yet reached
     * sheathedTick.
     */
    private static boolean drawing(UUID playerId) {
        DimensionalSlashCast cast = ACTIVE_CASTS.get(playerId);
        return cast != null
                && LIVE_CASTS.contains(cast)
                && cast.server.m_129921_() < cast.sheathedTick;
    }

    /**
     * Tells only the requesting player's client that the stance or release was refused.
     */
    public static void refuse(ServerPlayer player) {
        ModMessages.sendToPlayer(CelestialRiftIaiPacket.refuse(player.m_19879_()), player);
    }

    /**
     * Taking a stance discards any running combo, so its pending steps find no matching sequence
     * and stop.
     */
    public static void stanceTaken(ServerPlayer player) {
        ACTIVE_COMBOS.remove(player.m_20148_());
        player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_() + 1.0D,
                player.m_20189_(),
                CelestialRiftSounds.STANCE.get(),
                SoundSource.PLAYERS,
                0.8F,
                1.0F
        );
    }

    /**
     * Re-runs the stance check at release time, because energy, the held item or a running draw
     * may have changed since. On failure the player is refused and nothing is spent.
     */
    public static void releaseIai(ServerPlayer player, ItemStack stack, int timing) {
        if (!canTakeStance(player, stack)) {
            refuse(player);
            return;
        }

        // The attunement snapshot is based only on the decisions active at strike time.
        AttunementSnapshot attunement = AttunementSnapshot.capture(player);
        int appearanceProfile = CelestialRiftAppearanceResolver.visualProfile(stack);
        // Energy spent is capped by attunement. For example, 4 stored without the flash decision
        // spends 3.
        int requestedEnergy = Math.min(CustomSword.getRiftEnergy(stack), attunement.maxEnergy());

        TrainingGroundManager.recordCast(player, "celestial_rift.dimensional");

        // Celestial Rift keeps one energy when more than three were spent.
        CustomSword.setRiftEnergy(stack,
                attunement.celestialRift() && requestedEnergy > 3 ? 1 : 0);

        // Marks the inventory changed and broadcasts the menu, so the client sees the new energy
        // value at once.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // Cut count scales with energy: 3 energy at 4 per energy gives 12 cuts, and 5 energy with
        // flash at 5 per energy gives 25.
        int totalCuts = requestedEnergy * attunement.strikesPerEnergy();
        int interval = CelestialRiftIaiTimeline.interval(requestedEnergy);
        // Radius grows by 2 blocks per energy from 3.5, so 3 energy gives 9.5.
        double range = 3.5D + requestedEnergy * 2.0D;
        // Empowered only when celestial rift is active and the full cap was spent. With flash, 5
        // energy gives 13.5, then 16.875 after the 25 percent boost.
        boolean empowered = attunement.celestialRift() && requestedEnergy >= attunement.maxEnergy();
        if (empowered) {
            range *= 1.25D;
        }
        boolean perfect = CelestialRiftIaiTimeline.perfect(timing);
        ServerLevel level = player.m_284548_();
        // The seed mixes game time with the low bits of the UUID. It goes out in every cast packet
        // and also seeds each cut's random placement.
        long seed = level.m_46467_() * 67L ^ player.m_20148_().getLeastSignificantBits();
        DimensionalSlashCast cast = new DimensionalSlashCast(
                player.m_20194_(), player.m_20148_(), level.m_46472_(), stack, attunement,
                requestedEnergy, totalCuts, range, empowered, appearanceProfile,
                player.m_20182_(), player.m_19879_(), seed, perfect, interval);
        // The draw lock ends one tick before the resolve offset.
        cast.sheathedTick = player.m_20194_().m_129921_()
                + CelestialRiftIaiTimeline.resolveAt(totalCuts, interval) - 1;
        // Both structures are filled before any cut is scheduled, because every cut step first
        // checks LIVE_CASTS.
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        LIVE_CASTS.add(cast);

        // Broadcast radius is at least 64 blocks and widens to range plus 32 for large casts. The
        // cut and resolve packets reuse the same rule.
        ModMessages.sendToAllAround(CelestialRiftIaiPacket.release(
                player.m_19879_(),
                seed,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                (float) range,
                requestedEnergy,
                totalCuts,
                interval,
                perfect,
                empowered,
                appearanceProfile
        ), level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), Math.max(64.0D, range + 32.0D));

        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                CelestialRiftSounds.DRAW.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (perfect) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    CelestialRiftSounds.PERFECT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // One task per cut, at the timeline's offset for its index. Cuts only tally targets and
        // send effects; damage waits for the resolve step.
        for (int i = 0; i < totalCuts; i++) {
            final int cutIndex = i;
            DelayedTaskScheduler.scheduleActivePlayerTask(
                    player,
                    CelestialRiftIaiTimeline.cutAt(i, interval),
                    p -> executeCut(cast, cutIndex)
            );
        }

        // Resolve follows the last cut. The finish task trails it by 8 ticks, later than the
        // staggered hits of at most 2 ticks, so their recorded damage is in place before the burst
        // reads it.
        int resolveAt = CelestialRiftIaiTimeline.resolveAt(totalCuts, interval);
        DelayedTaskScheduler.scheduleActivePlayerTask(
                player,
                resolveAt,
                p -> resolveIai(cast)
        );

        // endCast is also handed to the scheduler as a second callback, giving a path that clears
        // the cast without running the burst.
        DelayedTaskScheduler.scheduleActivePlayerTask(
                player,
                resolveAt + 8,
                p -> finishDimensionalSlash(cast),
                () -> endCast(cast)
        );
    }

    /**
     * Tallies one cut against each valid target around the cast origin and sends the cut effect.
     * It returns at once if the cast has ended or the caster has left, died or changed dimension.
     */
    private static void executeCut(DimensionalSlashCast cast, int cutIndex) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 origin = cast.origin;
        // The box is range wide horizontally and at least 3 blocks tall (0.55 of range when
        // larger). The filter then trims it to a sphere of radius range around the origin fixed at
        // release, not around the player's current position.
        AABB area = new AABB(origin, origin)
                .m_82377_(cast.range, Math.max(3.0D, cast.range * 0.55D), cast.range);

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, target ->
                isValidTarget(player, target)
                        && target.m_20182_().m_82557_(origin) <= cast.range * cast.range
                        && DoriaSanctuaryRules.checkEntities(player, player, target).allowed()
        );

        // Each target in range gains one count per cut, so a target present for all 12 cuts is
        // struck 12 times at resolve.
        for (LivingEntity target : targets) {
            cast.addCut(target);
        }
        // A fresh generator per cut, seeded from the cast seed plus index times 7919, so a cut's
        // placement depends only on those two values.
        RandomSource random = RandomSource.m_216335_(cast.seed + cutIndex * 7919L);
        Vec3 point;
        if (!targets.isEmpty()) {
            // The effect point cycles through the targets by cut index. It lands within 40 percent
            // of the target's width to either side and 30 to 80 percent of the way up its height.
            LivingEntity target = targets.get(cutIndex % targets.size());
            point = target.m_20182_().m_82520_(
                    (random.m_188500_() - 0.5D) * target.m_20205_() * 0.8D,
                    target.m_20206_() * (0.30D + random.m_188500_() * 0.50D),
                    (random.m_188500_() - 0.5D) * target.m_20205_() * 0.8D
            );
        } else {
            // With no target, the point falls 20 to 95 percent of range out at a random angle, 0.6
            // to 2.4 blocks up.
            double distance = cast.range * (0.20D + random.m_188500_() * 0.75D);
            double angle = random.m_188500_() * ((Math.PI) * 2.0D);
            point = origin.m_82520_(Math.cos(angle) * distance,
                    0.6D + random.m_188500_() * 1.8D,
                    Math.sin(angle) * distance);
        }
        float rotation = (float) ((random.m_188500_()) * ((Math.PI) * 2.0D));
        float rotationSpeed = (float) ((random.m_188500_() - 0.5D) * 1.9D);
        // Slash length is 2.4 to 3.8 plus 0.12 per energy.
        float length = (float) (2.4D + random.m_188500_() * 1.4D + cast.energy * 0.12D);
        // Cut index and total are clamped to 63 and 64 in the packet.
        ModMessages.sendToAllAround(
                CelestialRiftIaiPacket.cut(
                        cast.casterId,
                        cast.seed,
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        rotation,
                        rotationSpeed,
                        length,
                        Math.min(63, cutIndex),
                        Math.min(64, cast.strikeCount),
                        cast.energy,
                        cast.perfect,
                        cast.appearanceProfile
                ),
                level.m_46472_(),
                point.f_82479_,
                point.f_82480_,
                point.f_82481_,
                Math.max(64.0D, cast.range + 32.0D)
        );
        // Pitch climbs from 0.94 on the first cut to 1.08 on the last. Math.max keeps a single-cut
        // cast from dividing by zero.
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                CelestialRiftSounds.CUT.get(), SoundSource.PLAYERS, 0.5F,
                0.94F + 0.14F * ((float) cutIndex / Math.max(1, cast.strikeCount - 1)));
    }

    /**
     * Sends the resolve effect and sounds, then converts each tallied target into hits, nearest
     * first.
     */
    private static void resolveIai(DimensionalSlashCast cast) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 origin = cast.origin;
        ModMessages.sendToAllAround(
                CelestialRiftIaiPacket.resolve(
                        cast.casterId,
                        cast.seed,
                        origin.f_82479_,
                        origin.f_82480_,
                        origin.f_82481_,
                        (float) cast.range,
                        cast.energy,
                        cast.perfect,
                        cast.appearanceProfile
                ),
                level.m_46472_(),
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                Math.max(64.0D, cast.range + 32.0D)
        );
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                CelestialRiftSounds.CLICK.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_,
                CelestialRiftSounds.RESOLVE.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        // The burst effect needs celestial rift and at least one tallied target.
        if (cast.attunement.celestialRift() && !cast.cuts.isEmpty()) {
            ModMessages.sendToAllAround(
                    CelestialRiftIaiPacket.burst(
                            cast.casterId,
                            cast.seed,
                            origin.f_82479_,
                            origin.f_82480_,
                            origin.f_82481_,
                            (float) cast.range,
                            cast.energy,
                            8,
                            cast.appearanceProfile
                    ),
                    level.m_46472_(),
                    origin.f_82479_,
                    origin.f_82480_,
                    origin.f_82481_,
                    Math.max(72.0D, cast.range + 40.0D)
            );
        }

        // Sorted by squared distance from the origin to where each target was last seen during the
        // cuts.
        List<CutRecord> orderedCuts = new ArrayList<>(cast.cuts.values());
        orderedCuts.sort(Comparator.comparingDouble(record ->
                record.lastSeen.m_82557_(origin)));
        int rank = 0;
        for (CutRecord cut : orderedCuts) {
            // Delay grows with distance as a fraction of range and is capped at 2 ticks. With
            // range 9.5, a target 2 blocks out (0.63) is hit now, 4 blocks out (1.26) after 1
            // tick, and 9 blocks out (2.84) after 2 ticks.
            int delay = (int) Math.min(2.0D, Math.floor(
                    3.0D * Math.sqrt(cut.lastSeen.m_82557_(origin))
                            / Math.max(1.0D, cast.range)));
            // Only the 32 nearest targets send a hit effect packet, but all of them still take
            // damage.
            boolean visibleBurst = rank++ < 32;
            if (delay <= 0) {
                applyCuts(cast, cut, visibleBurst);
            } else {
                DelayedTaskScheduler.scheduleActivePlayerTask(
                        player,
                        delay,
                        p -> applyCuts(cast, cut, visibleBurst)
                );
            }
        }
    }

    /**
     * Deals one tallied target its hits. The target is first looked up again by UUID, and the harm
     * and sanctuary rules are re-checked from the cast origin, since it may have moved, died or
     * been unloaded since the cuts.
     */
    private static void applyCuts(DimensionalSlashCast cast, CutRecord cut, boolean visibleBurst) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (!(level.m_8791_(cut.targetId) instanceof LivingEntity target)
                || !CombatTargetingService.canHarmIncludingNeutral(player, target)
                || !DoriaSanctuaryRules.checkEntityFromPosition(
                        player, level, cast.origin, target).allowed()) {
            return;
        }
        // Corrosion with a live void mark gives 1.3, a perfect release gives 1.2, and both
        // together give 1.56. Damage per hit is computed once here and reused for every pair.
        float multiplier = (cast.attunement.corrosion() && hasVoidMark(player, target) ? 1.3F : 1.0F)
                * (cast.perfect ? 1.20F : 1.0F);
        float hitDamage = PlayerAttackDamageService.calculateWeaponDamage(
                player,
                target,
                cast.weapon,
                multiplier
        ).total();
        DamageSource physical = player.m_269291_().m_269075_(player);
        DamageSource magical = magicSource(level, player);
        // Health plus absorption and the training recorder's total are both sampled before the
        // hits, so the damage actually dealt can be measured afterwards.
        float beforeHealth = effectiveHealth(target);
        float beforeRecorded = TrainingGroundManager.recordedDamage(target);
        Vec3 beforeMotion = target.m_20184_();
        // Each count is a physical hit followed by a magic hit of the same amount, with
        // invulnerability ticks cleared before each so both register. The loop stops as soon as
        // the target dies.
        for (int i = 0; i < cut.count && target.m_6084_(); i++) {
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player, "celestial_rift.dimensional.physical")) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, physical, hitDamage);
            }
            if (!target.m_6084_()) {
                break;
            }
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player, "celestial_rift.dimensional.magic")) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, magical, hitDamage);
            }
        }
        // Keeps only 15 percent of the horizontal and 25 percent of the vertical motion that the
        // hits added, so many paired hits do not fling the target.
        Vec3 momentum = target.m_20184_().m_82546_(beforeMotion);
        target.m_20256_(beforeMotion.m_82520_(
                momentum.f_82479_ * 0.15D,
                momentum.f_82480_ * 0.25D,
                momentum.f_82481_ * 0.15D));
        // Flags the velocity change so it is sent to clients.
        target.f_19864_ = true;
        float afterRecorded = TrainingGroundManager.recordedDamage(target);
        // Prefers the training recorder's difference when both readings are finite, and otherwise
        // falls back to the drop in health plus absorption. Either result is clamped at zero.
        float damage = Float.isFinite(beforeRecorded) && Float.isFinite(afterRecorded)
                ? Math.max(0.0F, afterRecorded - beforeRecorded)
                : Math.max(0.0F, beforeHealth - effectiveHealth(target));
        // Only positive damage feeds the later celestial rift burst.
        if (damage > 0.0F) {
            cast.recordDamage(target, damage);
        }
        // Crack effect at the target's mid-height, carrying the cut count clamped to 255.
        if (visibleBurst) {
            Vec3 crack = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            ModMessages.sendToAllAround(
                    CelestialRiftIaiPacket.hit(
                            cast.casterId,
                            cast.seed,
                            crack.f_82479_,
                            crack.f_82480_,
                            crack.f_82481_,
                            Math.min(255, cut.count),
                            cast.energy,
                            cast.perfect,
                            cast.appearanceProfile
                    ),
                    level.m_46472_(),
                    crack.f_82479_,
                    crack.f_82480_,
                    crack.f_82481_,
                    64.0D
            );
        }
    }

    /**
     * Combos need a living, non-spectating player who is not using an item, has no draw in
     * progress, and holds any stack of this sword in the main hand.
     */
    private static boolean canStartAttack(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && !drawing(player.m_20148_())
                && player.m_21205_().m_41720_() instanceof CustomSword;
    }

    /**
     * Runs one combo step. A stale sequence exits quietly, while an invalid caster also clears its
     * sequence so the later steps stop too.
     */
    private static void executeComboAttack(ComboSequence sequence, int step) {
        if (ACTIVE_COMBOS.get(sequence.playerId) != sequence) {
            return;
        }
        // The player is looked up again by UUID on each step, since the earlier reference may no
        // longer be online.
        ServerPlayer player = sequence.server.m_6846_().m_11259_(sequence.playerId);
        if (!isValidComboCaster(player, sequence)) {
            ACTIVE_COMBOS.remove(sequence.playerId, sequence);
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 position = player.m_20182_();
        float rotation = player.m_146908_();
        AttunementSnapshot attunement = sequence.attunement;
        ModMessages.sendToTrackingAndSelf(new CelestialRiftAnimationPacket(
                player.m_19879_(), step, ANIMATION_TICKS[step]), player);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        AttackResult result = applyAttack(player, step, attunement.comboMultiplier(step));
        // Step 3 is the finisher, and its extra effects run only if it hit someone. Corrosion
        // marks each target it hit.
        if (step == 3 && !result.hitTargets().isEmpty()) {
            if (attunement.corrosion()) {
                for (LivingEntity target : result.hitTargets()) {
                    markVoidTarget(player, target, sequence.appearanceProfile);
                }
            }
            // Shadow departure queues an afterimage beyond the primary target.
            if (attunement.shadowDeparture() && result.primaryTarget() != null) {
                scheduleShadowAfterimage(player, result.primaryTarget(), sequence.appearanceProfile);
            }
            // The finisher refunds one rift energy, or two with shadow departure, then syncs the
            // inventory.
            CustomSword.addRiftEnergy(player.m_21205_(), player,
                    attunement.shadowDeparture() ? 2 : 1);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }

        // The sound and the attack-strength reset run on every step, whether it hit or missed.
        playImpactSound(level, position, step);
        player.m_36334_();
    }

    /**
     * Beyond the start checks, the player must be found, still be in the combo's dimension, and
     * still hold the very stack instance the combo began with.
     */
    private static boolean isValidComboCaster(ServerPlayer player, ComboSequence sequence) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && player.m_284548_().m_46472_().equals(sequence.dimension)
                && player.m_21205_() == sequence.weapon
                && player.m_21205_().m_41720_() instanceof CustomSword
                && !drawing(player.m_20148_());
    }

    /**
     * Hits each valid target in this step's arc. Returns the targets actually damaged, plus the
     * one most squarely in front.
     */
    private static AttackResult applyAttack(ServerPlayer player, int step, float damageMultiplier) {
        // Training cast ids are 1-based, so step 0 records combo.1.
        String castId = "celestial_rift.combo." + (step + 1);
        TrainingGroundManager.recordCast(player, castId);
        Vec3 origin = player.m_146892_();
        // Facing is flattened to the horizontal plane. Looking straight up or down leaves almost
        // nothing, so the yaw alone then gives the direction.
        Vec3 horizontalLook = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (horizontalLook.m_82556_() < 0.0001D) {
            horizontalLook = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        Vec3 forward = horizontalLook.m_82541_();

        double range = RANGES[step];
        // Coarse box: the player's box grown by range sideways and 2.25 up and down. isInsideArc
        // then applies the real cone.
        AABB area = player.m_20191_().m_82377_(range, 2.25D, range);
        List<LivingEntity> candidates = player.m_284548_().m_6443_(
                LivingEntity.class, area, target -> isValidTarget(player, target)
                        && isInsideArc(origin, forward, target, range, HALF_ANGLES[step])
        );

        ItemStack weapon = player.m_21205_();
        int fireLevel = EnchantmentHelper.m_44914_(player);
        int knockbackLevel = EnchantmentHelper.m_44894_(player);
        List<LivingEntity> hits = new ArrayList<>();
        LivingEntity primaryTarget = null;
        double primaryScore = -Double.MAX_VALUE;
        for (LivingEntity target : candidates) {
            // Sanctuary rules are checked per target inside the loop, so a blocked target is
            // skipped without affecting the others.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            float damage = PlayerAttackDamageService.calculateWeaponDamage(
                    player,
                    target,
                    weapon,
                    damageMultiplier
            ).total();
            // Invulnerability ticks are cleared so that a target hit moments earlier still takes
            // this hit.
            target.f_19802_ = 0;
            boolean hit;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, castId)) {
                hit = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        player.m_269291_().m_269075_(player),
                        damage
                );
            }
            // A target whose hurt call returns false gets no effects and cannot become the primary
            // target.
            if (!hit) {
                continue;
            }

            hits.add(target);
            Vec3 targetDirection = target.m_20191_().m_82399_().m_82546_(origin)
                    .m_82542_(1.0D, 0.0D, 1.0D);
            // The score is the cosine between forward and the flattened direction, minus a tiny
            // distance-squared term that breaks ties toward nearer targets. A target directly
            // above or below the eye scores 1.
            double directionScore = targetDirection.m_82556_() < 0.0001D
                    ? 1.0D
                    : forward.m_82526_(targetDirection.m_82541_()) - targetDirection.m_82556_() * 0.0001D;
            if (directionScore > primaryScore) {
                primaryScore = directionScore;
                primaryTarget = target;
            }
            // Fire aspect sets the target on fire for 4 seconds per level.
            if (fireLevel > 0) {
                target.m_20254_(fireLevel * 4);
            }
            // Runs the library's post-hurt and post-damage enchantment hooks between the target
            // and the player.
            EnchantmentHelper.m_44823_(target, player);
            EnchantmentHelper.m_44896_(player, target);
            // Knockback is 0.55 on the finisher and 0.22 otherwise, plus 0.35 per knockback level.
            // Passing minus forward pushes the target along the player's facing.
            float knockback = step == 3 ? 0.55F : 0.22F;
            target.m_147240_(knockback + knockbackLevel * 0.35F, -forward.f_82479_, -forward.f_82481_);
            if (step == 3) {
                // The finisher also applies a 35-tick effect at amplifier 0 to each target it
                // hits.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0));
            }
        }
        // The hit list is copied, so callers get an unmodifiable list.
        return new AttackResult(List.copyOf(hits), primaryTarget);
    }

    /**
     * Runs the celestial rift burst at most once. endCast sits in finally, so the cast is cleared
     * even if the burst throws.
     */
    private static void finishDimensionalSlash(DimensionalSlashCast cast) {
        if (!LIVE_CASTS.contains(cast)) {
            return;
        }
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            return;
        }
        try {
            if (cast.attunement.celestialRift()) {
                resolveCelestialRiftBurst(player, cast);
            }
        } finally {
            endCast(cast);
        }
    }

    /**
     * Dropping the cast from LIVE_CASTS cancels its remaining steps. The two-argument remove
     * leaves a newer cast by the same player in place.
     */
    private static void endCast(DimensionalSlashCast cast) {
        LIVE_CASTS.remove(cast);
        ACTIVE_CASTS.remove(cast.playerId, cast);
    }

    /**
     * Hits each target that took cast damage with a magic burst of 30 percent of that damage; for
     * example, 20 recorded damage becomes a 6 burst. The two sounds play only when some damage was
     * recorded.
     */
    private static void resolveCelestialRiftBurst(ServerPlayer player, DimensionalSlashCast cast) {
        if (!cast.damageByTarget.isEmpty()) {
            Vec3 origin = cast.origin;
            player.m_284548_().m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_,
                    CelestialRiftSounds.DRAW.get(), SoundSource.PLAYERS, 1.3F, 0.75F);
            player.m_284548_().m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_,
                    CelestialRiftSounds.RESOLVE.get(), SoundSource.PLAYERS, 1.0F, 0.80F);
        }
        for (DamageRecord record : cast.damageByTarget.values()) {
            // Each target is looked up in the dimension where it was last damaged. A missing
            // level, a missing entity or no harm permission skips it, as do a non-positive amount
            // and a sanctuary refusal.
            ServerLevel level = cast.server.m_129880_(record.dimension);
            if (level == null || !(level.m_8791_(record.targetId) instanceof LivingEntity target)
                    || !CombatTargetingService.canHarmIncludingNeutral(player, target)) {
                continue;
            }
            float burst = record.damage * 0.30F;
            if (burst <= 0.0F) {
                continue;
            }
            if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, cast.origin, target)
                    .allowed()) {
                continue;
            }
            // Invulnerability is cleared so the burst lands right after the staggered hits.
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player, "celestial_rift.dimensional.burst")) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        magicSource(level, player),
                        burst
                );
            }
            level.m_6263_(null, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(),
                    CelestialRiftSounds.CUT.get(), SoundSource.PLAYERS, 0.4F, 0.80F);
        }
    }

    /**
     * Returns the caster only while the cast is live and the player is online, alive and in the
     * cast's dimension. Any other case ends the cast, so later steps also stop.
     */
    private static ServerPlayer resolveActiveCaster(DimensionalSlashCast cast) {
        if (!LIVE_CASTS.contains(cast)) {
            return null;
        }
        ServerPlayer player = cast.server.m_6846_().m_11259_(cast.playerId);
        if (player == null
                || !player.m_6084_()
                || !player.m_284548_().m_46472_().equals(cast.dimension)) {
            endCast(cast);
            return null;
        }
        return player;
    }

    /**
     * Builds a magic-type damage source from the level's registry, attributed to the player. It is
     * used for the second hit of each pair and for the burst.
     */
    private static DamageSource magicSource(ServerLevel level, ServerPlayer player) {
        return new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(DamageTypes.f_268515_),
                player
        );
    }

    /**
     * Counts absorption as well, so damage soaked by absorption still counts as dealt.
     */
    private static float effectiveHealth(LivingEntity target) {
        return target.m_21223_() + target.m_6103_();
    }

    /**
     * Sets or refreshes the mark to expire 200 ticks of game time from now, after first dropping
     * this player's marks that have already expired. Then sends the mark effect 0.25 blocks above
     * the target's head.
     */
    private static void markVoidTarget(ServerPlayer player, LivingEntity target, int appearanceProfile) {
        long expiry = player.m_284548_().m_46467_() + VOID_MARK_DURATION_TICKS;
        Map<UUID, Long> marks = VOID_MARKS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        marks.entrySet().removeIf(entry -> entry.getValue() < player.m_284548_().m_46467_());
        marks.put(target.m_20148_(), expiry);

        ServerLevel level = player.m_284548_();
        Vec3 anchor = target.m_20182_().m_82520_(0.0D, target.m_20206_() + 0.25D, 0.0D);
        long seed = level.m_46467_() * 43L ^ target.m_20148_().getLeastSignificantBits();
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(
                        5,
                        anchor.f_82479_,
                        anchor.f_82480_,
                        anchor.f_82481_,
                        seed,
                        0.58F,
                        0.0F,
                        1,
                        false,
                        appearanceProfile,
                        0,
                        1
                ),
                level.m_46472_(),
                anchor.f_82479_,
                anchor.f_82480_,
                anchor.f_82481_,
                48.0D
        );
    }

    /**
     * A mark is valid up to and including its expiry tick. An expired mark is removed when read,
     * and the player's inner map is dropped once it is empty.
     */
    private static boolean hasVoidMark(ServerPlayer player, LivingEntity target) {
        Map<UUID, Long> marks = VOID_MARKS.get(player.m_20148_());
        if (marks == null) {
            return false;
        }
        long currentTime = player.m_284548_().m_46467_();
        Long expiry = marks.get(target.m_20148_());
        if (expiry == null) {
            return false;
        }
        if (expiry < currentTime) {
            marks.remove(target.m_20148_());
            if (marks.isEmpty()) {
                VOID_MARKS.remove(player.m_20148_());
            }
            return false;
        }
        return true;
    }

    /**
     * Places an afterimage 1.15 blocks beyond the target, along the flattened direction from
     * player to target, and schedules its hit 5 ticks later.
     */
    private static void scheduleShadowAfterimage(ServerPlayer player, LivingEntity target,
                                                 int appearanceProfile) {
        Vec3 direction = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 0.0001D) {
            // When player and target share a column, the look direction is used instead and
            // flattened on the next line.
            direction = player.m_20154_();
        }
        Vec3 horizontal = direction.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 afterimagePosition = target.m_20182_().m_82549_(horizontal.m_82490_(1.15D));
        ServerLevel level = player.m_284548_();
        spawnShadowAfterimage(level, afterimagePosition, horizontal, false, appearanceProfile);
        MinecraftServer server = player.m_20194_();
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = level.m_46472_();
        // The weapon is copied now, so the delayed hit uses the stack as it was at the finisher.
        ItemStack weaponSnapshot = player.m_21205_().m_41777_();
        DelayedTaskScheduler.scheduleActivePlayerTask(
                player,
                SHADOW_AFTERIMAGE_DELAY_TICKS,
                p -> executeShadowAfterimage(
                        server,
                        playerId,
                        dimension,
                        weaponSnapshot,
                        afterimagePosition,
                        horizontal,
                        appearanceProfile
                )
        );
    }

    /**
     * Does nothing if the player is gone, dead or in another dimension. Otherwise deals 0.6 weapon
     * damage to each valid target whose box centre lies within 2.5 blocks of the afterimage (6.25
     * is 2.5 squared), then sends the impact effect and two sounds.
     */
    private static void executeShadowAfterimage(MinecraftServer server, UUID playerId,
                                                ResourceKey<Level> dimension, ItemStack weapon,
                                                Vec3 position, Vec3 direction,
                                                int appearanceProfile) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(dimension)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        AABB area = new AABB(position, position).m_82377_(2.5D, 1.8D, 2.5D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate)
                        && candidate.m_20191_().m_82399_().m_82557_(position) <= 6.25D)) {
            if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, position, target)
                    .allowed()) {
                continue;
            }
            float damage = PlayerAttackDamageService.calculateWeaponDamage(
                    player,
                    target,
                    weapon,
                    0.6F
            ).total();
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player, "celestial_rift.shadow")) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        player.m_269291_().m_269075_(player),
                        damage
                );
            }
        }
        spawnShadowAfterimage(level, position, direction, true, appearanceProfile);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.55F, 1.45F);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.80F, 0.72F);
    }

    private static void spawnShadowAfterimage(ServerLevel level, Vec3 position, Vec3 direction,
                                              boolean impact, int appearanceProfile) {
        // Only the impact form sends an effect packet.
        if (!impact) {
            return;
        }
        // The effect seed comes from game time and the position.
        long seed = level.m_46467_() * 79L
                ^ Double.doubleToLongBits(position.f_82479_ * 0.31D + position.f_82481_);
        // Yaw in radians, computed from the direction's x and z.
        float yaw = (float) Math.atan2(direction.f_82481_, direction.f_82479_);
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(
                        3,
                        position.f_82479_,
                        position.f_82480_ + 0.95D,
                        position.f_82481_,
                        seed,
                        4.8F,
                        yaw,
                        2,
                        false,
                        appearanceProfile,
                        0,
                        1
                ),
                level.m_46472_(),
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                48.0D
        );
    }

    /**
     * Needs harm permission, neutral mobs included, and line of sight from the player.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return CombatTargetingService.canHarmIncludingNeutral(player, target)
                && player.m_142582_(target);
    }

    /**
     * Cone test on the target's box centre relative to the eye. It fails if the centre is more
     * than 2.35 blocks above or below, or if the horizontal distance is over range or under
     * 0.0001, where no direction exists. Otherwise the cosine to forward must reach the cosine of
     * the half-angle, about 0.62 for step 0 at 52 degrees.
     */
    private static boolean isInsideArc(Vec3 origin, Vec3 forward, LivingEntity target,
                                       double range, double halfAngleDegrees) {
        Vec3 toSurface = target.m_20191_().m_82399_().m_82546_(origin);
        if (Math.abs(toSurface.f_82480_) > 2.35D) {
            return false;
        }
        Vec3 horizontal = new Vec3(toSurface.f_82479_, 0.0D, toSurface.f_82481_);
        double distance = horizontal.m_82553_();
        if (distance < 0.0001D || distance > range) {
            return false;
        }
        double cosine = forward.m_82526_(horizontal.m_82490_(1.0D / distance));
        return cosine >= Math.cos(Math.toRadians(halfAngleDegrees));
    }

    /**
     * The three quick steps get higher pitches; the finisher is louder, lower and adds a second
     * sound.
     */
    private static void playImpactSound(ServerLevel level, Vec3 position, int step) {
        float pitch = switch (step) {
            case 0 -> 1.42F;
            case 1 -> 1.62F;
            case 2 -> 1.22F;
            default -> 0.66F;
        };
        float volume = step == 3 ? 1.25F : 0.90F;
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, volume, pitch);
        if (step == 3) {
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.75F, 0.70F);
        }
    }

    /**
     * Login, logout and dimension change all clear the player's combo, cast and marks, which
     * cancels pending steps through the identity and liveness checks.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Server stop empties every map, so no entry outlives the server that created it.
        ACTIVE_COMBOS.clear();
        ACTIVE_CASTS.clear();
        LIVE_CASTS.clear();
        VOID_MARKS.clear();
    }

    /**
     * Removes this player's combo and casts, the marks the player owns, and the marks other
     * players hold on this player as a target.
     */
    private static void clearPlayerRuntimeState(UUID playerId) {
        ACTIVE_COMBOS.remove(playerId);
        ACTIVE_CASTS.remove(playerId);
        LIVE_CASTS.removeIf(cast -> cast.playerId.equals(playerId));
        VOID_MARKS.remove(playerId);
        for (Map<UUID, Long> marks : VOID_MARKS.values()) {
            marks.remove(playerId);
        }
    }

    /**
     * Combo context frozen at request time; the steps compare the held stack against weapon by
     * reference.
     */
    private record ComboSequence(
            MinecraftServer server,
            UUID playerId,
            ResourceKey<Level> dimension,
            ItemStack weapon,
            AttunementSnapshot attunement,
            int appearanceProfile
    ) {
    }

    private record AttackResult(List<LivingEntity> hitTargets, LivingEntity primaryTarget) {
    }

    /**
     * The six attunement decisions, numbered 1 to 6, are read once per combo or cast, so changes
     * mid-move do not apply.
     */
    private record AttunementSnapshot(
            boolean corrosion,
            boolean shadowDeparture,
            boolean riftExpansion,
            boolean flash,
            boolean penetration,
            boolean celestialRift
    ) {
        private static AttunementSnapshot capture(ServerPlayer player) {
            return new AttunementSnapshot(
                    active(player, 1),
                    active(player, 2),
                    active(player, 3),
                    active(player, 4),
                    active(player, 5),
                    active(player, 6)
            );
        }

        private static boolean active(ServerPlayer player, int decision) {
            return ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", decision);
        }

        /**
         * Rift expansion and penetration each add 0.15. With both, the light steps use 0.63 and
         * the finisher 1.30.
         */
        private float comboMultiplier(int step) {
            float multiplier = BASE_DAMAGE_MULTIPLIERS[step];
            if (riftExpansion) {
                multiplier += 0.15F;
            }
            if (penetration) {
                multiplier += 0.15F;
            }
            return multiplier;
        }

        /**
         * Flash raises the energy cap from 3 to 5.
         */
        private int maxEnergy() {
            return flash ? 5 : 3;
        }

        /**
         * Flash also raises cuts per energy from 4 to 5.
         */
        private int strikesPerEnergy() {
            return flash ? 5 : 4;
        }
    }

    /**
     * Per-release state shared by the cut, resolve, hit and finish steps. The cut tally and the
     * damage totals fill in over time, both kept in first-seen order.
     */
    private static final class DimensionalSlashCast {
        private final MinecraftServer server;
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final ItemStack weapon;
        private final AttunementSnapshot attunement;
        private final int energy;
        private final int strikeCount;
        private final double range;
        private final boolean empowered;
        private final int appearanceProfile;
        private final Map<UUID, DamageRecord> damageByTarget = new LinkedHashMap<>();
        private final Vec3 origin;
        private final int casterId;
        private final long seed;
        private final boolean perfect;
        private final int interval;
        /**
         * The only mutable scalar, set right after construction in releaseIai.
         */
        private int sheathedTick;
        private final Map<UUID, CutRecord> cuts = new LinkedHashMap<>();

        private DimensionalSlashCast(MinecraftServer server, UUID playerId,
                                     ResourceKey<Level> dimension, ItemStack weapon,
                                     AttunementSnapshot attunement, int energy,
                                     int strikeCount, double range, boolean empowered,
                                     int appearanceProfile, Vec3 origin, int casterId,
                                     long seed, boolean perfect, int interval) {
            this.server = server;
            this.playerId = playerId;
            this.dimension = dimension;
            this.weapon = weapon;
            this.attunement = attunement;
            this.energy = energy;
            this.strikeCount = strikeCount;
            this.range = range;
            this.empowered = empowered;
            this.appearanceProfile = appearanceProfile;
            this.origin = origin;
            this.casterId = casterId;
            this.seed = seed;
            this.perfect = perfect;
            this.interval = interval;
        }

        /**
         * The first cut creates the record; each cut adds one and updates where the target stood.
         */
        private void addCut(LivingEntity target) {
            CutRecord cut = cuts.computeIfAbsent(target.m_20148_(), CutRecord::new);
            cut.count++;
            cut.lastSeen = target.m_20182_();
        }

        /**
         * Totals damage per target across hits and keeps the dimension of the latest hit for the
         * burst lookup.
         */
        private void recordDamage(LivingEntity target, float damage) {
            damageByTarget.compute(target.m_20148_(), (targetId, existing) -> {
                if (existing == null) {
                    return new DamageRecord(targetId, target.m_9236_().m_46472_(), damage);
                }
                existing.damage += damage;
                existing.dimension = target.m_9236_().m_46472_();
                return existing;
            });
        }
    }

    private static final class CutRecord {
        private final UUID targetId;
        private int count;
        /**
         * Starts at the zero vector until the first cut overwrites it.
         */
        private Vec3 lastSeen = Vec3.f_82478_;

        private CutRecord(UUID targetId) {
            this.targetId = targetId;
        }
    }

    private static final class DamageRecord {
        private final UUID targetId;
        private ResourceKey<Level> dimension;
        private float damage;

        private DamageRecord(UUID targetId, ResourceKey<Level> dimension, float damage) {
            this.targetId = targetId;
            this.dimension = dimension;
            this.damage = damage;
        }
    }
}
