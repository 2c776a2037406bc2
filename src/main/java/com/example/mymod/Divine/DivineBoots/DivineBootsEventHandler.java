/*
 * Applies the effects of DivineBoots in a player's feet slot through Forge events. A jump loses
 * its vertical speed until DivineEquipmentContext reports apotheosis. Falls have their distance
 * zeroed, and above 10 they also trigger sound, particles and changes to nearby animals. Two
 * independent end-phase server tick handlers run a 50-tick m_5634_ and food timer and a 400-tick
 * durability repair on the ground. Monster damage hands the attacker to nearby companion mobs
 * through m_6710_, and a fixed list of mob types gets its new target cleared when it picks the
 * wearer. Every handler reads the feet slot itself, and the class keeps no state.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.doria.DoriaRelicEffectService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 神诞长靶事件处理器
 * 跳跃限制、无摔伤、生命与饥饿恢复、同伴援护、致死时枯萎土地、耐久修复
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DivineBootsEventHandler {

    /**
     * 未神化时无法跳跃 - 跳跃时清除上升速度
     */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof Player player) {
            // 检查是否在飞行或鞘翅滑翔
            if (player.m_150110_().f_35935_ || player.m_21255_()) {
                return;
            }

            ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
            // The item is tested with instanceof, so subclasses of DivineBoots also count; once
            // hasBootsApotheosis returns true the jump is left untouched.
            if (boots.m_41720_() instanceof DivineBoots
                && !DivineEquipmentContext.hasBootsApotheosis(player, boots)) {
                // 保持水平速度，垂直速度归零
                player.m_20334_(
                    player.m_20184_().f_82479_,
                    0,
                    player.m_20184_().f_82481_);
            }
        }
    }

    /**
     * 无摔伤
     */
    @SubscribeEvent
    public static void onPlayerFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // 检查是否穿着神诞长靶
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // 取消伤害
        float distance = event.getDistance();
        // The real distance is kept in a local before zeroing, so the threshold below still sees
        // it: a 12-block fall is zeroed and triggers the block below, while an 8-block fall is
        // only zeroed.
        event.setDistance(0);

        // 如果摔落距离>10，触发落地效果
        if (distance > 10) {
            // 播放音效
            Level level = player.m_9236_();
            // The sound and the animal loop use the plain Level; particles need the ServerLevel
            // cast and are skipped on any other level.
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.7F, 0.5F);

            // 生成粒子
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123813_,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    5, 1.0, 0.0, 1.0, 0.0);
                serverLevel.m_8767_(ParticleTypes.f_123750_,
                    player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                    10, 0.5, 0.5, 0.5, 0.1);
            }

            // 周围8格内的动物恢复生命并获得效果
            AABB area = player.m_20191_().m_82400_(8);
            // The query area is the player's bounding box grown by 8 in each direction, a box
            // rather than a sphere, and it matches any Animal subclass.
            List<Animal> animals = level.m_45976_(Animal.class, area);
            for (Animal animal : animals) {
                // 恢复血量
                animal.m_5634_(5.0f);
                // 重新施加效果（10秒）
                animal.m_21195_(MobEffects.f_19617_);
                animal.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_, 200, 0));
            }
        }
    }

    /**
     * 站在地面上时每50刻恢复生命并补充饥饿值；遗物解锁时补满饥饿值与饱和度
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the end phase on a ServerPlayer passes, so this runs once per tick on the server.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (boots.m_41720_() instanceof DivineBoots) {
            // 每50刻恢复生命
            if (player.m_20096_() && player.f_19797_ % 50 == 0) {
                // The m_5634_ call and the m_38707_(1, 0.1f) call run together, only on ticks
                // divisible by 50 where m_20096_() is true; a tick missed in the air waits 50
                // more.
                player.m_5634_(1.0f);

                // +1饥饿值
                player.m_36324_().m_38707_(1, 0.1f);
            }

            // This check is not gated by the 50-tick counter: while unlocksDivineBoots holds, both
            // food setters run with 20 on every tick.
            if (DoriaRelicEffectService.unlocksDivineBoots(player, boots)) {
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_38717_(20.0f);
            }
        }
    }

    /**
     * 被怪物攻击时，周围16格内的同伴生物将攻击者作为目标
     */
    @SubscribeEvent
    public static void onPlayerAttacked(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
            if (!(boots.m_41720_() instanceof DivineBoots)) return;

            // 获取攻击来源（攻击者）
            if (event.getSource().m_7639_() instanceof Monster attacker) {
                // Reached only for Monster attackers; damage from players, non-Monster mobs or
                // sources with no entity leaves nearby mobs alone.
                Level level = player.m_9236_();
                double range = 16.0;

                // 查找周围16格内的同伴生物
                AABB area = player.m_20191_().m_82400_(range);
                // Every Mob in the box grown by 16 is filtered through isCompanion, and each one
                // that passes is given the attacker through m_6710_.
                List<Mob> companions = level.m_6443_(Mob.class, area,
                    DivineBootsEventHandler::isCompanion);

                // 让这些生物攻击目标
                for (Mob companion : companions) {
                    companion.m_6710_(attacker);
                }
            }
        }
    }

    /**
     * Wolf and Bee are settled by their own checks first, so one that fails them is excluded; any
     * other Mob must be one of the ten listed types.
     */
    private static boolean isCompanion(Mob mob) {
        // 只有未驯服的狼参与
        if (mob instanceof Wolf wolf) {
            return !wolf.m_21824_();
        }
        // 蜜蜂：未处于愤怒状态时参与
        if (mob instanceof Bee bee) {
            return bee.m_6784_() <= 0;
        }
        return mob instanceof PolarBear ||
               mob instanceof IronGolem ||
               mob instanceof Goat ||
               mob instanceof Cat ||
               mob instanceof Fox ||
               mob instanceof Ocelot ||
               mob instanceof Dolphin ||
               mob instanceof Axolotl ||
               mob instanceof Pufferfish ||
               mob instanceof Panda;
    }

    /**
     * 受到致命伤害时，若脚下地面足够则使土地枯萎并抵消这次伤害
     */
    public static void onLivingDamage(LivingDamageEvent event) {
        if (BaoshiLifeBridge.active(event.getEntity())) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // 检查这次伤害是否会致死
        if (player.m_21223_() - event.getAmount() <= 0) {
            // 检查附近方块
            BlockPos target = player.m_20183_();
            if (WitheredSoil.enoughGround(player.m_9236_(), target)) {
                WitheredSoil.wither(player, target);
                // 取消这次伤害
                event.setAmount(0);
            }
        }
    }

    /**
     * 列出的生物不会将穿戴者作为目标
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only target changes toward a player wearing DivineBoots are touched; the eleven listed
        // types get a null target, and any other mob keeps its choice.
        if (!(event.getNewTarget() instanceof Player player)) return;

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        LivingEntity entity = event.getEntity();

        if (entity instanceof Bee
            || entity instanceof Dolphin
            || entity instanceof Fox
            || entity instanceof IronGolem
            || entity instanceof Llama
            || entity instanceof TraderLlama
            || entity instanceof Panda
            || entity instanceof Goat
            || entity instanceof Pufferfish
            || entity instanceof PolarBear
            || entity instanceof Wolf) {
            event.setNewTarget(null); // 阻止将玩家作为目标
        }
    }

    /**
     * 每20秒修复身上装备及主手物品最大耐久的0.5%（至少1点）
     */
    @SubscribeEvent
    public static void onPlayerDurabilityRepair(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // This handler runs apart from onPlayerTick with its own checks; being airborne on the
        // exact 400-tick multiple skips that whole repair cycle.
        if (!player.m_20096_()) return; // 仅在地面上时修复

        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        if (!(boots.m_41720_() instanceof DivineBoots)) return;

        // 每20秒(400 ticks)
        if (player.f_19797_ % 400 != 0) return;

        // 修复所有装备
        EquipmentSlot[] slots = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };

        // FEET is in the list, so the boots repair themselves along with the other three armor
        // slots.
        for (EquipmentSlot slot : slots) {
            ItemStack equip = player.m_6844_(slot);
            if (equip.m_41763_() && equip.m_41773_() > 0) {
                // The repair is 0.5% of m_41776_ rounded up, so 1561 gives 7.805 and then 8; the
                // floor of 1 only matters when m_41776_ is zero or less, since any positive
                // product rounds up to at least 1.
                int repair = (int) Math.ceil(equip.m_41776_() * 0.005);
                if (repair < 1) repair = 1;
                int newDamage = equip.m_41773_() - repair;
                // Clamping at 0 stops overshoot: damage 5 minus a repair of 8 stores 0.
                if (newDamage < 0) newDamage = 0;
                equip.m_41721_(newDamage);
            }
        }

        // 修复主武器
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41763_() && mainHand.m_41773_() > 0) {
            // The same formula and clamp as the armor loop, applied once to the main-hand stack.
            int repair = (int) Math.ceil(mainHand.m_41776_() * 0.005);
            if (repair < 1) repair = 1;
            int newDamage = mainHand.m_41773_() - repair;
            if (newDamage < 0) newDamage = 0;
            mainHand.m_41721_(newDamage);
        }
    }
}
