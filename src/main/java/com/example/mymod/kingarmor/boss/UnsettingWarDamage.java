/*
 * Credits war damage and deaths to the sides of enlisted units, and keeps lane arrows off
 * friendly, allied or observer targets. Each damage application is meant to be wrapped in a
 * begin/end pair. begin pushes a per-thread receipt holding the target's health before the hit.
 * The lowest-priority damage handler marks the top receipt as observed. end pops it and reports
 * the real health lost, minus losses from nested hits on the same target, to the attacker's war.
 * Deaths are counted once per unit, and the unit's entry is kept for 200 ticks and then purged by
 * a later begin call.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.prototype.usurper.UsurperEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class UnsettingWarDamage {

    /**
     * The side is an index compared only for equality, and the commander flag takes precedence
     * when choosing the damage channel.
     */
    private record Entry(UnsettingWar war, int side, boolean commander) { }

    private static final Map<UUID, Entry> UNITS = new HashMap<>();

    /**
     * A per-thread stack lets a hit that happens inside another hit get its own receipt, and it is
     * matched strictly in LIFO order.
     */
    private static final ThreadLocal<Deque<Receipt>> PENDING = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Maps a dead unit's UUID to the game time until which it cannot be counted as a casualty
     * again.
     */
    private static final Map<UUID, Long> DEAD_UNTIL = new HashMap<>();

    private static final class Receipt {
        final LivingEntity target;
        final DamageSource source;
        /**
         * Captured in the constructor, which runs in begin before any damage is applied.
         */
        final float health;
        final Entry owner;
        double eventDamage;
        double nestedLoss;
        /**
         * Set only when the damage event reached the lowest priority uncancelled, so cancelled
         * hits credit no damage.
         */
        boolean observed;

        Receipt(LivingEntity target, DamageSource source, Entry owner) {
            this.target = target;
            this.source = source;
            this.owner = owner;
            this.health = target.m_21223_();
        }
    }

    /**
     * Must be paired with end on the same thread, with the identical target and source objects, or
     * end throws.
     */
    public static void begin(LivingEntity target, DamageSource source) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        long tick = target.m_9236_().m_46467_();
        // An entry whose death window has elapsed loses both its dead marker and its enlistment
        // here.
        DEAD_UNTIL.entrySet().removeIf(entry -> {
            if (tick < entry.getValue()) {
                return false;
            }
            UNITS.remove(entry.getKey());
            return true;
        });
        // The attacking unit is resolved now, so enlistment changes made during the hit do not
        // affect this receipt.
        PENDING.get().push(new Receipt(target, source, source(source)));
    }

    public static void end(LivingEntity target, DamageSource source) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        Deque<Receipt> stack = PENDING.get();
        if (stack.isEmpty()) {
            return;
        }
        Receipt receipt = stack.pop();
        if (receipt.target != target || receipt.source != source) {
            throw new IllegalStateException("legion damage receipt mismatch");
        }
        // For example, health 20 before and 12 after gives 8; healing during the hit can make this
        // negative.
        double realLoss = receipt.health - target.m_21223_();
        if (receipt.owner != null && receipt.observed) {
            // If the outer hit lost 8 and a nested hit on the same target already reported 3, the
            // war is credited 5, and the result is never below 0.
            double total = Math.max(0.0D, realLoss - receipt.nestedLoss);
            String channel = receipt.owner.commander() ? "commander"
                    : source.m_7640_() instanceof Projectile ? "ranged" : "melee";
            receipt.owner.war().damage(receipt.owner.side(), total, channel);
        }
        // Runs whenever the attacker is enlisted, even if the damage event was cancelled or
        // unobserved.
        if (receipt.owner != null
                && ((target instanceof OldKingdomLegionEntity legion && legion.isChampion())
                || target instanceof UsurperEntity)) {
            target.f_19802_ = 0;
        }
        // Loss from a nested hit on the same target is not counted again by the outer receipt.
        if (!stack.isEmpty() && stack.peek().target == target) {
            stack.peek().nestedLoss += realLoss;
        }
        // Dropping the ThreadLocal once the stack empties avoids keeping an empty deque per
        // thread.
        if (stack.isEmpty()) {
            PENDING.remove();
        }
    }

    static void enlist(UUID id, UnsettingWar war, int side) {
        enlist(id, war, side, false);
    }

    /**
     * Clearing the death marker lets a re-enlisted UUID be counted as a casualty again, and any
     * earlier entry is replaced.
     */
    static void enlist(UUID id, UnsettingWar war, int side, boolean commander) {
        DEAD_UNTIL.remove(id);
        UNITS.put(id, new Entry(war, side, commander));
    }

    static void remove(UUID id) {
        UNITS.remove(id);
        DEAD_UNTIL.remove(id);
    }

    /**
     * After the war's units are dropped, any death markers without a unit are discarded too.
     */
    static void close(UnsettingWar war) {
        UNITS.values().removeIf(entry -> entry.war() == war);
        DEAD_UNTIL.keySet().retainAll(UNITS.keySet());
    }

    /**
     * Follows projectile owners at most 8 steps, so a chain of projectiles cannot loop forever,
     * and returns the last entity reached.
     */
    private static Entity actor(Entity value) {
        Entity entity = value;
        for (int i = 0; i < 8 && entity instanceof Projectile projectile && projectile.m_19749_() != null; i++) {
            entity = projectile.m_19749_();
        }
        return entity;
    }

    /**
     * Players, and living entities that have a NewKingCombatRules owner id, never count as war
     * units, so their hits credit no side.
     */
    private static Entry source(DamageSource source) {
        Entity entity = actor(source.m_7639_() != null ? source.m_7639_() : source.m_7640_());
        if (entity == null || entity instanceof Player) {
            return null;
        }
        if (entity instanceof LivingEntity living && NewKingCombatRules.ownerId(living).isPresent()) {
            return null;
        }
        return UNITS.get(entity.m_20148_());
    }


    /**
     * Only server-side entity hits by projectiles tagged as lane arrows are handled, and all other
     * impacts are left untouched.
     */
    @SubscribeEvent
    public static void arrow(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_().f_46443_
                || !projectile.getPersistentData().m_128471_("fantasyweapons:lane_arrow")) {
            return;
        }
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        Entity target = hit.m_82443_();
        Entity shooter = projectile.m_19749_();
        // A valid foe gets f_19802_ zeroed and the impact proceeds; every other target is skipped
        // so the arrow passes through it.
        if (target != shooter && !sameSide(shooter, target)
                && (shooter == null || (!shooter.m_7307_(target) && !target.m_7307_(shooter)))
                && !target.m_20147_()
                && target instanceof LivingEntity
                && !UnsettingSiege.observer(target)) {
            target.f_19802_ = 0;
            return;
        }
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
    }

    /**
     * True only when both entities are enlisted in the same war instance on the same side, and
     * projectiles count as their owner.
     */
    static boolean sameSide(Entity actor, Entity target) {
        Entity owner = actor(actor);
        if (owner == null || target == null) {
            return false;
        }
        Entry left = UNITS.get(owner.m_20148_());
        Entry right = UNITS.get(target.m_20148_());
        return left != null && right != null && left.side() == right.side() && left.war() == right.war();
    }

    /**
     * Lowest priority, so the amount seen is the one left after the other handlers, and only the
     * top receipt is matched, by identity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled()) {
            return;
        }
        Receipt pending = PENDING.get().peek();
        if (pending != null && pending.target == event.getEntity() && pending.source == event.getSource()) {
            pending.eventDamage = event.getAmount();
            pending.observed = true;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled()) {
            return;
        }
        UUID id = event.getEntity().m_20148_();
        Entry entry = UNITS.get(id);
        // The marker check stops a second death event within the window from counting the same
        // unit twice.
        if (entry != null && !DEAD_UNTIL.containsKey(id)) {
            Entity culprit = actor(event.getSource().m_7639_() != null
                    ? event.getSource().m_7639_() : event.getSource().m_7640_());
            // A kill counts as by a player for players and for living entities with a
            // NewKingCombatRules owner id.
            boolean byPlayer = culprit instanceof Player
                    || (culprit instanceof LivingEntity living
                    && NewKingCombatRules.ownerId(living).isPresent());
            entry.war().casualty(id, entry.side(), byPlayer, event.getEntity());
            if (!entry.commander()) {
                UnsentLetters.fell(event.getEntity(), entry.war());
            }
            DEAD_UNTIL.put(id, event.getEntity().m_9236_().m_46467_() + 200L);
        }
        // An unenlisted non-player that has an owner id is reported to the encounter manager as a
        // lost legion member.
        if (entry == null && !(event.getEntity() instanceof Player)) {
            NewKingCombatRules.ownerId(event.getEntity())
                    .ifPresent(NewKingEncounterManager::unsettingLegionLost);
        }
    }
}
