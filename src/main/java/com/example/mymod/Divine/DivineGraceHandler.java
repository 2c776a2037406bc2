/*
 * Sometimes multiplies experience picked up by a player who is in godform and holds the
 * watcher-path advancement. On a 10% roll the pickup is cancelled, the orb is discarded, a new orb
 * worth ten times as much is spawned where it lay, and a sound plays at the player.
 */
package com.example.mymod.Divine;

import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineGraceHandler {

    @SubscribeEvent
    public static void onPlayerPickupXp(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();
        // Returns early for one side of the level flag, and for any player that is not a
        // ServerPlayer, which the advancement lookup needs.
        if (player.m_9236_().m_5776_()) return;
        if (!(player instanceof ServerPlayer)) return;

        ServerPlayer serverPlayer = (ServerPlayer) player;

        // 检查条件
        boolean isGodified = GodformHandler.isGodified(serverPlayer);
        // Watcher 路线
        int hasSkills = 0;
        if (AdvancementHelper.hasAdvancement(serverPlayer, "apotheosis_path_watcher")) {
            hasSkills = 1;
        }

        // 逻辑：只有 (神化形态 + Watcher) 才有效
        if (isGodified && hasSkills == 1) {
            // 0.1 (10%) 概率触发
            if (serverPlayer.m_217043_().m_188501_() < 0.1f) {
                // The spawned orb fires this same event when it is collected, so it can roll again
                // and be multiplied once more.
                ExperienceOrb orb = event.getOrb();
                // The value is read before the orb is discarded; an orb worth 3 is replaced by one
                // worth 30.
                int originalValue = orb.m_20801_();

                // 取消原版事件，防止获得原版经验
                event.setCanceled(true);

                // 手动销毁原版经验球
                orb.m_146870_();

                // 创建一个新的10倍经验球来奖励玩家
                ExperienceOrb ourOrb = new ExperienceOrb(serverPlayer.m_9236_(), orb.m_20185_(), orb.m_20186_(), orb.m_20189_(), originalValue * 10);

                // 不直接添加经验，而是生成新经验球让玩家拾取
                serverPlayer.m_9236_().m_7967_(ourOrb);

                // 播放特效
                serverPlayer.m_9236_().m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 2.0f);
            }
        }
    }
}
