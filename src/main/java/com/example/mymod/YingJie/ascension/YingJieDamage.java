/*
 * Builds DamageSources for the three YingJie damage types from the level's damage-type registry
 * and recognises YingJie damage. physical takes an optional projectile as the direct entity, while
 * magic and true damage always name the player as both direct and causing entity.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.ModDamageSources;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class YingJieDamage {
    private YingJieDamage() {}

    /**
     * Here the player is both the direct entity and the cause.
     */
    public static DamageSource physical(ServerPlayer player) {
        return physical(player, player);
    }

    /**
     * The projectile is the direct entity and the player is the cause, so the damage is credited
     * to the player.
     */
    public static DamageSource physical(ServerPlayer player, Entity projectile) {
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_PHYSICAL), projectile, player);
    }

    public static DamageSource magic(ServerPlayer player) {
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_MAGIC), player, player);
    }

    public static DamageSource trueDamage(ServerPlayer player) {
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_TRUE), player, player);
    }

    public static boolean isYingJie(DamageSource source) {
        // Also matches BING_JIE damage, or any source whose direct entity carries the
        // from_ying_jie flag that XuanDuSpearEntity sets. Because && binds tighter than ||, the
        // null check guards the flag read.
        return source.m_276093_(ModDamageSources.YING_JIE_PHYSICAL)
                || source.m_276093_(ModDamageSources.YING_JIE_MAGIC)
                || source.m_276093_(ModDamageSources.YING_JIE_TRUE)
                || source.m_276093_(ModDamageSources.BING_JIE)
                || source.m_7640_() != null && source.m_7640_().getPersistentData()
                .m_128471_("mymod:from_ying_jie");
    }
}
