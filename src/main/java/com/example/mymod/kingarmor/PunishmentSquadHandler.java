/*
 * Spawns a squad of tagged, armed skeletons around a player, keeps a set of loaded skeletons whose
 * stored expiry is positive, and removes each one once the level value read by m_46467_ reaches
 * its deadline. spawnPunishmentSquad writes the squad tags, the goals and the EXPIRES_AT deadline
 * on each skeleton. On every server join, onEntityJoinLevel (highest priority) cancels expired
 * squad members and rebuilds the goals of the rest, then trackOnJoin (lowest priority) adds
 * skeletons that carry a positive deadline to LOADED. The server tick handler scans LOADED, while
 * the leave and stopping handlers keep it from holding stale entries.
 */
package com.example.mymod.kingarmor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理懲戒部隊的生成和行為控制
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PunishmentSquadHandler {

    private static final String EXPIRES_AT = "fantasyweapons:punishment_squad_expires_at";
    /**
     * Evaluates to 12000, measured in the same units as the level value from m_46467_ that it is
     * added to.
     */
    private static final long LIFETIME = 200L * 60L;
    /**
     * Static, so it outlives a single server run; onStopping empties it, and onLeave drops
     * skeletons that leave a level between ticks.
     */
    private static final Set<Skeleton> LOADED = new HashSet<>();

    /**
     * A stored value of 0 or less counts as "no deadline yet" and starts a fresh one; a positive
     * value is kept as is. For example, stored 0 with now 5000 gives 17000, and stored 17000 gives
     * 17000 whatever now is.
     */
    static long deadline(long stored, long now) {
        return stored > 0L ? stored : now + LIFETIME;
    }

    /**
     * 生成懲戒部隊
     *
     * @param king 王者玩家
     */
    public static void spawnPunishmentSquad(ServerPlayer king) {
        ServerLevel level = king.m_284548_();
        int squadSize = 8;  // 8个骷髅

        // When the m_20615_ call returns null that iteration is skipped, so fewer than eight may
        // appear, but the sound below still plays.
        for (int i = 0; i < squadSize; i++) {
            Skeleton skeleton = EntityType.f_20524_.m_20615_(level);
            if (skeleton != null) {
                RandomSource random = level.m_213780_();
                // random.m_188500_() * 6 - 3 places each skeleton within 3 blocks on either side
                // of the player on x and z. For example, with x = 100 and a random value of 0.25
                // this gives 98.5; the +0.5 in m_7678_ then centres the skeleton on the block.
                double dx = king.m_20185_() + random.m_188500_() * 6 - 3;
                double dz = king.m_20189_() + random.m_188500_() * 6 - 3;
                BlockPos pos = BlockPos.m_274561_(dx, king.m_20186_() + 1, dz);

                // 标记为懲戒部隊和王者守衛
                skeleton.getPersistentData().m_128379_("IsKingGuard", true);
                // The IsPunishmentSquad and IsKingGuard tags are what the target filters check to
                // keep squad members from fighting each other. NoDrops is read by onLivingDrops,
                // and OwnerUUID together with IsPunishmentSquad is what onEntityJoinLevel requires
                // before it rebuilds the goals.
                skeleton.getPersistentData().m_128379_("IsPunishmentSquad", true);
                skeleton.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());

                // 设置名称样式
                skeleton.m_6593_(Component.m_237113_("懲戒部隊").m_130940_(ChatFormatting.RED));
                skeleton.m_20340_(true);
                skeleton.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, random.m_188501_() * 360, 0);

                // 不拾取物品，且不会自然消失
                skeleton.m_21553_(false);
                skeleton.m_21530_();
                skeleton.getPersistentData().m_128379_("NoDrops", true);  // 死亡不掉落

                // 🛡️ 给骷髅装备盔甲和武器
                skeleton.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                skeleton.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
                skeleton.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
                skeleton.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
                skeleton.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

                // 确保存活
                skeleton.m_21051_(Attributes.f_22276_).m_22100_(20);
                skeleton.m_21153_(20);

                // 持续整个存在时间的效果
                skeleton.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20 * 60 * 10, 0, false, false, false));

                // 清除原有AI目标
                skeleton.f_21345_.m_262460_(g -> true);
                // Both goal selectors are emptied first, so only the goals added below remain.
                skeleton.f_21346_.m_262460_(g -> true);

                // 重新添加行为目标
                skeleton.f_21345_.m_25352_(2, new MeleeAttackGoal(skeleton, 1.2, false));
                // A lower number means a higher priority, so melee (2) wins over strolling (5) and
                // looking around (6).
                skeleton.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(skeleton, 1.0, 20.0F));
                skeleton.f_21345_.m_25352_(6, new RandomLookAroundGoal(skeleton));

                // 目标选择：优先攻击敵對生物，不攻击王者
                skeleton.f_21346_.m_25352_(1, new HurtByTargetGoal(skeleton) {
                    // Retaliation skips a null target, the owner and any tagged squad or guard
                    // entity before the default check runs. The owner is compared against the
                    // captured player's UUID.
                    @Override
                    protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
                        if (target == null) return false;
                        // 不攻击王者本人
                        if (target.m_20148_().equals(king.m_20148_())) return false;
                        // 不攻击同队的骷髅
                        if (target.getPersistentData().m_128471_("IsPunishmentSquad")) return false;
                        if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
                        return super.m_26150_(target, conditions);
                    }
                });

                // 主动寻找攻击目标
                skeleton.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Mob>(
                        skeleton,
                        Mob.class,
                        10,  // 随机扫描间隔
                        true,  // 需要可见
                        false,  // 不要求可到达
                        entity -> {
                            // 只攻击怪物分类的生物
                            if (!entity.m_6095_().m_20674_().equals(MobCategory.MONSTER)) return false;
                            // 不攻击同队骷髅
                            if (entity.getPersistentData().m_128471_("IsPunishmentSquad")) return false;
                            // The proactive scan accepts only entities in the MONSTER category
                            // that carry neither squad tag.
                            if (entity.getPersistentData().m_128471_("IsKingGuard")) return false;
                            return true;
                        }
                ));

                // deadline(0L, now) always returns now + LIFETIME. It is written before m_7967_,
                // so the join handlers that read EXPIRES_AT find it set.
                skeleton.getPersistentData().m_128356_(EXPIRES_AT, deadline(0L, level.m_46467_()));
                level.m_7967_(skeleton);
            }
        }

        // 播放音效
        level.m_5594_(null, king.m_20183_(), SoundEvents.f_12561_, SoundSource.PLAYERS, 1.0F, 0.5F);
    }

    @SubscribeEvent
    public static void onServerTickSquadRemoval(TickEvent.ServerTickEvent event) {
        // Skips the START phase so the check runs once per server tick, and returns early when
        // nothing is tracked.
        if (event.phase != TickEvent.Phase.END || LOADED.isEmpty()) return;
        // Iterating over a copy lets entries be removed from LOADED inside the loop without a
        // ConcurrentModificationException.
        for (Skeleton skeleton : List.copyOf(LOADED)) {
            if (skeleton.m_213877_()) LOADED.remove(skeleton);
            else if (skeleton.m_9236_().m_46467_() >= skeleton.getPersistentData().m_128454_(EXPIRES_AT)) skeleton.m_146870_();
        }
    }

    /**
     * Lowest priority makes this run after onEntityJoinLevel has written or refreshed EXPIRES_AT.
     * A join cancelled there is not delivered here, because this subscriber does not ask for
     * cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void trackOnJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Skeleton skeleton
                && skeleton.getPersistentData().m_128454_(EXPIRES_AT) > 0L) {
            LOADED.add(skeleton);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Any skeleton is removed here, tracked or not; removing an absent one changes nothing.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Skeleton skeleton) LOADED.remove(skeleton);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Keeps the static set from carrying entities into the next server run.
        LOADED.clear();
    }

    /**
     * 防止骷髅死亡时掉落物品
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Applies to every living entity with the NoDrops tag, not only skeletons.
        if (entity.getPersistentData().m_128471_("NoDrops")) {
            event.getDrops().clear();  // 清空所有掉落物
        }
    }

    /**
     * 懲戒部隊被重新加载（区块卸载后再加载）时重置行为
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Skeleton skeleton)) return;
        
        CompoundTag nbt = skeleton.getPersistentData();
        // Only skeletons with both the squad tag and a stored owner are handled. Guards without
        // IsPunishmentSquad pass through unchanged.
        if (!nbt.m_128471_("IsPunishmentSquad") || !nbt.m_128403_("OwnerUUID")) return;

        long now = event.getLevel().m_46467_();
        long deadline = deadline(nbt.m_128454_(EXPIRES_AT), now);
        // An expired member is prevented from joining. For example, with a stored deadline of
        // 17000 and now at 20000 the join is cancelled.
        if (now >= deadline) {
            event.setCanceled(true);
            return;
        }
        // Writing the deadline back gives a squad member that lacked one a deadline starting now.
        // For example, now 30000 stores 42000.
        nbt.m_128356_(EXPIRES_AT, deadline);

        // The owner is read from the stored UUID, so the filters below do not depend on the player
        // being online.
        UUID ownerUUID = nbt.m_128342_("OwnerUUID");
        
        // 清除原有AI目标
        skeleton.f_21345_.m_262460_(g -> true);
        // The goals are rebuilt to match those set in spawnPunishmentSquad; the one difference is
        // that the owner check compares against ownerUUID.
        skeleton.f_21346_.m_262460_(g -> true);

        // 重新添加行为目标
        skeleton.f_21345_.m_25352_(2, new MeleeAttackGoal(skeleton, 1.2, false));
        skeleton.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(skeleton, 1.0, 20.0F));
        skeleton.f_21345_.m_25352_(6, new RandomLookAroundGoal(skeleton));

        // 目标选择：优先攻击敵對生物，不攻击王者
        skeleton.f_21346_.m_25352_(1, new HurtByTargetGoal(skeleton) {
            @Override
            protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
                if (target == null) return false;
                // 不攻击王者本人
                if (target.m_20148_().equals(ownerUUID)) return false;
                // 不攻击同队的骷髅
                if (target.getPersistentData().m_128471_("IsPunishmentSquad")) return false;
                if (target.getPersistentData().m_128471_("IsKingGuard")) return false;
                return super.m_26150_(target, conditions);
            }
        });

        // 主动寻找攻击目标
        skeleton.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<Mob>(
                skeleton,
                Mob.class,
                10,  // 随机扫描间隔
                true,  // 需要可见
                false,  // 不要求可到达
                entity -> {
                    // 只攻击怪物分类的生物
                    if (!entity.m_6095_().m_20674_().equals(MobCategory.MONSTER)) return false;
                    // 不攻击同队骷髅
                    if (entity.getPersistentData().m_128471_("IsPunishmentSquad")) return false;
                    if (entity.getPersistentData().m_128471_("IsKingGuard")) return false;
                    return true;
                }
        ));
    }
}
