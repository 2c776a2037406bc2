/*
 * Tags entities created on a player's behalf with that player's UUID in their persistent data, and
 * reads ownership back from that tag, then from a projectile's owner, then from an ownable owner.
 * At the highest event priority it cancels attacks by tagged entities on victims
 * CombatTargetingService says the owner may not harm, provided the owner is online.
 */
package com.example.mymod.combat;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records the responsible player on derived entities and cancels their
 * attacks on targets that player may not harm.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatOwner {
    /**
     * Persistent-data key holding the owner UUID; its presence is what marks an entity for the
     * attack filter below.
     */
    public static final String OWNER_ID_KEY = "fantasyweapons:combat_owner";

    private CombatOwner() {}

    public static void assign(Entity entity, ServerPlayer owner) {
        entity.getPersistentData().m_128362_(OWNER_ID_KEY, owner.m_20148_());
        // Store the owner's Ember Throne team as it was when the entity was created.
        EmberThroneTeamRules.teamId(owner).ifPresent(teamId -> entity.getPersistentData()
                .m_128362_("fantasyweapons:ember_throne_team_id", teamId));
        // Projectiles also receive the owner directly, so the projectile fallback in ownerId
        // agrees with the tag.
        if (entity instanceof Projectile projectile) projectile.m_5602_(owner);
    }

    public static Optional<UUID> ownerId(Entity entity) {
        if (entity == null) return Optional.empty();
        // The stored tag takes precedence over any projectile or ownable owner.
        if (entity.getPersistentData().m_128403_(OWNER_ID_KEY))
            return Optional.of(entity.getPersistentData().m_128342_(OWNER_ID_KEY));
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null)
            return Optional.of(projectile.m_19749_().m_20148_());
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null)
            return Optional.of(ownable.m_21805_());
        return Optional.empty();
    }

    public static Optional<ServerPlayer> onlineOwner(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return Optional.empty();
        // Resolves the UUID against the server's online players; an offline or unknown owner
        // yields empty.
        return ownerId(entity).map(level.m_7654_().m_6846_()::m_11259_);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDerivedEntityAttack(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7640_();
        // Only tagged entities are filtered; untagged projectiles pass through even when they have
        // an owner.
        if (attacker == null || !attacker.getPersistentData().m_128403_(OWNER_ID_KEY)) return;
        // With the owner offline nothing is cancelled.
        onlineOwner(attacker).ifPresent(owner -> {
            if (!CombatTargetingService.canHarm(owner, event.getEntity()))
                event.setCanceled(true);
        });
    }
}
