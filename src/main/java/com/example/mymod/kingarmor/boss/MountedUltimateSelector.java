/*
 * Picks the iron finisher or meteor fall for a mounted rider, storing one random pick in the
 * rider's persistent data so repeated calls in the same window agree.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Chooses between the mounted finishers, keeping one random choice per 10-tick window. */
final class MountedUltimateSelector {
    private static final String DECISION_WINDOW_KEY = "fantasyweapons:mounted_ultimate_decision_window";
    private static final String DECISION_IRON_KEY = "fantasyweapons:mounted_ultimate_decision_iron";

    private MountedUltimateSelector() {}

    static boolean selectsIron(LivingEntity rider, boolean ironAvailable, boolean meteorFallAvailable) {
        // Availability decides first: without iron it is never picked, and without meteor fall
        // iron always is.
        if (!ironAvailable) return false;
        if (!meteorFallAvailable) return true;
        // Game time divided by 10; tick 1234 gives window 123, so ticks 1230 to 1239 share one
        // coin flip, drawn when the stored window is missing or differs.
        long window = rider.m_9236_().m_46467_() / 10L;
        CompoundTag data = rider.getPersistentData();
        if (!data.m_128441_(DECISION_WINDOW_KEY) || data.m_128454_(DECISION_WINDOW_KEY) != window) {
            data.m_128356_(DECISION_WINDOW_KEY, window);
            data.m_128379_(DECISION_IRON_KEY, rider.m_217043_().m_188499_());
        }
        return data.m_128471_(DECISION_IRON_KEY);
    }
}
