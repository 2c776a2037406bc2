/*
 * On the client, adds notices to the tooltip of any item that ApotheosisPath.fromRelic recognises
 * by its registry key. With no resolved player path it shows a three-line first-choice warning
 * naming the relic's deity; otherwise it shows the current deity and the permanence line. isNotice
 * lets other code find these lines again by their translation-key prefix.
 */
package com.example.mymod.Divine.client;

import com.example.mymod.Divine.ApotheosisPath;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ApotheosisTooltip {
    /**
     * Every notice key starts with this prefix, and isNotice relies on it, so new notices must
     * keep it.
     */
    private static final String NOTICE_PREFIX = "apotheosis.fantasyweapons.tooltip.";

    private ApotheosisTooltip() {}

    public static boolean isNotice(FormattedText text) {
        // Only a Component whose contents are TranslatableContents with a key starting with the
        // prefix counts; literal text or other FormattedText returns false.
        return text instanceof Component component
                && component.m_214077_() instanceof TranslatableContents contents
                && contents.m_237508_().startsWith(NOTICE_PREFIX);
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ApotheosisPath path = ApotheosisPath.fromRelic(
                ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_()));
        if (path == null) return;

        // With no entity, or when the stored id does not resolve through fromId, playerPath stays
        // null and the first-choice notices are used. The id is 0 when PlayerDataAccess finds no
        // data.
        ApotheosisPath playerPath = event.getEntity() == null ? null
                : ApotheosisPath.fromId(PlayerDataAccess.get(event.getEntity())
                        .map(PlayerData::getApotheosisPath).orElse(0));
        List<Component> notices = playerPath == null
                ? List.of(
                        Component.m_237115_(NOTICE_PREFIX + "first")
                                .m_130940_(ChatFormatting.GOLD),
                        Component.m_237110_(NOTICE_PREFIX + "binds",
                                path.deityName()).m_130940_(ChatFormatting.YELLOW),
                        Component.m_237115_(NOTICE_PREFIX + "permanent")
                                .m_130940_(ChatFormatting.GRAY))
                : List.of(
                        Component.m_237110_(NOTICE_PREFIX + "current",
                                playerPath.deityName()).m_130940_(ChatFormatting.GOLD),
                        Component.m_237115_(NOTICE_PREFIX + "permanent")
                                .m_130940_(ChatFormatting.GRAY));

        // Notices go after the first line. An empty tooltip gets them at index 0, since min(1, 0)
        // is 0, so the insert stays in range.
        event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), notices);
    }
}
