/*
 * On each player tick, works out the player's apotheosis path from four path advancements and
 * copies it into the persistent player data when it differs. It then applies two Godform-only
 * effects. A fixed-UUID knockback-resistance modifier is present exactly while a godified player
 * is on path 3. A godified player on path 4 gets a full hunger and saturation refill every tick.
 * On the client the path is only read back from player data, and neither effect is applied there.
 */
package com.example.mymod.Divine;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理神格状态的核心逻辑
 * - 为 Path 3 (拒命) 的神格玩家赋予完美金刚属性
 * - 为 Path 4 的神格玩家填满饥饿值与饱和度
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformStateHandler {

    // 完美金刚属性修饰符
    private static final AttributeModifier PERFECT_KNOCKBACK_RESISTANCE = 
        new AttributeModifier(UUID.fromString("123e4567-e89b-12d3-a654-426614174111"), "Perfect Body Knockback Immunity", 
                             1.0, AttributeModifier.Operation.ADDITION); // 击退抗性设为1.0 (100%)

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 只在 END 阶段执行
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        boolean isGodformActive = GodformHandler.isGodified(player);
        int currentPath = getApotheosisPath(player);

        // 保证持久化属性在服务端保存
        if (player instanceof ServerPlayer) {
            // A player with no data reads as path 0.
            int storedPath = PlayerDataAccess.get(player).map(data -> data.getApotheosisPath()).orElse(0);
            // Writes only on a change, so a stable path costs one read per tick instead of an
            // update.
            if (storedPath != currentPath) {
                PlayerDataAccess.update(player, data -> {
                    data.setApotheosisPath(currentPath);
                }, true);
            }
        }

        if (player instanceof ServerPlayer serverPlayer) {
            handlePerfectBody(serverPlayer, isGodformActive, currentPath);
            handleMotherNourishment(serverPlayer, isGodformActive, currentPath);
        }
    }

    /**
     * 获取玩家 Path 状态，未知时返回 0。
     */
    private static int getApotheosisPath(Player player) {
        // The advancement checks need a ServerPlayer, so the client side relies on the path the
        // server stored in player data.
        if (player.m_9236_().m_5776_()) {
            // Client 端从持久化数据读取
            return PlayerDataAccess.get(player).map(data -> data.getApotheosisPath()).orElse(0);
        }

        if (player instanceof ServerPlayer sp) {
            // Checked in a fixed order where the first match wins: a player holding both
            // apotheosis_path_rejects and apotheosis_path_watcher gets 3.
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_azure")) return 2; // Azure
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_rejects")) return 3; // Rejects
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_divine")) return 4; // Divine
            if (AdvancementHelper.hasAdvancement(sp, "apotheosis_path_watcher")) return 1; // Watcher
        }
        return 0; // None
    }

    /**
     * 处理完美金刚的属性
     */
    private static void handlePerfectBody(ServerPlayer player, boolean isGodform, int path) {
        AttributeInstance knockbackResistance = player.m_21051_(Attributes.f_22278_);
        if (knockbackResistance == null) return;

        // 条件：神格化且处于 Path 3 (拒命)
        boolean shouldHaveAttribute = isGodform && path == 3;
        // Presence is tested by the modifier's UUID, so the same modifier already on the attribute
        // counts and is not added twice.
        boolean hasAttribute = knockbackResistance.m_22111_(PERFECT_KNOCKBACK_RESISTANCE.m_22209_()) != null;

        if (shouldHaveAttribute && !hasAttribute) {
            // 只在状态改变时添加，避免重复调用
            knockbackResistance.m_22118_(PERFECT_KNOCKBACK_RESISTANCE);
        } else if (!shouldHaveAttribute && hasAttribute) {
            // 只在状态改变时移除
            knockbackResistance.m_22130_(PERFECT_KNOCKBACK_RESISTANCE);
        }
    }

    /**
     * 为 Path 4 提供饥饿回复
     */
    private static void handleMotherNourishment(ServerPlayer player, boolean isGodform, int path) {
        // 条件：神格化且处于 Path 4
        if (isGodform && path == 4) {
            // Both values are set to 20 on every tick the condition holds, so hunger never drops
            // during that time.
            player.m_36324_().m_38705_(20);
            player.m_36324_().m_38717_(20.0F);
        }
        // 注意：这里我们只负责在神格期间“填满”，不处理恢复正常后的逻辑。
    }
}
