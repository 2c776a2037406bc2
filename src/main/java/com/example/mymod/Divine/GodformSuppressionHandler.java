/*
 * Tracks, per entity, the game time until which a Godform target's damage reduction counts as
 * suppressed, stored as a long in the entity's persistent data. suppressIfGodform opens or
 * lengthens the window and plays particles and a sound when it grows. isSuppressed reads the
 * window and clears it once expired, and isGodformTarget decides which entities are eligible.
 */
package com.example.mymod.Divine;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps a temporary window, stored as a persistent-data game time, during which a Godform
 * target's damage reduction counts as suppressed.
 */
public final class GodformSuppressionHandler {
    private static final String SUPPRESSED_UNTIL_KEY = "fantasyweapons:godform_damage_reduction_suppressed_until";
    public static final TagKey<EntityType<?>> GODFORM_ENTITIES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("fantasyweapons", "godform_entities"));

    private GodformSuppressionHandler() {}

    /**
     * The window only ever extends. With a stored end of 1000, time 900 and 40 ticks, until stays
     * 1000 and no effects play. With no stored value (read as 0), time 500 and 60 ticks, until
     * becomes 560 and the burst plays.
     */
    public static boolean suppressIfGodform(LivingEntity target, int ticks) {
        if (!isGodformTarget(target) || ticks <= 0) return false;
        long now = target.m_9236_().m_46467_();
        long current = target.getPersistentData().m_128454_(SUPPRESSED_UNTIL_KEY);
        long until = Math.max(current, now + ticks);
        target.getPersistentData().m_128356_(SUPPRESSED_UNTIL_KEY, until);
        // Effects run only on a server level, and only when the window actually grew.
        if (target.m_9236_() instanceof ServerLevel level && until > current) {
            level.m_8767_(ParticleTypes.f_123789_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    36, target.m_20205_() * 0.55, target.m_20206_() * 0.35, target.m_20205_() * 0.55,
                    0.08);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.9f, 0.65f);
        }
        return true;
    }

    public static boolean isSuppressed(LivingEntity target) {
        long until = target.getPersistentData().m_128454_(SUPPRESSED_UNTIL_KEY);
        // A missing key reads as 0, meaning never suppressed.
        if (until <= 0L) return false;
        if (target.m_9236_().m_46467_() < until) return true;
        // An expired end is removed so later checks take the early return.
        target.getPersistentData().m_128473_(SUPPRESSED_UNTIL_KEY);
        return false;
    }

    public static boolean isGodformTarget(LivingEntity target) {
        // && binds tighter than ||, so this matches a godified player or any entity whose type is
        // in the godform_entities tag.
        return target instanceof Player player && GodformHandler.isGodified(player)
                || target.m_6095_().m_204039_(GODFORM_ENTITIES);
    }
}
