/*
 * Gives a player exactly one "path" advancement, the first time they earn one of four trigger
 * advancements in the fantasyweapons namespace, and announces it. On every earned advancement, the
 * handler stops at once if the player already holds any path advancement. Otherwise, it looks up
 * the trigger's path in two parallel maps. One map names the path advancement to award. The other
 * gives the numeric id that is sent to the client in SyncApotheosisPathPacket and turned into an
 * ApotheosisPath for the title and chat messages.
 */
package com.example.mymod.event;

import com.example.mymod.Divine.ApotheosisPath;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncApotheosisPathPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class FirstApotheosisTracker {

    // 触发成就路径 -> 对应的“篇章”成就
    private static final java.util.Map<String, String> APOTHEOSIS_PATH_MAP = java.util.Map.of(
            "legendary/watcher_helmet", "apotheosis_path_watcher",
            "legendary/azure_command", "apotheosis_path_azure",
            "legendary/this_world_rejects", "apotheosis_path_rejects",
            "legendary/divine_boots", "apotheosis_path_divine"
    );

    /**
     * This map must have the same keys as APOTHEOSIS_PATH_MAP, because after a hit in that map the
     * id is read here with get and unboxed to int.
     */
    private static final java.util.Map<String, Integer> APOTHEOSIS_TYPE_ID_MAP = java.util.Map.of(
            "legendary/watcher_helmet", 1,
            "legendary/azure_command", 2,
            "legendary/this_world_rejects", 3,
            "legendary/divine_boots", 4
    );
    /**
     * Holding any one of these advancements ends processing, so a player stays on whichever path
     * they reached first. The entries equal the values of APOTHEOSIS_PATH_MAP.
     */
    private static final List<String> PATH_ADVANCEMENTS = List.of(
            "apotheosis_path_watcher",
            "apotheosis_path_azure",
            "apotheosis_path_rejects",
            "apotheosis_path_divine"
    );

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // 快速检查：如果玩家已有任何一个“篇章”成就，直接返回。
        for (String pathAdv : PATH_ADVANCEMENTS) {
            if (AdvancementHelper.hasAdvancement(player, pathAdv)) {
                return;
            }
        }

        ResourceLocation completedAdv = event.getAdvancement().m_138327_();
        // Only the path part is compared with the map keys below, so this namespace check stops
        // same-named advancements from other namespaces from triggering a path.
        if (!"fantasyweapons".equals(completedAdv.m_135827_())) return;

        String completedPath = completedAdv.m_135815_();

        if (APOTHEOSIS_PATH_MAP.containsKey(completedPath)) {
            String newPathAdvancement = APOTHEOSIS_PATH_MAP.get(completedPath);

            AdvancementHelper.awardAdvancement(player, newPathAdvancement);

            // Success is checked after the award, and the sync packet and announcement are sent
            // only if the player now actually holds the path advancement.
            if (AdvancementHelper.hasAdvancement(player, newPathAdvancement)) {
                int pathId = APOTHEOSIS_TYPE_ID_MAP.get(completedPath);
                ModMessages.sendToPlayer(new SyncApotheosisPathPacket(pathId), player);
                // fromId may yield null; announce then returns early, but by that point the sync
                // packet has already been sent.
                ApotheosisPath path = ApotheosisPath.fromId(pathId);
                announce(player, path);
            }
        }
    }

    private static void announce(ServerPlayer player, ApotheosisPath path) {
        if (path == null) {
            return;
        }

        // The timing packet goes first: 10 ticks fade-in, 80 ticks held and 20 ticks fade-out. The
        // subtitle is set before the title packet, because the title packet is what shows both on
        // screen.
        player.f_8906_.m_9829_((Packet<?>) new ClientboundSetTitlesAnimationPacket(10, 80, 20));
        player.f_8906_.m_9829_((Packet<?>) new ClientboundSetSubtitleTextPacket(
                Component.m_237110_("apotheosis.fantasyweapons.notice.path", path.deityName()).m_130940_(ChatFormatting.GOLD)));
        player.f_8906_.m_9829_((Packet<?>) new ClientboundSetTitleTextPacket(
                Component.m_237115_("apotheosis.fantasyweapons.notice.title").m_130940_(ChatFormatting.GOLD)));

        // Three chat lines follow the title: a bold gold notice, the deity and relic names in
        // yellow, and a gray permanence note.
        player.m_213846_(Component.m_237115_("apotheosis.fantasyweapons.notice.established")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.m_213846_(Component.m_237110_(
                "apotheosis.fantasyweapons.record",
                path.deityName(),
                path.relicName()).m_130940_(ChatFormatting.YELLOW));
        player.m_213846_(Component.m_237115_("apotheosis.fantasyweapons.notice.permanent")
                .m_130940_(ChatFormatting.GRAY));
    }
}
