/*
 * On a server player's login, sends the client the ascension advancement state and an apotheosis
 * path stage taken from the first owned path advancement. When the level passes the m_5466_ check
 * and WorldRules.worldMalice holds, it also sends a three-line translated warning framed by blank
 * lines. A persistent flag makes sure that warning is sent only once per player.
 */
package com.example.mymod.YingJie;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncApotheosisPathPacket;
import com.example.mymod.networking.SyncAscendedStatePacket;
import com.example.mymod.rules.WorldRules;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理与应节相关的玩家登录事件：同步进度状态并发送极限模式提示。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PlayerEventHandler {

    // 处理玩家登录事件
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // --- 【核心】玩家登录时，同步一次进化成就的状态给客户端 ---
            boolean ascended = AdvancementHelper.hasAdvancement(player, "ascension_to_immortality");
            // Sent on every login, so the client state matches the advancement even if it changed
            // while the player was away.
            ModMessages.sendToPlayer(new SyncAscendedStatePacket(ascended), player);

            // --- 同步余晖选择的进度 ---
            int progressStage = 0; // 0: 无, 1: 观察者, 2: 归流人, 3: 悖律者, 4: 神; （路径继续扩展的时候这里同步增加）
            // The else-if chain stops at the first owned advancement in the order watcher, azure,
            // rejects, divine. A player holding both watcher and divine is therefore sent 1, and a
            // player holding none is sent 0.
            if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_watcher")) progressStage = 1;
            else if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_azure")) progressStage = 2;
            else if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_rejects")) progressStage = 3;
            else if (AdvancementHelper.hasAdvancement(player, "apotheosis_path_divine")) progressStage = 4;

            ModMessages.sendToPlayer(new SyncApotheosisPathPacket(progressStage), player);
            if (player.m_9236_().m_6106_().m_5466_() && WorldRules.worldMalice(player.m_9236_())) {
                String welcomeTag = "mymod:hardcore_welcome_message_sent";
                // The flag is set only after all five messages are sent, so a player sees the
                // warning on their first qualifying login and not again while the flag stays in
                // their persistent data.
                if (!player.getPersistentData().m_128471_(welcomeTag)) {
                    // 准备消息内容
                    // 使用 Component.m_237115_() 来获取翻译后的文本
                    MutableComponent line1 = Component.m_237115_("chat.fantasyweapons.hardcore_warning_line1").m_130944_(new ChatFormatting[]{ChatFormatting.AQUA, ChatFormatting.BOLD});
                    MutableComponent line2 = Component.m_237115_("chat.fantasyweapons.hardcore_warning_line2").m_130940_(ChatFormatting.YELLOW);
                    MutableComponent line3 = Component.m_237115_("chat.fantasyweapons.hardcore_warning_line3").m_130944_(new ChatFormatting[]{ChatFormatting.GRAY, ChatFormatting.ITALIC});

                    // 打包发送给客户端 (会使用 .lang 文件中当前语言的翻译)
                    player.m_213846_(Component.m_237113_("")); // 加个空行
                    player.m_213846_(line1);
                    player.m_213846_(line2);
                    player.m_213846_(line3);
                    player.m_213846_(Component.m_237113_(""));

                    // 打上Welcome标记
                    player.getPersistentData().m_128379_(welcomeTag, true);
                }
            }
        }
    }
}
