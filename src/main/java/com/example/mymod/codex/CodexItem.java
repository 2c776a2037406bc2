/*
 * Lets the codex item open the book and track progress: using it on the server sends the entry
 * total and the player's discoveries to that player. An inventory scan on the server turns
 * discovery progress into a cover stage, stores it in the stack's tag, and the glint check reads
 * it back.
 */
package com.example.mymod.codex;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenCodexPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 屠龙秘典物品. 右键时服务端把条目总数与玩家的发现列表下发, 客户端据此打开秘典界面.
 * 封面度量:
 *   - 已发现条目 / 条目总数 比例 → CustomModelData 整数(0..4) 对应 5 张封面.
 */
public class CodexItem extends Item {

    /**
     * Written only by the inventory scan and read by the glint check.
     */
    private static final String COVER_STAGE_KEY = "fantasyweapons:codex_cover_stage";

    public CodexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // 服务端把完整发现列表下发, 客户端打开秘典界面.
            ModMessages.sendToPlayer(new OpenCodexPacket(
                    CodexDiscoveryService.totalEntries(),
                    CodexDiscoveryService.discoveries(serverPlayer)),
                    serverPlayer);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /** 封面度量 — 每 2 秒一次扫描, 按发现进度刷新封面阶段与 CustomModelData(0..4). */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.m_5776_() || !(entity instanceof ServerPlayer serverPlayer)) return;
        // Runs only on ticks whose counter is a multiple of 40, so the discovery lookup is not
        // repeated every tick.
        if (serverPlayer.f_19797_ % 40 != 0) return;
        int total = CodexDiscoveryService.totalEntries();
        int stage = coverStage(CodexDiscoveryService.discoveries(serverPlayer).size(), total);
        // Writes only when either stored value differs from the computed stage, so an up-to-date
        // stack is left unchanged.
        if (stack.m_41784_().m_128451_(COVER_STAGE_KEY) != stage
                || stack.m_41784_().m_128451_("CustomModelData") != stage) {
            stack.m_41784_().m_128405_(COVER_STAGE_KEY, stage);
            stack.m_41784_().m_128405_("CustomModelData", stage);
        }
    }

    /** 封面阶段达到 4(全部发现)时发光. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        // Checking for a tag first lets a stack without one read as not glowing.
        return stack.m_41782_() && stack.m_41783_().m_128451_(COVER_STAGE_KEY) >= 4;
    }

    /**
     * 封面分级: ≥25/50/75/100% 各跳一档(0..4).
     */
    private static int coverStage(int discovered, int total) {
        // Zero or negative totals return before dividing. Example: 3 of 10 is 0.3, stage 1; 7 of
        // 10 is 0.7, stage 2.
        if (total <= 0 || discovered <= 0) return 0;
        float ratio = (float) discovered / (float) total;
        if (ratio >= 1.0F) return 4;
        if (ratio >= 0.75F) return 3;
        if (ratio >= 0.5F) return 2;
        if (ratio >= 0.25F) return 1;
        return 0;
    }
}
