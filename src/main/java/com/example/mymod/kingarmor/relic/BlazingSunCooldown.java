/*
 * Keeps the Blazing Sun cooldown in two places: a persisted absolute deadline under one key, and
 * the player's item cooldown on MyMod.BLAZING_SUN. isActive is true when either one is pending,
 * and reset writes both together.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PersistedCooldowns;

import net.minecraft.server.level.ServerPlayer;

public final class BlazingSunCooldown {
    private BlazingSunCooldown() {}

    public static boolean isActive(ServerPlayer player) {
        return PersistedCooldowns.deadline(player, "fantasyweapons:iron_cavalry_ready_at")
                        > player.m_9236_().m_46467_()
                || player.m_36335_().m_41519_(MyMod.BLAZING_SUN.get());
    }

    public static void reset(ServerPlayer player, int remainingTicks) {
        // Positive ticks set the deadline to the current m_46467_ plus the ticks; zero or less
        // writes 0 and calls m_41527_.
        if (remainingTicks > 0) {
            PersistedCooldowns.setDeadline(
                    player, "fantasyweapons:iron_cavalry_ready_at", player.m_9236_().m_46467_() + remainingTicks);
            player.m_36335_().m_41524_(MyMod.BLAZING_SUN.get(), remainingTicks);
        } else {
            PersistedCooldowns.setDeadline(player, "fantasyweapons:iron_cavalry_ready_at", 0L);
            player.m_36335_().m_41527_(MyMod.BLAZING_SUN.get());
        }
    }

    /** Re-applies the visible item cooldown from the persisted deadline. */
    public static void restoreMirror(ServerPlayer player) {
        long remaining = PersistedCooldowns.deadline(player, "fantasyweapons:iron_cavalry_ready_at")
                - player.m_9236_().m_46467_();
        // A deadline of 1200 read at time 1000 leaves 200 ticks to mirror; a deadline already
        // passed leaves the item cooldown as it is.
        if (remaining > 0L) {
            player.m_36335_().m_41524_(MyMod.BLAZING_SUN.get(), (int) remaining);
        }
    }
}
