/*
 * Keeps per-player motion state in a map keyed by UUID and updates it at the end of each server
 * player tick, comparing the new position with the stored one. When the moving-tick count reaches
 * 20 each carried Golden Rush gains radiance and the count restarts. Entries are dropped when the
 * player stops qualifying, logs out, or the server stops.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Builds Radiance on every Golden Rush a player carries after 20 consecutive ticks of movement. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushMovementRadiance {
    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    private GoldenRushMovementRadiance() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        boolean owns = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            owns |= player.m_150109_().m_8020_(slot).m_150930_(MyMod.GOLDEN_RUSH.get());
        }
        // Without a Golden Rush, while dead or spectating, the entry is removed so counting
        // restarts from zero.
        if (!owns || !player.m_6084_() || player.m_5833_()) {
            MOTION.remove(player.m_20148_());
            return;
        }
        Motion previous = MOTION.get(player.m_20148_());
        // Counting continues only for the same player object in the same level; a respawn or level
        // change restarts at 0.
        int moving = previous != null && previous.player == player && previous.level == player.m_284548_()
                ? nextTicks(previous.ticks, player.m_20182_().m_82557_(previous.position))
                : 0;
        if (moving >= 20) {
            moving = 0;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(MyMod.GOLDEN_RUSH.get())) RadianceHelper.addRadiance(stack, player, GoldenRushBalance.MOVEMENT_RADIANCE);
            }
        }
        MOTION.put(player.m_20148_(), new Motion(player, player.m_284548_(), player.m_20182_(), moving));
    }

    static int nextTicks(int previous, double squaredDistance) {
        // Moving means a squared step above 1.0E-6 and at most 64, i.e. up to 8 blocks; standing
        // still or a longer jump such as a teleport resets the count.
        return squaredDistance > 1.0E-6D && squaredDistance <= 64.0D ? previous + 1 : 0;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        MOTION.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        MOTION.clear();
    }

    private record Motion(ServerPlayer player, ServerLevel level, Vec3 position, int ticks) {}
}
