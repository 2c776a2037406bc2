/*
 * Keeps king guards from holding targets that LegionRelations forbids. A HIGHEST-priority
 * target-change hook drops a forbidden new target on the server, and every 10 server ticks each
 * tracked guard's current target is checked and cleared if it is forbidden. isProtectedKing
 * decides whether a tagged guard is on a given player's side.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionAllegianceHandler {
    private LegionAllegianceHandler() {
    }

    /**
     * A guard with an owner protects only that owner, an ownerless guard protects any player
     * wearing the full king set, and untagged entities never do.
     */
    public static boolean isProtectedKing(LivingEntity entity, Player player) {
        CompoundTag tags = entity.getPersistentData();
        if (!tags.m_128471_("IsKingGuard")) return false;
        if (tags.m_128403_("OwnerUUID")) return tags.m_128342_("OwnerUUID").equals(player.m_20148_());
        return KingsFullSetBonusHandler.isWearingFullKingsSet(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLegionTargetChange(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewTarget();
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Skeleton guard)) return;
        if (!LegionRelations.isGuard(guard) || newTarget == null) return;
        if (LegionRelations.canTarget(guard, newTarget)) return;
        event.setNewTarget(null);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Every 10 server ticks this catches targets that became forbidden after they were set.
        if (event.getServer().m_129921_() % 10 != 0) return;
        for (Skeleton guard : KingGuardTracker.guards()) {
            if (guard.m_5448_() != null && !LegionRelations.canTarget(guard, guard.m_5448_())) {
                guard.m_6710_(null);
            }
        }
    }
}
