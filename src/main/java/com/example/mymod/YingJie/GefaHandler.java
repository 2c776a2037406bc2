/*
 * Runs the parry window stored as a tick deadline under mymod:gefa_active_until. While the window
 * is open, a high-priority damage handler cancels each incoming hit, records the parry and plays
 * sound, particles and a visual packet for nearby clients. On the first parry of a window it rolls
 * one of four rewards, weighted by the player's health. The tick handler clears expired or
 * disallowed state, keeps a fixed knockback-resistance modifier in step with the window, and ends
 * the dream state started by one reward while telling the client. Without the ascension
 * advancement, a window is used up by its first parry.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.GefaFeedbackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.YingJieGefaVisualPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GefaHandler {
    // 固定的UUID用于识别击退抗性属性修饰符
    private static final UUID GEFA_KNOCKBACK_RESISTANCE_UUID = UUID.fromString("a81b6b4a-2b3a-4b1e-9b0a-9b8a9b7a8b6b");
    /**
     * A single shared instance, added when the window opens and removed by UUID when it closes.
     */
    private static final AttributeModifier GEFA_KNOCKBACK_RESISTANCE_MODIFIER = new AttributeModifier(
            GEFA_KNOCKBACK_RESISTANCE_UUID,
            "Gefa Knockback Immunity",
            1.0, // 1.0 代表 100% 的击退抗性
            AttributeModifier.Operation.ADDITION
    );

    /**
     * Public key; this class neither reads nor writes it.
     */
    public static final String DOUBLE_JUMP_KEY = "mymod:can_double_jump";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        Player player = event.player;
        CompoundTag persistentData = player.getPersistentData();
        // The deadline key is only read and cleared here; PlayerImmunityHandler checks the same
        // key.
        String key = "mymod:gefa_active_until";

        // State is cleared when YingJieAscension.canUseAbilities fails for a server player, or
        // when the clock has passed the deadline. Clearing also drops the stored appearance and
        // the reward flag.
        if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.canUseAbilities(serverPlayer)) {
            clearGefaState(persistentData);
        } else if (persistentData.m_128441_(key) && player.m_9236_().m_46467_() > persistentData.m_128454_(key)) {
            clearGefaState(persistentData);
        }

        // --- 处理击退免疫 ---
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute == null) {
            return;
        }

        // Recomputed after clearing, so a window cleared above yields false and the modifier comes
        // off on the same tick. The deadline tick itself still counts as open.
        boolean shouldHaveResistance = persistentData.m_128441_(key)
                && player.m_9236_().m_46467_() <= persistentData.m_128454_(key);
        boolean hasResistanceModifier = attribute.m_22111_(GEFA_KNOCKBACK_RESISTANCE_UUID) != null;

        // Adding only when absent and removing only when present means the attribute changes only
        // at the window's edges.
        if (shouldHaveResistance && !hasResistanceModifier) {
            attribute.m_22118_(GEFA_KNOCKBACK_RESISTANCE_MODIFIER);
        } else if (!shouldHaveResistance && hasResistanceModifier) {
            attribute.m_22120_(GEFA_KNOCKBACK_RESISTANCE_UUID);
        }

        // --- 管理极·梦兆状态 ---
        if (player instanceof ServerPlayer serverPlayer) {
            String mengZhaoKey = "mymod:meng_zhao_active";

            // 如果梦兆时间到了，在服务器端清除数据并通知客户端
            if (persistentData.m_128441_(mengZhaoKey) && serverPlayer.m_9236_().m_46467_() >= persistentData.m_128454_(mengZhaoKey)) {
                persistentData.m_128473_(mengZhaoKey);
                // 通知该玩家的客户端：梦境结束了
                ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer);
            }
        }
    }

    // 共享的随机数生成器
    private static final Random random = new Random();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Checked before the execution test, so this invulnerability also stops execution damage.
        if (YingJieAscensionManager.isDaluoInvulnerable(player)) {
            event.setCanceled(true);
            return;
        }
        if (ExecutionDamageTraits.isExecution(event)) {
            return; // 处决无视格法
        }

        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }
        CompoundTag persistentData = player.getPersistentData();
        String key = "mymod:gefa_active_until";

        if (persistentData.m_128441_(key)) {
            long gefaEndTime = persistentData.m_128454_(key);
            // For an expired window the state is cleared and the hit goes through unchanged.
            if (player.m_9236_().m_46467_() > gefaEndTime) {
                clearGefaState(persistentData);
                return; // 状态已过期，不做任何事
            }

            // --- 在取消伤害之前记录原始伤害和外观 ---
            float originalDamage = event.getAmount();
            int appearanceProfile = gefaAppearanceProfile(player, persistentData);

            event.setCanceled(true);
            ParryLedger.record(player);
            YingJieAscensionManager.markSpiritFlower(player, appearanceProfile);
            // --- 在格法成功时，只触发一次性效果 ---
            // 检查是否已经触发过奖励
            if (!persistentData.m_128471_("mymod:gefa_reward_claimed")) {
                // 触发随机奖励效果
                triggerRandomGefaReward(player, originalDamage);
                // 标记为已触发
                persistentData.m_128379_("mymod:gefa_reward_claimed", true);
            }

            // 如果未解锁成就, 立即消耗掉格法状态, 防止"无限格法"
            if (!AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")) {
                // With the advancement the window stays open, so every hit until the deadline is
                // parried. The reward flag still limits rewards to one per window.
                clearGefaState(persistentData);
            }

            playParryEffects(player, appearanceProfile);
            return; // 格法已处理完毕
        }
    }

    // 播放格挡音效、粒子并向附近客户端同步视觉效果
    private static void playParryEffects(ServerPlayer player, int appearanceProfile) {
        ServerLevel level = player.m_284548_();

        // 20% 的概率播放另一种音效
        if (random.nextInt(5) == 0) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5F, 2.0F); // 音量 0.5, 音调 2.0
        } else {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), MyMod.PARRY_SOUND.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
        }

        // 特定武术风格时额外显示粒子
        if (YingJieAppearanceResolver.martialStyle(appearanceProfile) == 0) {
            level.m_8767_(ParticleTypes.f_123766_, player.m_20185_(), player.m_20227_(0.5), player.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The packet carries the entity id, position, look vector, appearance profile and a fresh
        // random seed, and is sent within a radius of 72 around the player in this dimension.
        ModMessages.sendToAllAround(new YingJieGefaVisualPacket(
                        player.m_19879_(), player.m_20182_(), player.m_20154_(), appearanceProfile, random.nextLong()),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 72.0D);
    }

    private static int gefaAppearanceProfile(ServerPlayer player, CompoundTag tag) {
        // A profile stored for the window takes precedence and is passed through sanitizeProfile.
        // Otherwise the profile comes from a held YingJie, or is 585 when neither hand holds one.
        if (tag.m_128441_("mymod:gefa_appearance_profile")) {
            return YingJieAppearanceResolver.sanitizeProfile(tag.m_128451_("mymod:gefa_appearance_profile"));
        }
        ItemStack yingJie = findYingJie(player);
        return yingJie == null ? 585 : YingJieAppearanceResolver.visualProfile(yingJie);
    }

    /**
     * Removing all three keys together means the next window starts with no stale appearance and
     * with its reward unclaimed.
     */
    private static void clearGefaState(CompoundTag tag) {
        tag.m_128473_("mymod:gefa_active_until");
        tag.m_128473_("mymod:gefa_appearance_profile");
        tag.m_128473_("mymod:gefa_reward_claimed");
    }

    // --- 基于血量的随机奖励 ---
    private static void triggerRandomGefaReward(ServerPlayer player, float damageToBlock) {
        // Hits under 1.0 give no reward, yet the caller still sets the reward flag, so such a hit
        // uses up the window's reward.
        if (damageToBlock < 1.0f) return;

        // A hit counts as lethal if it would take health to zero or below. Example: 8 of 20 health
        // and a 9-damage hit give isLethal true and 0.4 health, so LiangJie is forced.
        boolean isLethal = player.m_21223_() - damageToBlock <= 0;
        float healthPercentage = player.m_21223_() / player.m_21233_();

        int triggeredReward = -1;
        // 特殊规则: 致命伤害且血量低于50%, 绝处逢生
        if (isLethal && healthPercentage < 0.5f) {
            executeLiangJie(player);
            triggeredReward = 2; // Reward 2 is LiangJie
        } else {
            // 构建可用的奖励池
            List<Integer> availableRewards = new ArrayList<>(List.of(0, 1, 2, 3)); // 0:LunZhuan, 1:WuShuang, 2:LiangJie, 3:MengZhao
            // 如果血量是满的，就把绝处逢生从池子里移除
            if (healthPercentage >= 1.0f) {
                availableRewards.removeIf(i -> i == 2);
            }

            // At most one entry is removed, so the list keeps at least three and this branch
            // always picks a reward.
            if (!availableRewards.isEmpty()) {
                int choice = availableRewards.get(random.nextInt(availableRewards.size()));
                triggeredReward = choice;
                switch (choice) {
                    case 0 -> executeLunZhuan(player);
                    case 1 -> executeWuShuang(player);
                    case 2 -> executeLiangJie(player);
                    case 3 -> executeMengZhao(player);
                }
            }
        }
        if (triggeredReward != -1) {
            ModMessages.sendToPlayer(new GefaFeedbackPacket(damageToBlock, triggeredReward), player);
        }
    }

    // 效果一: 轮转增伤层数
    private static void executeLunZhuan(ServerPlayer player) {
        // One or two layers with equal chance; nothing is added unless findYingJie returns a
        // stack.
        int layers = 1 + random.nextInt(2);
        ItemStack yingJie = findYingJie(player);
        if (yingJie != null) {
            YingJieHelper.addDaoBodyLayers(yingJie, layers, player);
        }
    }

    // 效果二: 无双击飞附近敌人
    private static void executeWuShuang(ServerPlayer player) {
        double radius = 2.0; // 两格范围
        // The box is the player's bounding box grown by 2 on every side.
        AABB area = player.m_20191_().m_82400_(radius);
        List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class, area,
                e -> e != player && e.m_6084_()
                        && !(e instanceof Player) && !LegionRelations.isOwnedLegionMember(player, e));
        for (LivingEntity target : entities) {
            // Each target must also pass DoriaSanctuaryRules, with the player passed as both the
            // actor and the source.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // Knockback follows only when the damage call reports success. Its x and z arguments
            // are the player-minus-target offsets.
            if (target.m_6469_(player.m_269291_().m_269075_(player), 3.0F)) {
                // 伤害成功后，再施加击退
                target.m_147240_(0.5,
                        player.m_20185_() - target.m_20185_(),
                        player.m_20189_() - target.m_20189_());
            }
        }
        // Applied for 100 ticks at amplifier 0 every time, even when no target was hit.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 0));
    }

    // 效果三: 绝处逢生 (回复已损失生命值的42%)
    private static void executeLiangJie(ServerPlayer player) {
        // Heals 42% of missing health: with 20 max and 6 current, (20 - 6) * 0.42 = 5.88.
        float healAmount = (player.m_21233_() - player.m_21223_()) * 0.42F;
        player.m_5634_(healAmount);
    }

    // 效果四: 梦兆
    private static void executeMengZhao(ServerPlayer player) {
        // 梦兆持续30秒
        long dreamEnd = player.m_9236_().m_46467_() + 20 * 30;
        player.getPersistentData().m_128356_("mymod:meng_zhao_active", dreamEnd);
        // 让客户端立刻感受到梦境的开始
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(true), player);
    }

    // 辅助方法：查找应节
    private static ItemStack findYingJie(Player player) {
        // Only the stacks from m_21205_ and m_21206_ are checked, in that order, and they are
        // matched by instanceof YingJie rather than against the registered item.
        if (player.m_21205_().m_41720_() instanceof YingJie) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof YingJie) return player.m_21206_();
        return null;
    }

}
