/*
 * Applies a stacking armor reduction to living entities hit by a player holding an
 * ArmorBreakerAxe, and removes it once it lapses. onLivingHurt stores a stack count and an expiry
 * time in the target's persistent data, rebuilds one armor modifier to match, and schedules a
 * delayed check through DelayedTaskScheduler. clearIfExpired acts only if no later hit moved the
 * stored expiry. onEntityJoinLevel rebuilds or clears the modifier from the stored data when a
 * living entity enters a server level, and reschedules the check for the time left. The fixed
 * modifier UUID lets each update replace the previous modifier instead of adding another.
 */
package com.example.mymod.adventurer.weapon;

import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmorBreakerAxeHandler {
    private static final String STACKS_KEY = "fantasyweapons:armor_breaker_stacks";
    private static final String EXPIRES_AT_KEY = "fantasyweapons:armor_breaker_expires_at";
    /**
     * Each stack subtracts 2.0 armor, so at most 6.0 is removed. DURATION_TICKS is added to the
     * level time to give the expiry a new hit must land before.
     */
    private static final int MAX_STACKS = 3;
    private static final int DURATION_TICKS = 200;
    private static final UUID ARMOR_REDUCTION_ID =
            UUID.fromString("9145188e-e7ba-49a7-a0c0-d3a9c4f11b22");

    private ArmorBreakerAxeHandler() {
    }

    /**
     * LOW priority runs this after higher-priority hurt handlers, so the +4 bonus is added to an
     * amount they already changed, such as the soul drain sword's doubled hit.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only hits whose m_7639_ and m_7640_ entities are the same server player, with an
        // ArmorBreakerAxe from m_21205_, are handled.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || !(player.m_21205_().m_41720_() instanceof ArmorBreakerAxe)) {
            return;
        }

        LivingEntity target = event.getEntity();
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null) {
            return;
        }

        long now = target.m_9236_().m_46467_();
        CompoundTag data = target.getPersistentData();
        // A lapsed expiry restarts the count. Hits at times 100, 150 and 250 give 1, 2 and 3
        // stacks; a fourth hit at 300 stays at 3, and each hit moves the expiry to its own time
        // plus 200.
        int currentStacks = data.m_128454_(EXPIRES_AT_KEY) > now
                ? data.m_128451_(STACKS_KEY)
                : 0;
        int newStacks = Math.min(MAX_STACKS, currentStacks + 1);
        long expiresAt = now + DURATION_TICKS;

        data.m_128405_(STACKS_KEY, newStacks);
        data.m_128356_(EXPIRES_AT_KEY, expiresAt);
        updateArmorModifier(armor, newStacks);

        // Targets stripped of all armor take bonus damage
        if (armor.m_22135_() <= 0.0D) {
            // The check comes after updateArmorModifier, so the hit that strips the last armor
            // already gets the bonus. For example, base armor 4 at 2 stacks (-4) reads 0 and adds
            // 4 damage.
            event.setAmount(event.getAmount() + 4.0F);
        }

        // Every hit schedules its own task, and earlier tasks become stale because clearIfExpired
        // compares against the stored expiry.
        scheduleExpiry(target, expiresAt, DURATION_TICKS);
    }

    private static void scheduleExpiry(LivingEntity target, long expiresAt, long delay) {
        // When m_20194_ returns null, no task is queued, and the stored expiry is next checked by
        // onEntityJoinLevel.
        MinecraftServer server = target.m_20194_();
        if (server == null) {
            return;
        }

        UUID targetId = target.m_20148_();
        // Look the entity up again by id, since it may have changed level or unloaded meanwhile
        DelayedTaskScheduler.scheduleDetached(delay, () -> {
            // The first living match ends the search. If no level holds the entity, nothing is
            // cleared here.
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(targetId);
                if (entity instanceof LivingEntity living) {
                    clearIfExpired(living, expiresAt);
                    return;
                }
            }
        });
    }

    private static void clearIfExpired(LivingEntity target, long expiresAt) {
        CompoundTag data = target.getPersistentData();
        // A newer hit refreshed the expiry, so this scheduled task is stale
        if (data.m_128454_(EXPIRES_AT_KEY) != expiresAt || target.m_9236_().m_46467_() < expiresAt) {
            return;
        }

        // Reached only when this task's expiry is still the stored one and the level time has
        // reached it.
        clearDebuff(target);
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Levels with f_46443_ set and non-living entities are skipped, and entities without an
        // expiry key are left untouched.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }

        CompoundTag data = target.getPersistentData();
        if (!data.m_128441_(EXPIRES_AT_KEY)) {
            return;
        }

        // For example, expiry 1200 at level time 1100 gives remaining 100, so the modifier is
        // rebuilt and the check rescheduled 100 later. At time 1300, the debuff is cleared at
        // once.
        long remaining = data.m_128454_(EXPIRES_AT_KEY) - target.m_9236_().m_46467_();
        int stacks = data.m_128451_(STACKS_KEY);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (remaining <= 0 || stacks <= 0 || armor == null) {
            clearDebuff(target);
            return;
        }

        // The cap is applied again so a stored count above MAX_STACKS still removes at most 6.0
        // armor.
        updateArmorModifier(armor, Math.min(MAX_STACKS, stacks));
        scheduleExpiry(target, data.m_128454_(EXPIRES_AT_KEY), remaining);
    }

    /**
     * The modifier and both keys are removed, so a later hit starts from zero stacks and
     * onEntityJoinLevel ignores the entity.
     */
    private static void clearDebuff(LivingEntity target) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22120_(ARMOR_REDUCTION_ID);
        }
        target.getPersistentData().m_128473_(STACKS_KEY);
        target.getPersistentData().m_128473_(EXPIRES_AT_KEY);
    }

    private static void updateArmorModifier(AttributeInstance armor, int stacks) {
        // Removing by id first keeps a single reduction modifier. For example, 3 stacks leave one
        // -6.0 ADDITION modifier, not -2, -4 and -6 together, and 0 stacks leave none.
        armor.m_22120_(ARMOR_REDUCTION_ID);
        if (stacks > 0) {
            armor.m_22118_(new AttributeModifier(
                    ARMOR_REDUCTION_ID,
                    "Armor Breaker reduction",
                    -2.0D * stacks,
                    AttributeModifier.Operation.ADDITION));
        }
    }
}
