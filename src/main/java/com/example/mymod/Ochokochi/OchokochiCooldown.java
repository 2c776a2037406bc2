/*
 * Keeps an item cooldown whose lasting record is an absolute server-time deadline plus the
 * requested length, both stored in player data. Remaining time is worked out as deadline minus the
 * current server time. reset writes both values, syncs player data to the player, then rewrites
 * the vanilla item cooldown as a mirror. onLogin and restoreMirror rebuild that mirror from the
 * saved deadline alone.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

public final class OchokochiCooldown {
    /** Server-game-time absolute deadline; it is the durable source of truth. */
    public static final String UNTIL = "ochokochi_cooldown_until";
    /** Requested cooldown length in ticks. */
    private static final String DURATION = "ochokochi_cooldown_duration";
    private static final String LEGACY_DURATION = "mymod.ochokochi_cooldown_ticks";

    private OchokochiCooldown() {}

    /**
     * Example: a deadline of 1400 read at time 1005 gives 395. A past deadline, a deadline of 0 or
     * a player without data gives 0.
     */
    public static int remaining(ServerPlayer player) {
        long now = player.f_8924_.m_129783_().m_46467_();
        return PlayerDataAccess.get(player).resolve()
            .map(data -> (int) Math.max(0L, data.getSkillTimer(UNTIL) - now))
            .orElse(0);
    }

    public static int duration(Player player) {
        return PlayerDataAccess.get(player).resolve().map(data -> (int) data.getSkillTimer(DURATION)).orElse(0);
    }

    /**
     * Negative ticks count as 0, which stores deadline 0 so remaining reads 0 and the mirror is
     * removed. 400 ticks at time 1000 stores deadline 1400 and duration 400.
     */
    public static void reset(ServerPlayer player, int ticks) {
        PlayerDataAccess.get(player).ifPresent(rawData -> {
            PlayerData data = rawData;
            int requested = Math.max(0, ticks);
            long now = player.f_8924_.m_129783_().m_46467_();
            data.setSkillTimer(UNTIL, requested == 0 ? 0L : now + requested);
            data.setSkillTimer(DURATION, requested);
            PlayerDataAccess.syncTo(player, player);
            updateMirror(player, requested);
        });
    }

    public static void onLogin(ServerPlayer player) {
        // The legacy duration is discarded; it never seeds a new deadline.
        player.getPersistentData().m_128473_(LEGACY_DURATION);
        restoreMirror(player);
    }

    public static void restoreMirror(ServerPlayer player) {
        updateMirror(player, remaining(player));
    }

    /**
     * A positive value replaces the item's vanilla cooldown with that many ticks; otherwise any
     * running one is removed, so the mirror does not outlast the deadline.
     */
    private static void updateMirror(ServerPlayer player, int remaining) {
        Item yarmaq = MyMod.Ochokochi.get();
        ItemCooldowns cd = player.m_36335_();
        if (remaining > 0) {
            cd.m_41524_(yarmaq, remaining);
        } else if (cd.m_41519_(yarmaq)) {
            cd.m_41527_(yarmaq);
        }
    }
}
