/*
 * Hooks three server events for the weapon, each skipped for players who may not use abilities.
 * Deaths credited to a player through the weapon feed a per-player counter that returns one blade
 * layer on every second kill. Melee hits made while holding it are multiplied at the hurt stage.
 * Damage taken by a player holding it in either hand is scaled down at the damage stage.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.DamageMitigation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieCombatHandler {

    /**
     * Kept in the killer's persistent data, so the count carries between kills until it reaches 2.
     */
    private static final String KILL_COUNTER_KEY = "mymod:ying_jie_kill_counter";

    @SubscribeEvent
    public static void onEntityKilledByYingJie(LivingDeathEvent event) {

        // 检查伤害来源是否为玩家
        DamageSource source = event.getSource();
        // Only kills credited to a server player count.
        if (!(source.m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }

        // A kill counts if the source is the weapon's own damage, if the direct entity carries the
        // from_ying_jie flag, or if the damage is of the domain type.
        boolean wasKilledByYingJie = YingJieDamage.isYingJie(source);

        if (YingJieDamage.isYingJie(source)) {
            wasKilledByYingJie = true;
        }

        Entity directEntity = source.m_7640_();
        if (directEntity != null && directEntity.getPersistentData().m_128471_("mymod:from_ying_jie")) {
            wasKilledByYingJie = true;
        }

        if (source.m_276093_(ModDamageSources.BING_JIE)) {
            wasKilledByYingJie = true;
        }

        if (!wasKilledByYingJie) {
            return;
        }

        // 增加击杀计数
        CompoundTag playerData = player.getPersistentData();
        int kills = playerData.m_128451_(KILL_COUNTER_KEY);
        kills++;

        // 每杀死两个目标，恢复一层刀体
        if (kills >= 2) {
            // 获取玩家背包中的映劫
            ItemStack ying_jieInInventory = YingJieAscension.inventoryStack(player);
            if (!ying_jieInInventory.m_41619_()) {
                YingJieHelper.addDaoBodyLayers(ying_jieInInventory, 1, player);
            }
            // 重置计数器
            playerData.m_128405_(KILL_COUNTER_KEY, 0);
        } else {
            // 更新计数器
            playerData.m_128405_(KILL_COUNTER_KEY, kills);
        }
    }

    private static boolean isHoldingYingJie(Player player) {
        // Checks item type in the main hand and off hand.
        return player.m_21205_().m_150930_(MyMod.YING_JIE.get()) ||
               player.m_21206_().m_150930_(MyMod.YING_JIE.get());
    }

    /**
     * 玩家使用映劫近战攻击时应用雨华伤害加成。
     * 投射物与冰界伤害不受影响。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerAttack(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        // Requires the weapon held, weapon-type damage and an unsealed player.
        if (!isHoldingYingJie(player) || !YingJieDamage.isYingJie(event.getSource()) || !YingJieAscension.canUseAbilities(player)) {
            return;
        }
        // Projectile and domain damage keep their amount, so only direct melee is multiplied.
        if (event.getSource().m_7640_() instanceof Projectile || event.getSource().m_276093_(ModDamageSources.BING_JIE)) {
            return;
        }
        
        // 应用雨华伤害系统加成
        float damageMultiplier = YingJieHelper.getYuhuaDamageMultiplier(player);
        // For example, 10 with a multiplier of 1.5 becomes 15 before armor and the damage stage.
        event.setAmount(event.getAmount() * damageMultiplier);
    }

    /**
     * 持有映劫的玩家受到伤害时应用减伤
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        // The shared mitigation gate comes first, then the holder and seal checks.
        if (!DamageMitigation.canScale(event)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isHoldingYingJie(player) || !YingJieAscension.canUseAbilities(player)) return;
        
        // 检查是否是裁定审判伤害，如果是则不应用减伤
        if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
            return;
        }
        
        // 应用雨华减伤
        float reductionMultiplier = YingJieHelper.getYuhuaDamageReductionMultiplier(player);
        // The multiplier is applied through the shared scaling helper rather than set on the
        // event.
        DamageMitigation.scale(event, reductionMultiplier);
    }
}
