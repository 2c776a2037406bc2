/*
 * Strengthens mobs as they join a level, but only on the server and only when m_6106_().m_5466_()
 * and WorldRules.worldMalice are both true. Mobs are skipped in dungeon dimensions, as are
 * BossFactionEntity instances and mobs tagged IsKingGuard. One-time changes run only when
 * SpawnInitialization.claim returns true: two entity types get a fixed max health, listed monster
 * types may get armor and a weapon once m_46468_ passes 48000, and zombies get full health and
 * more reinforcement chance. Separately, on every join, each Monster that passed the checks gets
 * an AttackPatrolGoal, unless it is a Creeper or already has one.
 */
package com.example.mymod.event;

import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.rules.WorldRules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class HardcoreMobEnhancer {

    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !event.getLevel().m_6106_().m_5466_() || !WorldRules.worldMalice(event.getLevel())) {
            return;
        }

        // 检查生物是否在地牢维度中
        if (DungeonDimensions.isDungeon(event.getLevel())) {
            return;
        }
        // 跳过 BOSS 阵营的实体
        if (event.getEntity() instanceof BossFactionEntity) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) return;

        if (mob.getPersistentData().m_128471_("IsKingGuard")) {
            return;
        }

        // claim receives the persistent data, a fixed key and event.loadedFromDisk(). Only the
        // block below depends on its result; the goal step after the block runs regardless.
        if (SpawnInitialization.claim(
                mob.getPersistentData(),
                "fantasyweapons:hardcore_armed_spawn",
                event.loadedFromDisk())) {
            EntityType<?> type = mob.m_6095_();
            AttributeInstance maxHealth;
            // The base max health is set with m_22100_, then current health is set to match so the
            // mob starts full: 1024 for f_20565_ and 100 for f_20563_. If the attribute instance
            // is null, nothing changes.
            if (type == EntityType.f_20565_) {
                maxHealth = mob.m_21051_(Attributes.f_22276_);
                if (maxHealth != null) {
                    maxHealth.m_22100_(1024.0);
                    mob.m_21153_(1024.0f);
                }
            } else if (type == EntityType.f_20563_) {
                maxHealth = mob.m_21051_(Attributes.f_22276_);
                if (maxHealth != null) {
                    maxHealth.m_22100_(100.0);
                    mob.m_21153_(100.0f);
                }
            }
            // Three conditions must all hold: m_46468_ above 48000, the mob matching one of the
            // listed classes (instanceof also matches subclasses), and a 75 percent roll from the
            // mob's own random source.
            if (event.getLevel().m_46468_() > 48000L &&
                    (((mob instanceof Zombie) ||
                            (mob instanceof Skeleton) ||
                            mob instanceof ZombifiedPiglin ||
                            mob instanceof Stray ||
                            mob instanceof Husk ||
                            mob instanceof Piglin ||
                            mob instanceof WitherSkeleton ||
                            mob instanceof ZombieVillager ||
                            mob instanceof Drowned ||
                            mob instanceof Vindicator ||
                            mob instanceof PiglinBrute ||
                            mob instanceof Pillager ||
                            mob instanceof Witch)) &&
                    mob.m_217043_().m_188501_() < 0.75f) {

                armCreature(mob, event.getLevel());
            }
            // --- 僵尸增强：回满血量并提高增援几率 ---
            if (mob instanceof Zombie zombie) {
                Level level = zombie.m_9236_();
                if (level.m_46468_() > 48000L) {
                    var healthAttr = zombie.m_21051_(Attributes.f_22276_);
                    // This applies only when the max health attribute's m_22115_ value exceeds
                    // 20.0. Health is set to that value, and the reinforcement base rises by 0.1,
                    // capped at 1.0: 0.3 becomes 0.4, and 0.95 becomes 1.0.
                    if (healthAttr != null && healthAttr.m_22115_() > 20.0) {
                        zombie.m_21153_((float) healthAttr.m_22115_());
                        var reinforcementAttr = zombie.m_21051_(Attributes.f_22287_);
                        if (reinforcementAttr != null) {
                            reinforcementAttr.m_22100_(Math.min(1.0, reinforcementAttr.m_22115_() + 0.1));
                        }
                    }
                }
            }
        }
        // This sits outside the claim, so it repeats on every join, including reloads from disk.
        // The scan of existing target goals keeps a mob from getting a second AttackPatrolGoal;
        // new goals go in at priority 3.
        if (mob instanceof Monster monster) {
            boolean hasAttackPatrolGoal = (monster instanceof Creeper) || monster.f_21346_.m_148105_().stream()
                    .anyMatch(goal -> goal.m_26015_() instanceof AttackPatrolGoal);
            if (!hasAttackPatrolGoal) {
                monster.f_21346_.m_25352_(3, new AttackPatrolGoal(monster));
            }
        }
    }

    // 让怪物以带有 IsRoyalPatrol 标记的骷髅为攻击目标
    private static final class AttackPatrolGoal extends NearestAttackableTargetGoal<net.minecraft.world.entity.monster.Skeleton> {
        /**
         * Targets only Skeleton entities whose persistent data has IsRoyalPatrol set. The 10 is
         * the random target-check interval, true requires line of sight, and false drops the reach
         * check.
         */
        private AttackPatrolGoal(Monster monster) {
            super(monster, net.minecraft.world.entity.monster.Skeleton.class, 10, true, false,
                    entity -> entity.getPersistentData().m_128471_("IsRoyalPatrol"));
        }
    }

    /**
     * Each armor-type slot independently has a 50 percent chance of getting a new piece, which
     * replaces whatever was there, with m_21409_ given 0.0f for that slot. After that, a main hand
     * that m_41619_ reports empty has a 40 percent chance of receiving f_42383_.
     */
    private static void armCreature(Mob mob, Level level) {
        RandomSource random = mob.m_217043_();

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                if (random.m_188501_() < 0.5f) {
                    ItemStack armorPiece = createRandomArmorPiece(slot, random);
                    enchantArmorRandomly(armorPiece, random, level);
                    mob.m_8061_(slot, armorPiece);
                    mob.m_21409_(slot, 0.0f);
                }
            }
        }
        if (mob.m_21205_().m_41619_() && random.m_188501_() < 0.4f) {
            ItemStack weapon = new ItemStack(Items.f_42383_);
            mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
            mob.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        }
    }

    private static ItemStack createRandomArmorPiece(EquipmentSlot slot, RandomSource random) {
        // One 30 percent roll per piece picks the first item of each pair. Slots that are not
        // armor yield ItemStack.f_41583_, though armCreature passes only armor slots.
        boolean betterTier = random.m_188501_() < 0.3f;
        return switch (slot) {
            case HEAD -> new ItemStack(betterTier ? Items.f_42472_ : Items.f_42468_);
            case CHEST -> new ItemStack(betterTier ? Items.f_42473_ : Items.f_42469_);
            case LEGS -> new ItemStack(betterTier ? Items.f_42474_ : Items.f_42470_);
            case FEET -> new ItemStack(betterTier ? Items.f_42475_ : Items.f_42471_);
            default -> ItemStack.f_41583_;
        };
    }

    private static void enchantArmorRandomly(ItemStack armor, RandomSource random, Level level) {
        // Protection is fetched by id from the level's registry on each call; if it is absent, the
        // piece stays unenchanted.
        Enchantment protection = level.m_9598_()
                .m_175515_(Registries.f_256762_)
                .m_7745_(new ResourceLocation("minecraft", "protection"));
        if (protection == null) return;
        // A roll from 0 to 9 decides the level: 0-3 (40 percent) gives no enchantment, 4-6 (30
        // percent) level 1, 7-8 (20 percent) level 2, and 9 (10 percent) level 4. Level 3 is never
        // chosen.
        int chance = random.m_188503_(10);
        if (chance < 4) {
            return;
        } else if (chance < 7) {
            armor.m_41663_(protection, 1);
        } else if (chance < 9) {
            armor.m_41663_(protection, 2);
        } else {
            armor.m_41663_(protection, 4);
        }
    }
}
