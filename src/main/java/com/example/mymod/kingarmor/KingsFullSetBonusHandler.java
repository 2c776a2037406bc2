/*
 * Full-set bonuses for the Kings armor. When a server player wearing all four pieces is hurt, a
 * 13% roll spawns a timed squad of a random legion type. Damage from a skeleton tagged as a king
 * guard is recorded against its owner through GuardKillTracker. When the hurt entity later drops
 * loot, its owner is taken from the tracker and an experience orb is spawned at its position, so
 * the hurt handler must record the victim first.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionSpawnRequest;
import com.example.mymod.kingarmor.legion.LegionSpawner;
import com.example.mymod.kingarmor.legion.LegionType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingsFullSetBonusHandler {
    private KingsFullSetBonusHandler() {}

    /**
     * Same slot check as the advancement handler: slot 3 crown, 2 chestplate, 1 leggings, 0 boots.
     */
    public static boolean isWearingFullKingsSet(Player player) {
        return player.m_150109_().f_35975_.get(3).m_41720_() == MyMod.KINGS_CROWN.get()
                && player.m_150109_().f_35975_.get(2).m_41720_() == MyMod.KINGS_CHESTPLATE.get()
                && player.m_150109_().f_35975_.get(1).m_41720_() == MyMod.KINGS_LEGGINGS.get()
                && player.m_150109_().f_35975_.get(0).m_41720_() == MyMod.KINGS_BOOTS.get();
    }

    @SubscribeEvent
    public static void onPlayerHurtForGuard(LivingHurtEvent event) {
        LivingEntity hurt = event.getEntity();
        if (!(hurt instanceof ServerPlayer player)) return;
        if (!isWearingFullKingsSet(player)) return;
        // The random float lies in [0, 1), so only values below 0.13 go on, about 13 hurt events
        // in 100.
        if (player.m_217043_().m_188501_() >= 0.13f) return;
        LegionSpawner.spawn(LegionSpawnRequest.timedSquad(player, LegionType.random(player.m_217043_())));
    }

    @SubscribeEvent
    public static void onLivingHurtByGuard(LivingHurtEvent event) {
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof Skeleton skeleton)) return;
        // Both the guard flag and a stored owner UUID are required; skeletons missing either are
        // ignored.
        if (!skeleton.getPersistentData().m_128471_("IsKingGuard") || !skeleton.getPersistentData().m_128403_("OwnerUUID")) return;

        Level level = skeleton.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(skeleton.getPersistentData().m_128342_("OwnerUUID"));
        // The owner must be online, in the same level as the guard, and still wearing the full set
        // at the time of the hit.
        if (owner == null || owner.m_9236_() != serverLevel || !isWearingFullKingsSet(owner)) return;

        GuardKillTracker.track(event.getEntity(), owner);
    }

    /**
     * LOWEST priority places this after the drops-event handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobKilledByGuard(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) return;

        Player owner = GuardKillTracker.removeResponsiblePlayer(entity);
        if (owner == null) return;

        int experience = 0;
        if (entity instanceof Mob mob) {
            mob.m_6598_(owner);
            experience = mob.m_213860_();
        }
        // A reward of zero or less, or a victim that is not a Mob, falls back to 5, so a non-Mob
        // victim yields an orb worth 5.
        if (experience <= 0) experience = 5;

        serverLevel.m_7967_(new ExperienceOrb(serverLevel, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), experience));
    }
}
