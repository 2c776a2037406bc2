/*
 * Client hook that turns a use-item key press into a VoidWalkerReturnPacket for the server and
 * cancels the normal interaction, but only while VoidWalkerStateHandler.canManuallyReturn holds
 * for the local player. It runs at highest priority and also receives cancelled events, so a press
 * cancelled by another listener still reaches it.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VoidWalkerReturnPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerClientInputHandler {
    private VoidWalkerClientInputHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no local player, or with f_91080_ non-null, the key press is left to normal
        // handling.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null
            || !VoidWalkerStateHandler.canManuallyReturn(minecraft.f_91074_)) {
            return;
        }
        // Use key while in the void requests a return instead of a normal interaction
        event.setCanceled(true);
        ModMessages.sendToServer(new VoidWalkerReturnPacket());
    }
}
