/*
 * Answers life-state questions about players from one of two sources: on the client side (when the
 * level's f_46443_ is set) from values cached by BaoshiSyncPacket, and on the server from the
 * Adapter given to install. Non-player entities and an uninstalled adapter make active and
 * rejectHealthWrite answer false and make finalDamage return the amount unchanged.
 */
package com.example.mymod.baoshi;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Routes player life queries to the installed adapter on the server and to synced state on the client. */
public final class BaoshiLifeBridge {
    public interface Adapter {
        boolean active(Player player);
        boolean rejectHealthWrite(Player player, float health);
        float finalDamage(Player player, DamageSource source, float amount);
        float maximum(Player player);
    }

    /**
     * Stays null until install is called, so before that no player counts as in a form for active,
     * rejectHealthWrite or finalDamage.
     */
    private static Adapter adapter;
    private BaoshiLifeBridge() {}
    static void install(Adapter value) { adapter = value; }
    public static boolean active(LivingEntity entity) {
        if (entity instanceof Player player && player.m_9236_().f_46443_) return BaoshiSyncPacket.clientActive(player.m_20148_());
        return entity instanceof Player player && adapter != null && adapter.active(player);
    }
    public static float maximum(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return BaoshiSyncPacket.clientMaximum(entity.m_20148_());
        return adapter.maximum((Player) entity);
    }
    public static boolean rejectHealthWrite(LivingEntity entity, float health) {
        // The client side never vetoes a health write; only the server adapter can refuse one.
        if (entity.m_9236_().f_46443_) return false;
        return entity instanceof Player player && adapter != null && adapter.active(player) && adapter.rejectHealthWrite(player, health);
    }
    public static float finalDamage(LivingEntity entity, DamageSource source, float amount) {
        // The adapter only adjusts damage for players it reports as active; everyone else takes
        // the raw amount.
        return entity instanceof Player player && adapter != null && adapter.active(player)
                ? adapter.finalDamage(player, source, amount) : amount;
    }
}
