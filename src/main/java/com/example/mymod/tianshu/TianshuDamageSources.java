/*
 * Builds DamageSource instances for the three Tianshu damage types by looking each key from
 * ModDamageSources up in the damage-type registry of the player's level. The player is always the
 * causing entity; only physical lets a different direct entity be passed in.
 */
package com.example.mymod.tianshu;

import com.example.mymod.ModDamageSources;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class TianshuDamageSources {
    private TianshuDamageSources() {
    }

    public static DamageSource physical(ServerPlayer player) {
        return physical(player, player);
    }

    /**
     * The direct entity is source and the causing entity is player, so damage dealt through
     * another entity is still credited to the player.
     */
    public static DamageSource physical(ServerPlayer player, Entity source) {
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.TIANSHU_PHYSICAL), source, player);
    }

    public static DamageSource magic(ServerPlayer player) {
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.TIANSHU_MAGIC), player, player);
    }

    public static DamageSource trueDamage(ServerPlayer player) {
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.TIANSHU_TRUE), player, player);
    }
}
