/*
 * Tracks fatigue stacks in each living entity's persistent data and raises incoming damage by 5%
 * per active stack. The bonus applies when the damage comes from a YingJieProjectile or while a
 * beginFatigueDamage scope is open for that entity. All stacks expire together 200 ticks after the
 * last apply or refresh, and expired data is removed whenever activeStacks reads it. Pending scope
 * targets live in a thread-local stack, so each scope must be closed on the thread that opened it.
 */
package com.example.mymod.YingJie;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieDebuffHandler {
    private static final String FATIGUE_STACKS_KEY = "mymod:fatigue_stacks";
    private static final String FATIGUE_EXPIRE_KEY = "mymod:fatigue_expire_time";
    /**
     * Nested scopes push and pop here; the hurt handler scans it for the entity being hurt.
     */
    private static final ThreadLocal<Deque<FatigueDamageContext>> FATIGUE_DAMAGE_TARGETS =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Projectile damage uses every active stack, while scoped damage is capped at the scope's
     * maxStacks. Three stacks give 1.15 times the damage; a cap of 1 with three stacks gives 1.05.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onEntityHurtByLuoZhaoXing(LivingHurtEvent event) {
        boolean isFromProjectile = event.getSource().m_7640_() instanceof YingJieProjectile;
        FatigueDamageContext fatigueTarget = findFatigueDamageContext(event.getEntity());
        if (!isFromProjectile && fatigueTarget == null) {
            return;
        }

        LivingEntity target = event.getEntity();
        int activeStacks = activeStacks(target.getPersistentData(), target.m_9236_().m_46467_());
        if (activeStacks > 0) {
            int appliedStacks = activeStacks;
            if (!isFromProjectile && fatigueTarget != null) {
                appliedStacks = Math.min(appliedStacks, fatigueTarget.maxStacks());
            }
            float damageMultiplier = 1.0F + appliedStacks * 0.05F;
            event.setAmount(event.getAmount() * damageMultiplier);
        }
    }

    /**
     * A missing or passed expiry counts as no stacks and removes both keys; the expiry tick itself
     * still counts as active, and negative stored counts read as 0.
     */
    static int activeStacks(CompoundTag data, long gameTime) {
        if (!data.m_128441_(FATIGUE_STACKS_KEY)) {
            return 0;
        }
        if (!data.m_128441_(FATIGUE_EXPIRE_KEY) || gameTime > data.m_128454_(FATIGUE_EXPIRE_KEY)) {
            data.m_128473_(FATIGUE_STACKS_KEY);
            data.m_128473_(FATIGUE_EXPIRE_KEY);
            return 0;
        }
        return Math.max(0, data.m_128451_(FATIGUE_STACKS_KEY));
    }

    /**
     * Server side only; adds one stack, stopping at Integer.MAX_VALUE, and restarts the 200-tick
     * expiry, e.g. applying at tick 500 keeps the stacks through tick 700.
     */
    public static void applyFatigue(LivingEntity target) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        int currentStacks = activeStacks(data, target.m_9236_().m_46467_());
        data.m_128405_(FATIGUE_STACKS_KEY,
                currentStacks == Integer.MAX_VALUE ? currentStacks : currentStacks + 1);
        data.m_128356_(FATIGUE_EXPIRE_KEY, target.m_9236_().m_46467_() + 200L);
    }

    /**
     * With no active stacks this leaves the data untouched, so it can extend fatigue but never
     * start it.
     */
    public static void refreshFatigueDuration(LivingEntity target) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        if (activeStacks(data, target.m_9236_().m_46467_()) <= 0) {
            return;
        }
        data.m_128356_(FATIGUE_EXPIRE_KEY, target.m_9236_().m_46467_() + 200L);
    }

    public static FatigueDamageScope beginFatigueDamage(LivingEntity target) {
        return beginFatigueDamage(target, Integer.MAX_VALUE);
    }

    /**
     * Negative caps become 0; such a scope still marks the target but adds no bonus.
     */
    public static FatigueDamageScope beginFatigueDamage(LivingEntity target, int maxStacks) {
        FATIGUE_DAMAGE_TARGETS.get().push(new FatigueDamageContext(target, Math.max(0, maxStacks)));
        return new FatigueDamageScope();
    }

    private static FatigueDamageContext findFatigueDamageContext(LivingEntity entity) {
        for (FatigueDamageContext context : FATIGUE_DAMAGE_TARGETS.get()) {
            if (context.target() == entity) {
                return context;
            }
        }
        return null;
    }

    private record FatigueDamageContext(LivingEntity target, int maxStacks) {
    }

    public static final class FatigueDamageScope implements AutoCloseable {
        private boolean closed;

        private FatigueDamageScope() {
        }

        /**
         * Repeat calls do nothing. It pops the most recent context rather than its own, so scopes
         * must close in reverse order of opening, and the thread-local is removed once the stack
         * is empty.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            Deque<FatigueDamageContext> stack = FATIGUE_DAMAGE_TARGETS.get();
            if (!stack.isEmpty()) {
                stack.pop();
            }
            if (stack.isEmpty()) {
                FATIGUE_DAMAGE_TARGETS.remove();
            }
        }
    }
}
