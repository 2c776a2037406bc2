package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Arena-wide combat modifiers:
 *
 * <ul>
 *   <li><b>Ji Si Ling Ya</b> effect — heal +20%.</li>
 *   <li><b>Mother Blesses the People</b> (side sponsor) — heal +25%.</li>
 *   <li><b>Ashe Burns Them</b> — heal reduced by 100%.</li>
 *   <li><b>Malice</b> — Knights and Godforgers take 7.5% less damage per stack,
 *       up to 3 stacks.</li>
 * </ul>
 *
 * <p>Also keeps the untouchable state, heal crediting and the stomp avoidance
 * of arena mobs.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaModifiers {
    private ArenaModifiers() {}

    /** entity UUID → world tick until which it is untouchable. */
    private static final Map<UUID, Long> UNTOUCHABLE = new HashMap<>();

    /** The entity credited for heals currently being applied, or null. */
    private static UUID healer;

    /** Radius around a stomping king that enemy mobs keep clear of. */
    private static final double STOMP_KEEP = 7.4;

    /**
     * Make {@code entity} untouchable for {@code ticks} more ticks; an already
     * later expiry is kept.
     */
    static void untouchable(LivingEntity entity, int ticks) {
        // Math::max keeps the later expiry, so a shorter call never cuts an existing window short.
        // For example, an expiry at tick 1000 and a call at tick 900 for 50 ticks (950) leaves
        // 1000.
        UNTOUCHABLE.merge(entity.m_20148_(), entity.m_9236_().m_46467_() + ticks, Math::max);
    }

    /**
     * Expired entries are removed only here, when the entity is looked up again.
     */
    private static boolean untouchable(LivingEntity entity) {
        Long until = UNTOUCHABLE.get(entity.m_20148_());
        if (until == null) return false;
        // The entity is untouchable up to, but not at, the stored tick.
        if (entity.m_9236_().m_46467_() >= until) {
            UNTOUCHABLE.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Cancels every attack on an untouchable entity, except damage of the
     * {@code f_268724_} type.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // With no untouchable entries, the handler returns before any per-entity lookup.
        if (UNTOUCHABLE.isEmpty() || event.getEntity().m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();
        // Checked before the untouchable lookup, so this damage type always goes through.
        if (source.m_276093_(DamageTypes.f_268724_)) return;
        if (untouchable(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Run {@code action} with its heals credited to {@code entity}; the previous
     * healer is restored afterwards.
     */
    static void healBy(LivingEntity entity, Runnable action) {
        // Saving and restoring the previous healer lets healBy calls nest, and the finally
        // restores it even if the action throws.
        UUID previous = healer;
        healer = entity == null ? null : entity.m_20148_();
        try {
            action.run();
        } finally {
            healer = previous;
        }
    }

    /**
     * Heal {@code entity} for {@code amount}, crediting its side's Yueshen
     * champion if one is among the side's fighters.
     */
    public static void passiveHeal(LivingEntity entity, float amount) {
        // A negative side means the entity has none, and its heal is credited to nobody.
        int side = ArenaTimeStop.sideOf(entity);
        LivingEntity sweeper = null;
        if (side >= 0) {
            // The first matching Yueshen champion found on the side gets the credit.
            for (LivingEntity candidate : EmberArena.fighters(EmberArenaKinds.Side.values()[side], true)) {
                if (candidate instanceof OldKingdomLegionEntity legion && legion.isChampion()
                        && legion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
                    sweeper = candidate;
                    break;
                }
            }
        }
        if (sweeper == null) {
            entity.m_5634_(amount);
        } else {
            healBy(sweeper, () -> entity.m_5634_(amount));
        }
    }

    /**
     * The combined healing factor for one fighter's heals ({@link #onHeal}).
     * 1.0 for entities without a side. Never negative.
     */
    public static float healingFactor(LivingEntity entity) {
        int side = ArenaTimeStop.sideOf(entity);
        if (side < 0) return 1F;
        // Bonuses add rather than multiply. Both heal bonuses give 1.45. Adding Ashe gives 1 +
        // 0.45 - 1 = 0.45, so Ashe zeroes heals only when it is alone.
        float bonus = 0F;
        if (entity.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get())) bonus += 0.20F; // Ji Si Ling Ya: heal +20%
        if (ArenaSponsors.motherBlesses(EmberArenaKinds.Side.values()[side])) bonus += 0.25F; // heal +25%
        if (ArenaSponsors.ashBurns(entity.m_20148_())) bonus -= 1.00F; // heal amount 100% reduced
        // The clamp keeps the factor from going negative; Ashe alone gives exactly 0.
        return Math.max(0F, 1F + bonus);
    }

    /** Apply the healing factor while an arena level exists. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getAmount() <= 0F) return;
        if (EmberArena.arenaLevel() == null) return;
        float factor = healingFactor(entity);
        // A factor of exactly 1 leaves the event amount untouched.
        if (factor != 1F) event.setAmount(event.getAmount() * factor);
    }

    /** Credit the current healer with the health actually restored. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHealed(LivingHealEvent event) {
        // Runs at LOWEST, after onHeal (LOW) has applied the factor, so the credit is based on the
        // scaled amount.
        if (healer == null || event.isCanceled() || event.getAmount() <= 0F) return;
        LivingEntity entity = event.getEntity();
        // The credit is capped by missing health: a heal of 10 on an entity at 18 of 20 credits 2.
        float restored = Math.min(event.getAmount(), entity.m_21233_() - entity.m_21223_());
        if (restored > 0F) EmberArenaStats.healed(healer, restored);
    }

    /**
     * Malice: Knights and Godforgers take 7.5% less damage per malice stack,
     * up to 3 stacks. Unmitigable and true damage are not scaled.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onKnightHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ArenaKnightEntity)
                && !(event.getEntity() instanceof ArenaGodforgerEntity)) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        int dead = EmberArena.malice();
        // Zero stacks, unmitigable damage and true damage all leave the amount unscaled.
        if (dead <= 0 || DamageTraits.unmitigable(event.getSource())
                || TrueDamageService.isTrueDamage(event.getSource())) return;
        // One stack keeps 92.5% of the damage; three or more stacks keep 77.5%.
        float keep = 1F - 0.075F * Math.min(3, dead);
        DamageMitigation.scale(event, keep);
    }

    /**
     * Every other tick, pushes arena entities (not players, kings or props) out
     * of a nearby enemy king's stomp.
     */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Only even ages pass, so the push and stomp search run every other tick.
        if (entity instanceof Player
                || entity instanceof NewKingBossEntity || entity instanceof ArenaPropEntity
                || entity.m_9236_().m_5776_() || entity.f_19797_ % 2 != 0) return;
        if (EmberArena.arenaLevel() == null || ArenaTimeStop.frozen(entity)) return;
        // A reserve of 0 means only kings within STOMP_KEEP itself trigger the push.
        NewKingBossEntity stomper = stompNear(entity, entity.m_20182_(), 0);
        if (stomper == null) return;
        Vec3 away = entity.m_20182_().m_82546_(stomper.m_20182_()).m_82542_(1, 0, 1);
        // When the away vector is nearly zero (under 1.0E-4), it has no usable direction, so a
        // fallback is derived from the king's m_146908_ value.
        Vec3 dir = away.m_82556_() < 1.0E-4
                ? Vec3.m_82498_(0, stomper.m_146908_()).m_82490_(-1)
                : away.m_82541_();
        // Adds 0.1 to the current motion on every checked tick, so the push builds up while the
        // entity stays inside the stomp.
        entity.m_20256_(entity.m_20184_().m_82549_(dir.m_82490_(0.1)));
        entity.f_19864_ = true;
        // Mobs also path to a spot beyond the stomp radius.
        if (entity instanceof Mob mob && entity.f_19797_ % 6 == 0) {
            // 7.4 + 3.0 repeats STOMP_KEEP by value, so the target lies 10.4 blocks from the king
            // along dir. Changing STOMP_KEEP does not move it. Paths are reissued only on ages
            // that are multiples of 6.
            Vec3 to = stomper.m_20182_().m_82549_(dir.m_82490_(7.4 + 3.0));
            mob.m_21573_().m_26519_(to.f_82479_, entity.m_20186_(), to.f_82481_, 1.35);
        }
    }

    /**
     * A living, stomping king of another side within {@link #STOMP_KEEP} plus
     * {@code reserve} of {@code point} (horizontally), or null.
     */
    static NewKingBossEntity stompNear(LivingEntity entity, Vec3 point, double reserve) {
        // Entities outside the arena level are never matched.
        if (!(entity.m_9236_() instanceof ServerLevel level) || level != EmberArena.arenaLevel()) return null;
        int side = ArenaTimeStop.sideOf(entity);
        if (side < 0) return null;
        double range = STOMP_KEEP + reserve;
        // The search box is padded 24 past range; the exact horizontal distance test below
        // decides.
        for (NewKingBossEntity king : level.m_45976_(NewKingBossEntity.class,
                entity.m_20191_().m_82400_(range + 24))) {
            if (king == entity || !king.m_6084_() || !NewKingWarStompAbility.stomping(king)) continue;
            int kingSide = ArenaTimeStop.sideOf(king);
            // Kings without a side, or on the entity's own side, are ignored.
            if (kingSide < 0 || kingSide == side) continue;
            double dx = king.m_20185_() - point.f_82479_;
            double dz = king.m_20189_() - point.f_82481_;
            // The distance is measured from point, not from the entity, so callers can test
            // another spot with a reserve.
            if (dx * dx + dz * dz <= range * range) return king;
        }
        return null;
    }
}
