/*
 * Client-side Forge listener that adjusts the local player on each movement input update: when the
 * input flag f_108573_ is set and the feet slot holds DIVINE_BOOTS, it calls m_274367_ on the
 * player with 0.6. Nothing else is done; without the boots or the flag the player is left
 * untouched.
 */
package com.example.mymod.Divine.DivineBoots.client;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineBootsClientMovementHandler {
    private DivineBootsClientMovementHandler() {
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        if (event.getInput().f_108573_
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get())) {
            player.m_274367_(0.6f);
        }
    }
}
