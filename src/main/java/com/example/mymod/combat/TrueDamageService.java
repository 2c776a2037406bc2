/*
 * Delivers damage tagged DamageTraits.TRUE_DAMAGE and stops later handlers from cutting it below a
 * floor. deal pushes a frame holding the target, source and requested amount onto a per-thread
 * stack for the length of the hurt call. preserveTrueDamageFloor runs at LOWEST priority inside
 * that call, finds the matching frame, and raises the amount to the requested value minus what
 * RawDamageAbsorption recorded as absorbed by shields for that event. Hurt events with no matching
 * frame are left as they are.
 */
package com.example.mymod.combat;

import com.example.mymod.doria.DoriaSanctuaryRules;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side true damage path that keeps a floor under later reductions. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrueDamageService {
    /**
     * A stack lets deal calls nest; push adds to the front, so findActiveFrame meets the most
     * recent frame first.
     */
    private static final ThreadLocal<Deque<DamageFrame>> ACTIVE_DAMAGE =
            ThreadLocal.withInitial(ArrayDeque::new);

    private TrueDamageService() {
    }

    public static boolean deal(LivingEntity target, DamageSource source, float amount) {
        // Returns false when the target level's f_46443_ flag is set or when the amount is zero or
        // negative.
        if (target.m_9236_().f_46443_ || amount <= 0.0F) {
            return false;
        }

        // True damage still respects sanctuary rules.
        if (!DoriaSanctuaryRules.checkAttack(source, target).allowed()) {
            return false;
        }

        Deque<DamageFrame> frames = ACTIVE_DAMAGE.get();
        frames.push(new DamageFrame(target, source, amount));
        try {
            return target.m_6469_(source, amount);
        } finally {
            // The frame is popped in finally so it cannot outlive the hurt call; the thread's
            // deque is dropped once it is empty.
            frames.pop();
            if (frames.isEmpty()) {
                ACTIVE_DAMAGE.remove();
            }
        }
    }

    public static boolean isTrueDamage(DamageSource source) {
        return source.m_269533_(DamageTraits.TRUE_DAMAGE);
    }

    /**
     * Runs at lowest priority and raises the amount back to the source amount
     * minus what shields recorded as absorbed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preserveTrueDamageFloor(LivingHurtEvent event) {
        // Canceled events and events with zero damage are left alone, and the floor can only raise
        // an amount, never lower it.
        if (!isTrueDamage(event.getSource()) || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        DamageFrame frame = findActiveFrame(event.getEntity(), event.getSource());
        if (frame == null) {
            return;
        }

        // Example: frame amount 10 and 4 recorded as shield-absorbed give a floor of 6, so an
        // amount cut to 3 becomes 6, while an amount of 8 stays 8.
        float floor = RawDamageAbsorption.trueDamageFloor(event, frame.amount());
        if (event.getAmount() < floor) {
            event.setAmount(floor);
        }
    }

    private static DamageFrame findActiveFrame(LivingEntity target, DamageSource source) {
        for (DamageFrame frame : ACTIVE_DAMAGE.get()) {
            // Both matches use identity (==), so the same DamageSource instance passed to deal
            // must reach the event; an equal but separate object does not match.
            if (frame.target() == target && frame.source() == source) {
                return frame;
            }
        }
        return null;
    }

    private record DamageFrame(LivingEntity target, DamageSource source, float amount) {
    }
}
