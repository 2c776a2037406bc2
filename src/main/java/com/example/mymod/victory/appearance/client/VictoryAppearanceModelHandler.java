/*
 * Registers a client-only item color handler on the mod event bus that gives the Victory item's
 * tint index 0 the resolver's core tint and leaves every other layer white, so those layers keep
 * their texture colors.
 */
package com.example.mymod.victory.appearance.client;

import com.example.mymod.MyMod;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryAppearanceModelHandler {
    private VictoryAppearanceModelHandler() {
    }

    @SubscribeEvent
    public static void registerItemColors(
        RegisterColorHandlersEvent.Item event
    ) {
        // The color is computed again from each stack's stored appearance data whenever the
        // handler is called, so a changed core option shows without re-registering.
        event.register(
            (stack, index) -> index == 0
                ? VictoryAppearanceResolver.coreTint(stack)
                : 0xFFFFFF,
            MyMod.VICTORY.get()
        );
    }
}
