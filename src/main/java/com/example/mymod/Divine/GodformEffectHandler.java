package com.example.mymod.Divine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformEffectHandler {

    @SubscribeEvent
    public static void onLivingKnockback(LivingKnockBackEvent event) {
        // We only care about players at this stage
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // Check if the player has the blast immunity timer set
        if (player.getPersistentData().m_128441_("mymod:blast_immunity_timer")) {
            // Negate all knockback
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        CompoundTag nbt = event.player.getPersistentData();
        String key = "mymod:blast_immunity_timer";

        // Count the immunity timer down and drop it when it runs out
        if (nbt.m_128441_(key)) {
            int timer = nbt.m_128451_(key);
            // A timer set to 3 becomes 2, then 1, and is removed on the third end-of-tick.
            if (timer <= 1) {
                nbt.m_128473_(key);
            } else {
                nbt.m_128405_(key, timer - 1);
            }
        }
    }
}
