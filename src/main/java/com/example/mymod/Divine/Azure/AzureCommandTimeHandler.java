/*
 * At the END phase of each server tick, looks only at the level whose key is Level.f_46428_. At
 * times of day 0 and 12500, if some player there wears the Azure Command chestplate and is not
 * godified, a 66 percent roll moves the time of day. A sound then plays at every player in that
 * level.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class AzureCommandTimeHandler {

    private static final long MORNING_TRIGGER_TIME = 0;
    /**
     * Reaching the evening trigger moves the clock to MORNING_RESET_TIME, and reaching the morning
     * trigger moves it to DAY_RESET_TIME.
     */
    private static final long EVENING_TRIGGER_TIME = 12500;
    private static final long MORNING_RESET_TIME = 1000;
    private static final long DAY_RESET_TIME = 6000;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        for (ServerLevel level : event.getServer().m_129785_()) {
            if (!level.m_46472_().equals(Level.f_46428_)) continue;

            // Time within the current 24000-tick day.
            long dayTime = level.m_46468_() % 24000L;
            // The exact match means this fires only on the tick the clock lands on those values.
            if (dayTime == MORNING_TRIGGER_TIME || dayTime == EVENING_TRIGGER_TIME) {
                boolean azureCommandWorn = false;
                for (ServerPlayer player : level.m_6907_()) {
                    if (isWearingAzureCommand(player) && !GodformHandler.isGodified(player)) {
                        azureCommandWorn = true;
                        break;
                    }
                }
                if (!azureCommandWorn) continue;

                if (level.m_213780_().m_188501_() < 0.66f) {
                    long newTime = (dayTime == MORNING_TRIGGER_TIME) ? DAY_RESET_TIME : MORNING_RESET_TIME;
                    // Keeps the day count and replaces only the time of day: 36500 (12500 into day
                    // 1) becomes 25000, and 48000 becomes 54000.
                    level.m_8615_(level.m_46468_() - dayTime + newTime);

                    for (ServerPlayer player : level.m_6907_()) {

                        // Each player hears the sound at their own position.
                        player.m_20193_().m_5594_(null, player.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.0f, 1.0f);
                    }
                }
            }
        }
    }

    private static boolean isWearingAzureCommand(Player player) {
        return player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
    }
}
