/*
 * Raises the server-wide world malice level when a player earns one of three fantasyweapons
 * advancements. This happens only if the server's m_7035_ is true and WorldRules.worldMalice is on
 * for m_129783_. The recount is deferred by one tick through a TickTask. It scores each online
 * player by how many of the three advancements they hold and takes the highest score. That score
 * is stored in WorldMaliceHandler and broadcast only if it exceeds the current level, so this
 * handler never lowers the level.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.rules.WorldRules;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 世界恶意度进度追踪器。
 * 负责将玩家解锁特定成就的行为，映射到全服世界恶意度的提升。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class MaliceAdvancementTracker {

    // 定义会触发恶意度提升的成就ID集合
    private static final Set<String> MALICE_ADVANCEMENTS = Set.of(
            "legendary/starlight_full",
            "legendary/new_king",
            "legendary/ascendancy"
    );

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        // 仅处理服务器端的玩家成就事件
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        MinecraftServer server = player.m_20194_();
        // A null server, a false m_7035_ or malice turned off all end the handler before the
        // advancement is even inspected.
        if (server == null || !server.m_7035_() || !WorldRules.worldMalice(server.m_129783_())) {
            return;
        }

        // 获取刚刚完成的成就
        Advancement advancement = event.getAdvancement();
        ResourceLocation advancementId = advancement.m_138327_();
        String fullAdvId = advancementId.m_135827_() + ":" + advancementId.m_135815_();
        String path = advancementId.m_135815_(); // 获取成就的路径部分, e.g., "legendary/new_king"

        // 检查完成的成就是否是我们关心的成就
        if ("fantasyweapons".equals(advancementId.m_135827_()) && MALICE_ADVANCEMENTS.contains(path)) {

            MinecraftServer finalServer = server;
            // The task is queued for the tick after m_129921_, so the recount runs on a later
            // server tick rather than inside this event.
            server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {
                // 在下一个服务器 tick 中遍历在线玩家并计算
                int highestLevel = 0;
                // Only players online when the task runs are counted. For example, one player
                // holding two of the three advancements and another holding one gives level 2, not
                // 3.
                for (ServerPlayer p : finalServer.m_6846_().m_11314_()) {
                    int playerLevel = 0;
                    if (AdvancementHelper.hasAdvancement(p, "starlight_full")) playerLevel++;
                    if (AdvancementHelper.hasAdvancement(p, "new_king")) playerLevel++;
                    if (AdvancementHelper.hasAdvancement(p, "ascendancy")) playerLevel++;

                    if (playerLevel > highestLevel) {
                        highestLevel = playerLevel;
                    }
                }

                // 只有当计算出的最高等级严格大于当前世界恶意度时，才更新
                if (highestLevel > WorldMaliceHandler.getCurrentMaliceLevel()) {
                    WorldMaliceHandler.setCurrentMaliceLevel(highestLevel);
                    Component message =
                            Component.m_237110_("chat.fantasyweapons.malice_level_increase", highestLevel)
                                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
                    finalServer.m_6846_().m_240416_(message, false);
                }
            }));
        }
    }
}
