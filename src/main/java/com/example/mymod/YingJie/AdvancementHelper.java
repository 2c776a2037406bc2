/*
 * Looks up advancements in the fantasyweapons namespace for a server player, either reporting
 * whether one is complete or completing it by granting each of its criteria; the key-based pair
 * prefixes the key with legendary/ before delegating to the path-based pair.
 */
package com.example.mymod.YingJie;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class AdvancementHelper {
    public static boolean hasAdvancement(ServerPlayer player, String key) {
        return hasAdvancementPath(player, "legendary/" + key);
    }

    public static boolean hasAdvancementPath(ServerPlayer player, String path) {
        // A null player, a player with no server, or an id that does not resolve below all answer
        // false instead of throwing.
        if (player == null || player.m_20194_() == null) return false;
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", path));
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    public static void awardAdvancement(ServerPlayer player, String key) {
        awardAdvancementPath(player, "legendary/" + key);
    }

    public static void awardAdvancementPath(ServerPlayer player, String path) {
        if (player == null || player.m_20194_() == null) return;
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", path));
        if (adv == null) return;
        // An advancement that is already complete is left alone, so repeated calls grant nothing
        // twice.
        if (player.m_8960_().m_135996_(adv).m_8193_()) return;
        // Granting every criterion key completes the advancement however many criteria it defines.
        for (String criterion : adv.m_138325_().keySet()) {
            player.m_8960_().m_135988_(adv, criterion);
        }
    }
}
