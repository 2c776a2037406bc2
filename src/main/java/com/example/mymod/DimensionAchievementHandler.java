/*
 * Grants one of three advancements when a player changes to the dimension Level.f_46430_, picking
 * which one by the advancements the player already holds. A player who already owns any of the
 * three targets is skipped. Otherwise the handler walks a fixed priority: ascendancy first, then
 * any of four divine-piece advancements, then the fallback. Both helpers look advancements up by
 * ResourceLocation through the server's advancement list and do nothing when an id is not loaded.
 */
package com.example.mymod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DimensionAchievementHandler {

    private static final ResourceLocation HEAVEN_BEYOND_HEAVENS = new ResourceLocation("fantasyweapons", "legendary/heaven_beyond_heavens");
    private static final ResourceLocation TEARING_THE_VEIL = new ResourceLocation("fantasyweapons", "legendary/tearing_the_veil");
    private static final ResourceLocation ASCENDING_THE_AZURE_STAIRCASE = new ResourceLocation("fantasyweapons", "legendary/ascending_the_azure_staircase");

    private static final ResourceLocation GODFORM_ACHIEVEMENT = new ResourceLocation("fantasyweapons", "legendary/ascendancy");

    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_1 = new ResourceLocation("fantasyweapons", "legendary/azure_command");
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_2 = new ResourceLocation("fantasyweapons", "legendary/watcher_helmet");
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_3 = new ResourceLocation("fantasyweapons", "legendary/divine_boots");
    private static final ResourceLocation ANY_DIVINE_PIECE_ACHIEVEMENT_4 = new ResourceLocation("fantasyweapons", "legendary/this_world_rejects");

    @SubscribeEvent
    public static void onPlayerEnterEnd(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Returns early when the level's m_5776_ is true. The ServerPlayer cast below assumes that
        // only server-side players get past these checks.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!event.getTo().equals(Level.f_46430_)) return;

        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Owning any one of the three targets ends the handler, so once a grant has succeeded a
        // player never receives another of them from here.
        if (hasAchievement(player, HEAVEN_BEYOND_HEAVENS)
                || hasAchievement(player, TEARING_THE_VEIL)
                || hasAchievement(player, ASCENDING_THE_AZURE_STAIRCASE)) {
            return;
        }

        // Ascendancy wins even when divine pieces are also held. For example, a player with
        // divine_boots but without ascendancy gets tearing_the_veil.
        if (hasAchievement(player, GODFORM_ACHIEVEMENT)) {
            grantImpossibleAchievement(player, ASCENDING_THE_AZURE_STAIRCASE);
        } else if (hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_1)
                || hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_2)
                || hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_3)
                || hasAchievement(player, ANY_DIVINE_PIECE_ACHIEVEMENT_4)) {
            grantImpossibleAchievement(player, TEARING_THE_VEIL);
        } else {
            grantImpossibleAchievement(player, HEAVEN_BEYOND_HEAVENS);
        }
    }

    private static boolean hasAchievement(ServerPlayer player, ResourceLocation achievementKey) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(achievementKey);
        // An id absent from the loaded advancements counts as not obtained rather than raising an
        // error.
        if (advancement == null) return false;
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void grantImpossibleAchievement(ServerPlayer player, ResourceLocation achievementKey) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(achievementKey);
        if (advancement != null) {
            // Completes only the criterion named "impossible", so the advancement's data must
            // define a criterion with that name. If the advancement is missing nothing happens,
            // and the next qualifying dimension change tries again.
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }
}
