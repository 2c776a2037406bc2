/*
 * Every 80 ticks, for a server player wearing a Pathfinder helmet, finds the nearest monster
 * within 30 blocks of the player's block on each axis. That monster gets an 80-tick effect with
 * hidden particles. The effect lasts exactly one interval, so a monster that stays nearest is
 * given it again about when it would run out.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.adventurer.armor.PathfinderHelmet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PathfinderHelmetEffectHandler {

    private static final int REFRESH_INTERVAL = 80; // alle 4 Sekunden
    private static final double RADIUS = 30.0;      // 30 Blöcke

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (event.player.m_9236_().f_46443_) return;  // WICHTIG: keine Logik auf Client!

        Player player = event.player;
        if (!isWearingPathfinderHelmet(player)) return;

        // The player's own tick count drives the timing, so different players can scan on
        // different ticks.
        if (player.f_19797_ % REFRESH_INTERVAL != 0) return;

        BlockPos pos = player.m_20183_();

        // The one-block box at the player's block position is grown by 30 on every side, giving a
        // 61-block cube. Only entities of the Monster class are collected.
        AABB box = new AABB(pos).m_82400_(RADIUS);
        List<Monster> monsters = player.m_9236_().m_45976_(Monster.class, box);

        if (monsters.isEmpty()) return;

        // Ziel: das nächste Monster
        LivingEntity closest = null;
        double dist = Double.MAX_VALUE;

        for (Monster m : monsters) {
            // Squared distance keeps the same order as true distance without needing a square
            // root.
            double d = m.m_20280_(player);
            if (d < dist) {
                dist = d;
                closest = m;
            }
        }

        if (closest != null) {
            // Duration 80 ticks, amplifier 0, not ambient, particles hidden.
            closest.m_7292_(new MobEffectInstance(
                    MobEffects.f_19619_,
                    80,   // 4 Sekunden
                    0,
                    false,
                    false
            ));
        }
    }

    private static boolean isWearingPathfinderHelmet(Player player) {
        // Any helmet item that is an instance of PathfinderHelmet counts, including subclasses.
        return !player.m_150109_().m_36052_(3).m_41619_() && player.m_150109_().m_36052_(3).m_41720_() instanceof PathfinderHelmet;
    }
}
