/*
 * Adjusts fall damage for players. A one-shot VoidWalkerFallImmune flag in persistent data, which
 * VoidWalkerStateHandler sets when a walk ends, cancels the next fall event and is then cleared.
 * Otherwise, carrying a Void Walker in f_35974_ or f_35976_ multiplies the damage multiplier by
 * 0.3, so 1.0 becomes 0.3.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.MyMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VoidWalkerFallDamageHandler {
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        CompoundTag data = player.getPersistentData();

        // One-shot immunity granted when leaving the void
        if (data.m_128471_("VoidWalkerFallImmune")) {
            event.setCanceled(true);
            // Clearing the flag here limits the immunity to one fall, and the carried-item
            // reduction is skipped for that fall.
            data.m_128379_("VoidWalkerFallImmune", false);
            return;
        }

        if (hasVoidWalker(player)) {
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.3f);
        }
    }

    private static boolean hasVoidWalker(Player player) {
        return player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(MyMod.VOID_WALKER.get())) ||
               player.m_150109_().f_35976_.stream().anyMatch(stack -> stack.m_150930_(MyMod.VOID_WALKER.get()));
    }
}
