/*
 * Spawns and manages groups of melee skeletons around players who wear the mod's full king armor
 * set. At the end of each server tick, the tick handler sometimes runs lifespan checks over the
 * patrols that KingGuardTracker returns. It then counts down the shared static spawnTicker. When
 * the ticker runs out, it picks a qualifying player, searches for a surface spot 24 to 47 blocks
 * away on each axis, and builds one leader plus several followers. Each member carries
 * persistent-data flags, which the drop and hurt event handlers read to clear loot and fix damage
 * against creepers.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.ai.FollowLeaderGoal;
import com.example.mymod.rules.WorldRules;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class RoyalPatrolHandler {

    private static final int SPAWN_INTERVAL_TICKS = 6000;

    /**
     * Shared by all levels and held only in memory; it starts at 0, so the first eligible tick
     * decrements it to -1 and attempts a spawn right away.
     */
    private static int spawnTicker = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires for both phases, and this filter keeps the ticker decrementing
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        //lifespan & 24h despawn
        if (event.getServer().m_129921_() % 100 == 0) {
            handlePatrolLifespan();
        }

        // Lifespan checks run above this gate, so existing patrols still expire while spawning is
        // disabled; the ticker pauses whenever either condition fails.
        if (!event.getServer().m_7035_() || !WorldRules.royalPatrols(event.getServer().m_129783_())) {
            return;
        }

        spawnTicker--;
        if (spawnTicker > 0) return;

        Random rand = new Random();
        // The ticker is reset before any of the checks below, so an empty candidate list, a failed
        // roll or no spawn spot still costs a full interval.
        spawnTicker = SPAWN_INTERVAL_TICKS + rand.nextInt(7000);

        // A player qualifies only with all four king pieces on and while in one of the two listed
        // Level keys.
        List<ServerPlayer> candidates = event.getServer().m_6846_().m_11314_().stream()
                .filter(player -> isWearingFullKingsSet(player)
                        && (player.m_9236_().m_46472_() == Level.f_46428_
                        || player.m_9236_().m_46472_() == Level.f_46429_))
                .toList();

        if (candidates.isEmpty()) return;
        // nextFloat is in [0,1), so the spawn goes ahead 80 percent of the time.
        if (rand.nextFloat() >= 0.80F) return;

        ServerPlayer player = candidates.get(rand.nextInt(candidates.size()));
        ServerLevel level = player.m_284548_();
        BlockPos spawnPos = findSpawnPosition(level, player.m_20183_(), rand);
        if (spawnPos == null) return;

        spawnPatrol(level, spawnPos, rand);
    }

    /**
     * Tries up to 50 random columns and returns the first that passes both tests, else null. Each
     * offset has a magnitude of 24 to 47 (nextInt(24)=0 gives 24, 23 gives 47) and a random sign,
     * so spots form a square ring around the player and never fall within 23 blocks on both axes.
     * A column is accepted when its heightmap position lies above m_141937_ and the placement
     * check passes for the same entity type that createPatrolMember spawns.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, BlockPos playerPos, Random rand) {
        for (int attempt = 0; attempt < 50; attempt++) {
            int offsetX = (rand.nextInt(24) + 24) * (rand.nextBoolean() ? 1 : -1);
            int offsetZ = (rand.nextInt(24) + 24) * (rand.nextBoolean() ? 1 : -1);
            int targetX = playerPos.m_123341_() + offsetX;
            int targetZ = playerPos.m_123343_() + offsetZ;
            BlockPos candidate = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(targetX, 0, targetZ)
            );
            if (candidate.m_123342_() > level.m_141937_()
                    && NaturalSpawner.m_47051_(
                    SpawnPlacements.m_21752_(EntityType.f_20524_), level, candidate, EntityType.f_20524_)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A member with no PatrolSpawnTime stored reads back 0 and is skipped. Otherwise it is removed
     * once game time passes its spawn time plus 24000, for example spawn 1000 and removal at any
     * check after 25000. If still in service, it is removed when m_45930_ with 128.0 returns null.
     * Checks run only when the caller's modulo-100 condition fires, so removal can lag by that
     * spacing.
     */
    private static void handlePatrolLifespan() {
        for (Skeleton patrol : KingGuardTracker.royalPatrols()) {
            ServerLevel level = (ServerLevel) patrol.m_9236_();
            long gameTime = level.m_46467_();
            long spawnTime = patrol.getPersistentData().m_128454_("PatrolSpawnTime");
            if (spawnTime == 0) continue;

            if (gameTime > spawnTime + 24000L) {
                dissolvePatrolMember(patrol, "執勤時間結束");
            } else if (level.m_45930_(patrol, 128.0) == null) {
                dissolvePatrolMember(patrol, "遠離玩家");
            }
        }
    }

    /**
     * Plays 20 particles about one block above the feet and a sound at the member's position, then
     * removes the entity as DISCARDED.
     */
    private static void dissolvePatrolMember(Skeleton patrol, String reason) {
        ServerLevel level = (ServerLevel) patrol.m_9236_();
        level.m_8767_(
                ParticleTypes.f_123759_,
                patrol.m_20185_(), patrol.m_20186_() + 1.0, patrol.m_20189_(),
                20, 0.3, 0.5, 0.3, 0.05
        );
        level.m_5594_(null, patrol.m_20183_(),
                SoundEvents.f_11953_, SoundSource.NEUTRAL, 1.0F, 1.5F);
        patrol.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /**
     * One leader plus 4 to 8 followers. If the leader can't be made, no followers spawn, since
     * each one needs it for FollowLeaderGoal. Followers stand within -2..2 blocks on x and z at
     * the leader's Y, with no ground check of their own.
     */
    private static void spawnPatrol(ServerLevel level, BlockPos pos, Random rand) {
        int count = 4 + rand.nextInt(5);
        Skeleton leader = createPatrolMember(level, pos, true);
        if (leader == null) return;

        level.m_5594_(null, pos,
                SoundEvents.f_215702_.get(0).get(), SoundSource.NEUTRAL, 2.0F, 1.0F);

        for (int i = 0; i < count; i++) {
            BlockPos offset = pos.m_7918_(
                    rand.nextInt(5) - 2,
                    0,
                    rand.nextInt(5) - 2
            );
            Skeleton guard = createPatrolMember(level, offset, false);
            if (guard != null) {
                // Priority 2 sits between melee (1) and strolling (4), so a follower fights before
                // following and follows before wandering.
                guard.f_21345_.m_25352_(2, new FollowLeaderGoal(guard, leader, 1.2, 7.0F));
            }
        }
    }

    /**
     * Builds one member and adds it to the level. The position is centered on the block with a
     * random yaw. Leader and followers differ in name, gear, health value (60 versus 30) and
     * follow range. Both selectors are then emptied and refilled, so the standard skeleton goals
     * are replaced by the set below. PatrolSpawnTime is written before the entity is added.
     */
    private static Skeleton createPatrolMember(ServerLevel level, BlockPos pos, boolean leader) {
        Skeleton skeleton = EntityType.f_20524_.m_20615_(level);
        if (skeleton == null) return null;

        skeleton.m_7678_(
                pos.m_123341_() + 0.5,
                pos.m_123342_(),
                pos.m_123343_() + 0.5,
                skeleton.m_217043_().m_188501_() * 360.0F,
                0.0F
        );

        if (leader) {
            skeleton.getPersistentData().m_128379_("IsGuardLeader", true);
        }
        skeleton.getPersistentData().m_128379_("IsKingGuard", true);
        skeleton.getPersistentData().m_128379_("IsRoyalPatrol", true);
        skeleton.getPersistentData().m_128379_("NoDrops", true);

        skeleton.m_21553_(false);
        skeleton.m_21530_();

        if (leader) {
            skeleton.m_6593_(null);
            skeleton.m_20340_(false);

            ItemStack headStack = new ItemStack(Items.f_42660_);
            skeleton.m_8061_(EquipmentSlot.HEAD, headStack);
            skeleton.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));

            skeleton.m_8061_(EquipmentSlot.CHEST, createEnchantedArmor(Items.f_42481_, Enchantments.f_44969_, 1));
            skeleton.m_8061_(EquipmentSlot.LEGS, createEnchantedArmor(Items.f_42482_, Enchantments.f_44969_, 1));
            skeleton.m_8061_(EquipmentSlot.FEET, createEnchantedArmor(Items.f_42483_, Enchantments.f_44969_, 1));
            skeleton.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

            skeleton.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
            skeleton.m_21153_(60.0F);
        } else {
            skeleton.m_6593_(Component.m_237113_("巡邏衛士"));
            ItemStack helmet = new ItemStack(Items.f_42468_);
            // m_41751_ replaces the stack's whole tag with this one; Unbreakable set to 1 is the
            // standard item tag that stops durability loss.
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Damage", 0);
            tag.m_128405_("Unbreakable", 1);
            helmet.m_41751_(tag);
            skeleton.m_8061_(EquipmentSlot.HEAD, helmet);
            skeleton.m_8061_(EquipmentSlot.CHEST, createEnchantedArmor(Items.f_42469_, Enchantments.f_44969_, 1));
            skeleton.m_8061_(EquipmentSlot.LEGS, createEnchantedArmor(Items.f_42470_, Enchantments.f_44969_, 1));
            skeleton.m_8061_(EquipmentSlot.FEET, createEnchantedArmor(Items.f_42471_, Enchantments.f_44969_, 1));
            skeleton.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

            skeleton.m_21051_(Attributes.f_22276_).m_22100_(30.0D);
            skeleton.m_21153_(30.0F);
        }

        // The predicate matches every goal, so everything the skeleton had before is removed from
        // both selectors.
        skeleton.f_21345_.m_262460_(goal -> true);
        skeleton.f_21346_.m_262460_(goal -> true);

        skeleton.f_21345_.m_25352_(1, new MeleeAttackGoal(skeleton, 1.2, false));
        skeleton.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(skeleton, 0.8D));
        skeleton.f_21345_.m_25352_(5, new LookAtPlayerGoal(skeleton, Player.class, 8.0F));
        skeleton.f_21345_.m_25352_(6, new RandomLookAroundGoal(skeleton));

        // Only the leader gets f_22277_ raised to 40.
        if (leader) {
            AttributeInstance followRange = skeleton.m_21051_(Attributes.f_22277_);
            if (followRange != null) {
                followRange.m_22100_(40.0D);
            }
        }

        // Retaliation is refused against players in the full king set, other king guards and
        // creepers. Every other attacker falls through to the normal HurtByTargetGoal check.
        skeleton.f_21346_.m_25352_(1, new HurtByTargetGoal(skeleton) {
            @Override
            protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
                if (target == null) return false;
                if (target instanceof Player p && RoyalPatrolHandler.isWearingFullKingsSet(p)) return false;
                if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
                if (target instanceof Creeper) return false;
                return super.m_26150_(target, conditions);
            }
        });
        // Targets the nearest Monster with a 10-tick random interval, line of sight required and
        // reachability not required. Skeletons are Monsters too, so the IsKingGuard test is what
        // keeps patrol members off each other.
        skeleton.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(skeleton, Monster.class, 10, true, false,
                target -> {
                    if (target instanceof Creeper) return false;
                    if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
                    return true;
                }
        ));
        // Slimes get their own target goal, ranked below retaliation and monster targeting.
        skeleton.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(skeleton, Slime.class, true));

        skeleton.getPersistentData().m_128356_("PatrolSpawnTime", level.m_46467_());
        level.m_7967_(skeleton);
        return skeleton;
    }

    /**
     * Fails if any of the four slots holds something other than its matching king item, including
     * an empty slot.
     */
    private static boolean isWearingFullKingsSet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    /**
     * Adds exactly one enchantment at the given level to a fresh stack of the item.
     */
    private static ItemStack createEnchantedArmor(Item item, Enchantment enchantment, int level) {
        ItemStack stack = new ItemStack(item);
        stack.m_41663_(enchantment, level);
        return stack;
    }

    @SubscribeEvent
    public static void onPatrolMemberDeath(LivingDropsEvent event) {
        // The two checks are independent: a patrol member always loses its drops by the first
        // rule, whoever killed it.
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();

        // If the victim is a patrol member, prevent them from dropping items
        if (victim.getPersistentData().m_128471_("IsRoyalPatrol")) {
            event.getDrops().clear();
        }

        // If a patrol member made the kill, prevent loot drops
        if (source.m_7639_() instanceof Skeleton skeleton && skeleton.getPersistentData().m_128471_("IsRoyalPatrol")) {
            // Victims that were hurt by a player keep their drops
            if (!victim.getPersistentData().m_128471_("mymod:was_hurt_by_player")) {
                event.getDrops().clear();
            }
        }
    }

    /**
     * HIGH priority runs before normal-priority listeners. Any patrol hit on a creeper becomes
     * exactly 25, so a hit of 3 is raised to 25 and a larger hit is lowered to 25.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPatrolAttacksCreeper(LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof Skeleton patrol && patrol.getPersistentData().m_128471_("IsRoyalPatrol")) {
            if (event.getEntity() instanceof Creeper) {
                event.setAmount(25.0f);
            }
        }
    }
}
