package com.example.mymod.kingarmor.relic;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.legion.LegionRelations;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * Shared old-kingdom relic damage target rules.
 */
public final class OldKingdomCombat {
    private OldKingdomCombat() {}

    /**
     * True when {@code entity} is alive and is not the player, an owned legion member, a pet owned
     * by the player, an ally of the player (including {@code EmberThroneTeamRules}), or a player
     * the player may not harm.
     **/
    public static boolean canHarm(Player player, LivingEntity entity) {
        // A target that fails m_6084_, or is the player itself, is never harmable.
        if (!entity.m_6084_() || entity == player) return false;
        if (LegionRelations.isOwnedLegionMember(player, entity)) return false;
        // the player's own pets
        if (entity instanceof TamableAnimal owned && owned.m_21830_(player)) return false;
        // Team alliance and EmberThroneTeamRules are checked separately. Either one is enough to
        // spare the entity.
        if (player.m_7307_(entity)) return false;
        if (EmberThroneTeamRules.areAllied(player, entity)) return false;
        // Honour the pvp rule for real players.
        return !(entity instanceof Player other) || player.m_7099_(other);
    }
}
