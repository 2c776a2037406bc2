/*
 * Keeps a per-player pool of guardian charges for holders of the guardian sword, and spends one
 * charge to stop an incoming projectile or a direct melee hit. Each block then schedules a delayed
 * counter strike against the attacker. The server player tick drives the work: it drops the state
 * when the sword is gone, clamps charges to the maximum, plays queued parry sounds, resolves
 * counters whose impact tick has come, regains one charge per recovery interval and scans around
 * the player for projectiles. Projectile and melee blocking share consume and triggerCounter; the
 * counter is shown at once but its damage lands on a later tick. State sits in a static map keyed
 * by player UUID and is removed on death, logout, dimension change and server stop.
 */
package com.example.mymod.tianshu;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuGuardianService {
    /**
     * Padding in blocks added around the player's bounding box for the per-tick projectile scan.
     */
    private static final double DEFENSE_RADIUS = 2.5D;
    /**
     * A counter is queued and resolved only while origin and target are within this many blocks;
     * both checks compare squared distances, so the limit is 16384.
     */
    private static final double MAX_COUNTER_DISTANCE = 128.0D;
    /**
     * Game ticks from queuing a counter until resolveDueCounters deals its damage.
     */
    private static final long COUNTER_IMPACT_DELAY = 15L;
    /**
     * Entries are created lazily by state() and removed by tick when the sword is missing, and by
     * the death, logout, dimension and server-stop handlers; isActive depends on an entry being
     * present.
     */
    private static final Map<UUID, GuardianState> STATES = new HashMap<>();
    // Set while the physical counter hit is dealt, so a shield block on that hit can be detected.
    private static final ThreadLocal<CounterShieldProbe> COUNTER_SHIELD_PROBE = new ThreadLocal<>();

    private TianshuGuardianService() {}

    /**
     * Returns zero when no state exists and does not create one.
     */
    public static int current(ServerPlayer player) { GuardianState state = STATES.get(player.m_20148_()); return state == null ? 0 : state.current; }

    /**
     * Base of four charges; attunement 2 adds one and attunement 6 adds two, so the result is 4,
     * 5, 6 or 7.
     */
    public static int maximum(ServerPlayer player) {
        int maximum = 4;
        if (TianshuItemData.hasAttunement(player, 2)) maximum++;
        if (TianshuItemData.hasAttunement(player, 6)) maximum += 2;
        return maximum;
    }

    /**
     * A freshly equipped sword reports inactive until tick or another caller creates the state
     * entry.
     */
    public static boolean isActive(ServerPlayer player) { return TianshuInventory.hasGuardianSword(player) && STATES.containsKey(player.m_20148_()); }

    /**
     * Creates the state if absent, fills it to the maximum and restarts the recovery countdown;
     * does nothing without the sword.
     */
    public static void refill(ServerPlayer player) {
        if (!TianshuInventory.hasGuardianSword(player)) return;
        GuardianState state = state(player);
        state.current = maximum(player);
        state.nextRecoveryAt = player.m_9236_().m_46467_() + recoveryTicks(player);
    }

    /**
     * Returns false when the sword is missing or the pool is already full; otherwise adds exactly
     * one charge and syncs with the flag set to true.
     */
    public static boolean restoreOne(ServerPlayer player) {
        if (!TianshuInventory.hasGuardianSword(player)) return false;
        GuardianState state = state(player);
        int maximum = maximum(player);
        if (state.current >= maximum) return false;
        state.current++;
        TianshuSyncService.sendIfNeeded(player, true);
        return true;
    }

    /**
     * Only lowers the count after the maximum shrinks; for example, losing attunement 6 with 7
     * charges leaves 5. No state is created here.
     */
    public static void refresh(ServerPlayer player) {
        GuardianState state = STATES.get(player.m_20148_());
        if (state != null) state.current = Math.min(state.current, maximum(player));
    }

    private static void tick(ServerPlayer player) {
        // Removing the entry means the next state() call starts a full pool, so putting the sword
        // away and back restores all charges.
        if (!TianshuInventory.hasGuardianSword(player)) {
            STATES.remove(player.m_20148_());
            return;
        }
        GuardianState state = state(player);
        int maximum = maximum(player);
        state.current = Math.min(state.current, maximum);
        long now = player.m_9236_().m_46467_();
        // Sounds and counters are handled before regeneration and scanning, so anything queued on
        // earlier ticks fires on its due tick.
        playDueParrySounds(player, state, now);
        resolveDueCounters(player, state, now);
        // While full, the countdown keeps being pushed ahead, so regeneration begins a whole
        // interval after the pool first drops below maximum.
        if (state.current >= maximum) {
            state.nextRecoveryAt = now + recoveryTicks(player);
        } else if (now >= state.nextRecoveryAt) {
            state.current++;
            state.nextRecoveryAt = now + recoveryTicks(player);
            TianshuSyncService.sendIfNeeded(player, false);
        }
        interceptThreats(player, state);
    }

    private static void interceptThreats(ServerPlayer player, GuardianState state) {
        // The scan still runs with zero charges when the formation is guarding, because formation
        // interception does not draw on this pool.
        if (state.current <= 0 && !TianshuFormationManager.isGuarding(player)) return;
        AABB area = player.m_20191_().m_82400_(DEFENSE_RADIUS);
        // Only live, non-removed projectiles in the padded box are checked. The formation gets the
        // first try, and the true flag selects the trajectory test in isThreat.
        for (Projectile projectile : player.m_284548_()
                .m_6443_(Projectile.class, area, entity -> entity.m_6084_() && !entity.m_213877_())) {
            if (TianshuFormationManager.tryInterceptProjectile(player, projectile, true)) continue;
            if (state.current <= 0) continue;
            interceptProjectile(player, state, projectile, true);
        }
        // The handled set is pruned only after it exceeds 128 entries, dropping UUIDs that the
        // level lookup no longer resolves.
        if (state.handledProjectiles.size() > 128) state.handledProjectiles.removeIf(uuid ->
                player.m_284548_().m_8791_(uuid) == null);
    }

    /**
     * Entry point for callers that already consider the projectile aimed at this player. It uses
     * the hostile-owner test instead of the trajectory test, and returns true when either the
     * formation or a charge stops the projectile.
     */
    public static boolean tryInterceptTargetedProjectile(ServerPlayer player, Projectile projectile) {
        if (projectile == null || projectile.m_213877_() || !projectile.m_6084_()) return false;
        if (TianshuFormationManager.tryInterceptProjectile(player, projectile, false)) return true;
        if (!TianshuInventory.hasGuardianSword(player)) return false;
        GuardianState state = state(player);
        return interceptProjectile(player, state, projectile, false);
    }

    private static boolean interceptProjectile(ServerPlayer player, GuardianState state, Projectile projectile,
                                               boolean allowNeutral) {
        // Nothing is blocked while GuanlanCombat reports waiting, and each projectile UUID is
        // blocked at most once.
        if (GuanlanCombat.isWaiting(player)) return false;
        if (state.current <= 0 || state.handledProjectiles.contains(projectile.m_20148_())) return false;
        if (!isProjectileThreat(player, projectile, allowNeutral)) return false;
        if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(projectile), projectile, player).allowed())
            return false;
        // The attacker is read before the projectile is handed to the player or removed below.
        LivingEntity attacker = projectileAttacker(projectile);
        if (!consume(player, state)) return false;
        state.handledProjectiles.add(projectile.m_20148_());
        // Awards the advancement when the estimated projectile damage is at least m_21223_ plus
        // m_6103_.
        if (projectileThreatDamage(player, projectile) >= player.m_21223_() + player.m_6103_()) {
            AdvancementHelper.awardAdvancement(player, "sword_before_body");
        }
        if (projectile instanceof CelestialArrowEntity) {
            AdvancementHelper.awardAdvancement(player, "heavenly_mandate_wait");
        } else if (projectile instanceof XuanDuSpearEntity) {
            AdvancementHelper.awardAdvancement(player, "immortal_edge_rejects_immortal_spear");
        }
        Vec3 projectilePosition = projectile.m_20182_();
        // The sword position is indexed by the remaining charges out of remaining plus one. For
        // example, 3 left after spending gives t = -1 + 2*3/3 = 1, the far end of the arc.
        Vec3 guardianPosition = visualGuardianOrigin(player, state.current, state.current + 1);
        long seed = player.m_217043_().m_188505_();
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.GUARD_BLOCK, guardianPosition,
                projectilePosition.m_82546_(guardianPosition),
                (float) Math.max(0.8D, guardianPosition.m_82554_(projectilePosition)),
                projectile.m_19879_(), seed), player);
        // Powered projectiles are reflected back and taken over; everything else is destroyed.
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            // Powered projectiles are sent back at 1.15 times their speed, and their acceleration
            // fields are set to a tenth of the new unit direction. If the reversed velocity is
            // near zero, the player's look vector is used instead.
            Vec3 reflected = projectile.m_20184_().m_82490_(-1.15D);
            CombatOwner.assign(projectile, player);
            projectile.m_20256_(reflected);
            Vec3 direction = reflected.m_82556_() < 1.0E-6D
                    ? player.m_20154_() : reflected.m_82541_();
            hurting.f_36813_ = direction.f_82479_ * 0.1D;
            hurting.f_36814_ = direction.f_82480_ * 0.1D;
            hurting.f_36815_ = direction.f_82481_ * 0.1D;
            projectile.f_19812_ = true;
        } else {
            projectile.m_146870_();
        }
        // The parry sound is queued four ticks ahead and played by playDueParrySounds.
        state.pendingParrySounds.add(player.m_9236_().m_46467_() + 4L);
        triggerCounter(player, state, attacker, projectilePosition, seed);
        return true;
    }

    /**
     * Prefers a living direct owner, then the online owner recorded by CombatOwner; returns null
     * when neither is living.
     */
    private static LivingEntity projectileAttacker(Projectile projectile) {
        if (projectile.m_19749_() instanceof LivingEntity livingOwner) return livingOwner;
        return CombatOwner.onlineOwner(projectile).filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast).orElse(null);
    }

    /**
     * Used only for the advancement check. The two custom projectiles report their own estimate;
     * arrows round up velocity length times m_36789_, so length 3 and 2 gives 6; anything else
     * counts as 0.
     */
    private static float projectileThreatDamage(ServerPlayer player, Projectile projectile) {
        if (projectile instanceof CelestialArrowEntity arrow) return arrow.guardianThreatDamage(player);
        if (projectile instanceof XuanDuSpearEntity spear) return spear.guardianThreatDamage(player);
        if (projectile instanceof AbstractArrow arrow) {
            return (float) Math.ceil(arrow.m_20184_().m_82553_() * arrow.m_36789_());
        }
        return 0.0F;
    }

    /**
     * Grand-judgment tridents never count; otherwise any living owner other than the player who
     * can be harmed counts, and a projectile with no owner does not.
     */
    private static boolean hasHostileOwner(ServerPlayer player, Projectile projectile) {
        if (projectile instanceof ThunderTridentEntity trident && trident.isGrandJudgment()) return false;
        LivingEntity attacker = projectileAttacker(projectile);
        return attacker != null && attacker != player && CombatTargetingService.canHarm(player, attacker);
    }

    /**
     * Neutral projectiles count too: an ownerless one passes the owner check, but the player's
     * own, near-still ones and those heading more than 60 degrees off the line to the player's
     * centre (dot product below 0.5) are rejected.
     */
    private static boolean isThreat(ServerPlayer player, Projectile projectile) {
        if (projectile instanceof ThunderTridentEntity trident && trident.isGrandJudgment()) return false;
        Vec3 velocity = projectile.m_20184_();
        if (velocity.m_82556_() < 1.0E-5D) return false;
        LivingEntity attacker = projectileAttacker(projectile);
        if (attacker != null && !CombatTargetingService.canHarm(player, attacker)) {
            return false;
        }
        if (projectile.m_19749_() == player) return false;
        Vec3 towardPlayer = player.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        if (towardPlayer.m_82556_() < 1.0E-5D || velocity.m_82541_().m_82526_(towardPlayer.m_82541_()) < 0.5D) {
            return false;
        }
        // Projects ten velocity steps ahead and requires the projectile to sit inside, or its path
        // to cross, the body box grown by 0.5.
        Vec3 next = projectile.m_20182_().m_82549_(velocity.m_82490_(10.0D));
        AABB body = player.m_20191_().m_82400_(0.5D);
        return body.m_82390_(projectile.m_20182_()) || body.m_82371_(projectile.m_20182_(), next).isPresent();
    }

    /**
     * Rejects null or dead input before choosing the neutral trajectory test or the hostile-owner
     * test.
     */
    static boolean isProjectileThreat(ServerPlayer player, Projectile projectile, boolean allowNeutral) {
        if (player == null || projectile == null || projectile.m_213877_() || !projectile.m_6084_()) return false;
        return allowNeutral ? isThreat(player, projectile) : hasHostileOwner(player, projectile);
    }

    /**
     * Spending a charge also restarts the recovery countdown, adds intent to a non-empty
     * controller stack, calls m_5634_(1.0F) under attunement 1, records a training cast and syncs.
     */
    private static boolean consume(ServerPlayer player, GuardianState state) {
        if (state.current <= 0) return false;
        state.current--;
        state.nextRecoveryAt = player.m_9236_().m_46467_() + recoveryTicks(player);
        ItemStack controller = TianshuInventory.guardianController(player);
        if (!controller.m_41619_()) TianshuItemData.addIntent(controller, player, 2);
        if (TianshuItemData.hasAttunement(player, 1)) player.m_5634_(1.0F);
        TrainingGroundManager.recordCast(player, "tianshu.guardian");
        player.f_36095_.m_38946_();
        TianshuSyncService.sendIfNeeded(player, false);
        return true;
    }

    /**
     * The GUARD packet shows the strike at once, while the damage waits in a PendingCounter
     * stamped COUNTER_IMPACT_DELAY ticks ahead. Nothing is queued for a missing or unharmable
     * attacker or one farther than 128 blocks.
     */
    private static void triggerCounter(ServerPlayer player, GuardianState state, LivingEntity attacker,
                                       Vec3 origin, long seed) {
        if (attacker == null || !CombatTargetingService.canHarm(player, attacker)) return;
        Vec3 target = attacker.m_20191_().m_82399_();
        if (origin.m_82557_(target) > MAX_COUNTER_DISTANCE * MAX_COUNTER_DISTANCE) return;
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.GUARD, origin, target.m_82546_(origin),
                (float) origin.m_82554_(target), attacker.m_19879_(), seed), player);
        state.pendingCounters.add(new PendingCounter(attacker.m_20148_(), origin, target,
                player.m_9236_().m_46467_() + COUNTER_IMPACT_DELAY));
    }

    /**
     * Counters due at or before now are resolved and removed; later ones stay queued in order.
     */
    private static void resolveDueCounters(ServerPlayer player, GuardianState state, long now) {
        Iterator<PendingCounter> iterator = state.pendingCounters.iterator();
        while (iterator.hasNext()) {
            PendingCounter counter = iterator.next();
            if (now < counter.impactAt) continue;
            resolveCounter(player, counter);
            iterator.remove();
        }
    }

    /**
     * The attacker is looked up again by UUID at impact. If it is gone, dead or no longer
     * harmable, the strike ends at the recorded end point and hits only what lies on the line.
     */
    private static void resolveCounter(ServerPlayer player, PendingCounter counter) {
        Vec3 origin = counter.start;
        LivingEntity attacker = player.m_284548_().m_8791_(counter.attackerId) instanceof LivingEntity living
                && living.m_6084_() && CombatTargetingService.canHarm(player, living)
                ? living : null;
        Vec3 center = attacker == null ? counter.end : attacker.m_20191_().m_82399_();
        if (origin.m_82557_(center) > MAX_COUNTER_DISTANCE * MAX_COUNTER_DISTANCE) return;
        // Everything hostile along the strike line takes the counter as well.
        AABB area = new AABB(origin, center).m_82400_(0.85D);
        // Shared per counter so an entity both on the line and being the attacker is damaged only
        // once.
        Set<UUID> damaged = new HashSet<>();
        for (LivingEntity candidate : player.m_284548_().m_6443_(
                LivingEntity.class, area, entity -> CombatTargetingService.canHarm(player, entity))) {
            AABB body = candidate.m_20191_().m_82400_(0.45D);
            // The enclosing box of the segment is wide, so each candidate's body, grown by 0.45,
            // must contain an endpoint or intersect the segment.
            if (body.m_82390_(origin) || body.m_82390_(center) || body.m_82371_(origin, center).isPresent()) {
                damageCounterTarget(player, candidate, damaged);
            }
        }
        if (attacker != null) {
            damageCounterTarget(player, attacker, damaged);
        }
    }

    /**
     * Each target takes 5 physical then 2 magic damage; the sanctuary check at the target's centre
     * can veto the whole hit.
     */
    private static void damageCounterTarget(ServerPlayer player, LivingEntity target, Set<UUID> damaged) {
        if (damaged.contains(target.m_20148_())
                || !DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(),
                        target.m_20191_().m_82399_(), target).allowed()) return;
        damaged.add(target.m_20148_());
        // A shield probe is made only for other players, so onShieldBlock can flag a block of the
        // physical hit. The finally clears it even if deal throws, so it never leaks into later
        // damage on this thread.
        CounterShieldProbe shieldProbe = target instanceof ServerPlayer playerTarget && playerTarget != player
                ? new CounterShieldProbe(target.m_20148_()) : null;
        if (shieldProbe != null) COUNTER_SHIELD_PROBE.set(shieldProbe);
        boolean dealt;
        try {
            dealt = UnifiedDamageService.deal(player, target,
                    TianshuDamageSources.physical(player), 5.0F, "tianshu.guardian.physical", true);
        } finally {
            if (shieldProbe != null) COUNTER_SHIELD_PROBE.remove();
        }
        // Magic damage is attempted whatever the physical result; the advancement needs the
        // physical hit shielded and the magic hit landed.
        boolean magicDealt = UnifiedDamageService.deal(player, target,
                TianshuDamageSources.magic(player), 2.0F, "tianshu.guardian.magic", true);
        dealt |= magicDealt;
        if (shieldProbe != null && shieldProbe.physicalBlocked && magicDealt) {
            AdvancementHelper.awardAdvancement(player, "edge_rejected_intent_remains");
        }
        if (dealt) player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12514_,
                SoundSource.PLAYERS, 0.68F, 1.28F);
    }

    /**
     * Ticks per regained charge: 100 with attunement 3, otherwise 120.
     */
    private static int recoveryTicks(ServerPlayer player) {
        return TianshuItemData.hasAttunement(player, 3) ? 100 : 120;
    }

    /**
     * Each entry is a game time; entries that are due play one parry sound and are removed.
     */
    private static void playDueParrySounds(ServerPlayer player, GuardianState state, long gameTime) {
        Iterator<Long> iterator = state.pendingParrySounds.iterator();
        while (iterator.hasNext()) {
            if (gameTime < iterator.next()) continue;
            player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.PARRY_SOUND.get(),
                    SoundSource.PLAYERS, 0.92F, 1.0F);
            iterator.remove();
        }
    }

    // Places the guarding sword on an arc behind the player, spread by its index among the count.
    private static Vec3 visualGuardianOrigin(ServerPlayer player, int index, int count) {
        // t runs from -1 to 1 across count, giving angles up to ±70 degrees. The sword sits 1.08
        // behind and 1.08 up, shifted sideways by sin(angle)*1.16 and raised by cos(angle)*0.7;
        // with count 1, t is 0 and it sits straight behind at height 1.78.
        double yaw = Math.toRadians(player.f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double t = count > 1 ? -1.0D + 2.0D * index / (count - 1.0D) : 0.0D;
        double angle = Math.toRadians(70.0D) * t;
        return player.m_20182_().m_82520_(0.0D, 1.08D, 0.0D)
                .m_82546_(forward.m_82490_(1.08D))
                .m_82549_(side.m_82490_(Math.sin(angle) * 1.16D))
                .m_82546_(forward.m_82490_((1.0D - Math.cos(angle)) * 0.24D))
                .m_82520_(0.0D, Math.cos(angle) * 0.7D, 0.0D);
    }

    /**
     * A first access creates a full pool whose countdown starts now.
     */
    private static GuardianState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new GuardianState(
                maximum(player), player.m_9236_().m_46467_() + recoveryTicks(player)));
    }

    /**
     * Mutable state for one player, touched only from that player's tick and damage events.
     */
    private static final class GuardianState {
        private int current;
        private long nextRecoveryAt;
        private final Set<UUID> handledProjectiles = new HashSet<>();
        private final List<Long> pendingParrySounds = new ArrayList<>();
        private final List<PendingCounter> pendingCounters = new ArrayList<>();
        private GuardianState(int current, long nextRecoveryAt) {
            this.current = current;
            this.nextRecoveryAt = nextRecoveryAt;
        }
    }

    /**
     * The end point is the attacker's centre when queued, and serves as the fallback target if the
     * attacker is gone at impact.
     */
    private record PendingCounter(UUID attackerId, Vec3 start, Vec3 end, long impactAt) {}

    /**
     * Lives only for the duration of one physical counter hit; targetId limits the flag to blocks
     * by the struck player.
     */
    private static final class CounterShieldProbe {
        private final UUID targetId;
        private boolean physicalBlocked;

        private CounterShieldProbe(UUID targetId) {
            this.targetId = targetId;
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at the end phase, and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) tick(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMeleeHurt(LivingHurtEvent event) {
        // A Guanlan parry takes the event first, then the formation guard; only hits left to them
        // reach the charge pool.
        if (GuanlanCombat.tryParry(event)) return;
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (TianshuFormationManager.wasGuardedByFormation(player, event)) return;
        if (event.getAmount() <= 0.0F || !TianshuInventory.hasGuardianSword(player)) return;
        // Sources carrying the tag f_268524_ or f_268415_ are never blocked.
        if (event.getSource().m_269533_(DamageTypeTags.f_268524_)
                || event.getSource().m_269533_(DamageTypeTags.f_268415_)) return;
        // The attacker must be both the causing and the direct entity, so projectile hits are left
        // to the interception path.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker
                || !CombatTargetingService.canHarm(player, attacker)) return;
        GuardianState state = state(player);
        if (!consume(player, state)) return;
        float originalDamage = event.getAmount();
        // Scales by damage tier: up to 8 uses 0.25, up to 25 uses 0.4, up to 40 uses 0.55, above
        // that 0.75; for example, 20 damage is scaled with 0.4.
        DamageMitigation.scale(event, originalDamage <= 8.0F ? 0.25F
                : originalDamage <= 25.0F ? 0.4F : originalDamage <= 40.0F ? 0.55F : 0.75F);
        float postMitigationDamage = event.getAmount();
        float availableHealth = player.m_21223_() + player.m_6103_();
        // Awards the advancement only when the hit would have met m_21223_ plus m_6103_ before
        // scaling and falls below it after.
        if (originalDamage >= availableHealth && postMitigationDamage < availableHealth) {
            AdvancementHelper.awardAdvancement(player, "sword_before_body");
        }
        Vec3 guardianPosition = visualGuardianOrigin(player, state.current, state.current + 1);
        Vec3 attackerPosition = attacker.m_20191_().m_82399_();
        // The impact point is 0.65 blocks from the attacker's centre toward the sword, and the
        // counter starts from there.
        Vec3 impactPosition = attackerPosition.m_82549_(
                guardianPosition.m_82546_(attackerPosition).m_82541_().m_82490_(0.65D));
        long seed = player.m_217043_().m_188505_();
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.GUARD_BLOCK, guardianPosition,
                impactPosition.m_82546_(guardianPosition),
                (float) Math.max(0.8D, guardianPosition.m_82554_(impactPosition)),
                attacker.m_19879_(), seed), player);
        triggerCounter(player, state, attacker, impactPosition, seed);
        state.pendingParrySounds.add(player.m_9236_().m_46467_() + 4L);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        CounterShieldProbe probe = COUNTER_SHIELD_PROBE.get();
        // Flags only blocks of positive damage made by the probed player while a counter hit is
        // being dealt.
        if (probe != null && !(event.getBlockedDamage() <= 0.0F)
                && event.getEntity().m_20148_().equals(probe.targetId)) {
            probe.physicalBlocked = true;
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) STATES.remove(player.m_20148_());
    }

    /**
     * Any of these removals means the player's pool starts full the next time state() is called.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { STATES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) { STATES.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { STATES.clear(); }

}
