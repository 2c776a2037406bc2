package com.example.mymod.combat;

import com.example.mymod.server.DelayedTaskScheduler;

import net.minecraftforge.event.entity.living.LivingDeathEvent;

public final class DeathConfirmation {
    private DeathConfirmation() {}

    /** Runs the action one tick later, only if the death stayed uncancelled and the entity is still dead. */
    public static void after(LivingDeathEvent event, Runnable action) {
        // Skips scheduling when already cancelled; the check is repeated later because listeners
        // that run after this one may still cancel.
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled()) return;
        DelayedTaskScheduler.scheduleDetached(1L, () -> {
            // The same event object is re-read a tick later, so a late cancel or revival stops the
            // action.
            if (!event.isCanceled() && event.getEntity().m_21224_()) action.run();
        });
    }
}
