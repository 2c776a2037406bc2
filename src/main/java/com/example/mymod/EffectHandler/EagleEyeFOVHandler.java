package com.example.mymod.EffectHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered for the client distribution only, since it reads the local player from Minecraft.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class EagleEyeFOVHandler {

    /**
     * Narrows the view by 20%, so a modifier of 1.0 becomes 0.8.
     */
    private static final float ZOOM_FACTOR = 0.8f;
    /**
     * Matches the 40-tick threshold in EagleEyeEffectHandler, so the zoom starts together with the
     * precision shot.
     */
    private static final int REQUIRED_DRAW_TICKS_FOR_ZOOM = 40;

    @SubscribeEvent
    public static void onComputeFovModifier(ComputeFovModifierEvent event) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        // This code is client-side only.
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof BowItem) {
            // Auf dem Client liefert dies die eigene Spanndauer des Bogens.
            if (EagleEyeEffectHandler.getBowDrawTicks(player) >= REQUIRED_DRAW_TICKS_FOR_ZOOM) {
                // Zoom nur anwenden, wenn der Bogen lange genug gespannt ist.
                event.setNewFovModifier(event.getFovModifier() * ZOOM_FACTOR);
            }
        }
    }
}
