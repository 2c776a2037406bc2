package com.example.mymod.mixin.client;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the health value the vanilla HUD is currently displaying.
 */
@Mixin(Gui.class)
public interface GuiHealthAccessor {
    /**
     * Read-only: no setter is declared, so the HUD value cannot be changed here.
     */
    @Accessor("displayHealth")
    int fantasyweapons$displayHealth();
}
