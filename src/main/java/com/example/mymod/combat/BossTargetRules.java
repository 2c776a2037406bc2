/*
 * Classifies a living entity as a boss. isBoss checks a fixed set of vanilla and mod boss classes,
 * defers to the training-target rules, and then accepts any entity whose type is in this mod's
 * boss tag or in the shared Forge bosses tag.
 */
package com.example.mymod.combat;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraftforge.common.Tags;

/**
 * Built-in checks cover vanilla bosses and this mod's own bosses; any other
 * boss is recognised through the entity type tags.
 */
public final class BossTargetRules {
    /**
     * Entity type tag that data packs can fill to mark more types as bosses for isBoss.
     */
    public static final TagKey<EntityType<?>> BOSS_TYPES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("fantasyweapons", "ying_jie_bosses"));

    private BossTargetRules() {}

    /**
     * Class checks run before the tag lookups, and the first match ends the chain.
     */
    public static boolean isBoss(LivingEntity entity) {
        return entity instanceof NewKingBossEntity
                || entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || entity instanceof Warden
                || entity instanceof ElderGuardian
                || entity instanceof GentlemanKnightEntity
                || TrainingTargetRules.isBoss(entity)
                || entity.m_6095_().m_204039_(BOSS_TYPES)
                || entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }
}
