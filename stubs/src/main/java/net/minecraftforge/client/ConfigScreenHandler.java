// Stand-in for Forge 47's net.minecraftforge.client.ConfigScreenHandler (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.IExtensionPoint;

public class ConfigScreenHandler {
    /** The extension point by which a mod names its config screen (made from the game and the parent screen). */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction)
            implements IExtensionPoint<ConfigScreenFactory> {
    }
}
