/*
 * Makes a fixed set of Nether mob types leave alone any player wearing all four King armor pieces,
 * except in dungeon dimensions. When one of these mobs picks such a player as a target, the target
 * is cleared and the event cancelled. When the player strikes one of them during the truce, a
 * game-time deadline is saved in the player's persistent data and a punishment squad spawns. Both
 * handlers check that deadline, so the truce resumes on its own once game time passes it.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonDimensions;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class NetherAllegianceHandler {

    /**
     * Holds an absolute game-time tick, not a duration; if the key is absent, the truce has never
     * been broken.
     */
    private static final String PEACE_BROKEN_KEY = "mymod:nether_peace_broken_until";
    private static final Set<EntityType<?>> NETHER_MINIONS = Set.of(
            EntityType.f_20511_,
            EntityType.f_20512_,
            EntityType.f_20468_,
            EntityType.f_20453_,
            EntityType.f_20551_,
            EntityType.f_20497_
    );

    @SubscribeEvent
    public static void onTargetAcquired(LivingChangeTargetEvent event) {
        if (event.getNewTarget() instanceof ServerPlayer player
                && NETHER_MINIONS.contains(event.getEntity().m_6095_())) {
            // No truce inside dungeon dimensions.
            if (DungeonDimensions.isDungeon(event.getEntity().m_9236_())) return;
            if (isWearingFullKingSet(player) && !isPeaceBroken(player)) {
                ((Mob) event.getEntity()).m_6710_(null);
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // Runs only on the server, so the deadline is written and the squad spawned once per hit.
        if (player.m_9236_().m_5776_()) return;
        if (event.getTarget() instanceof Mob mob) {
            if (DungeonDimensions.isDungeon(player.m_9236_())) return;
            // Only a hit during an active truce counts; later hits while peace is broken neither
            // extend the deadline nor spawn another squad.
            if (isWearingFullKingSet(player) && NETHER_MINIONS.contains(mob.m_6095_()) && !isPeaceBroken(player)) {
                // 20 ticks per second times 60 seconds; a hit at tick 5000 stores 6200.
                long until = player.m_9236_().m_46467_() + 20L * 60;
                player.getPersistentData().m_128356_(PEACE_BROKEN_KEY, until);
                PunishmentSquadHandler.spawnPunishmentSquad((ServerPlayer) player);
            }
        }
    }

    private static boolean isWearingFullKingSet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    private static boolean isPeaceBroken(Player player) {
        CompoundTag persistentData = player.getPersistentData();
        // Strict less-than, so at the stored tick itself the truce is back in force.
        return persistentData.m_128441_(PEACE_BROKEN_KEY)
                && player.m_9236_().m_46467_() < persistentData.m_128454_(PEACE_BROKEN_KEY);
    }
}
