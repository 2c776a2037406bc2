/*
 * Subscribes to Forge's command registration event for the fantasyweapons mod and adds every
 * command tree in this package to the dispatcher the event supplies.
 */
package com.example.mymod.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ModCommands {
    @SubscribeEvent
    public static void onCommandsRegister(RegisterCommandsEvent event) {
        // Each event brings its own dispatcher, so all four trees are registered again on every
        // registration event.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        VIPCommand.register(dispatcher);
        LegionCommand.register(dispatcher);
        EmberThroneCommand.register(dispatcher);
        DoriaCommand.register(dispatcher);
    }
}
