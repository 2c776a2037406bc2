/*
 * Exposes two fields of the creative inventory screen to mod code: a static read of selectedTab
 * and an instance read of the Forge page field currentPage.
 */
package com.example.mymod.mixin.client;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface ItemSheetCreativeScreenAccessor {
    @Accessor("selectedTab")
    static CreativeModeTab itemSheet$selectedTab() {
        // Mixin replaces this body with the static field read once applied, so the throw is never
        // reached.
        throw new AssertionError();
    }

    /**
     * remap = false keeps the name currentPage as written instead of mapping it.
     */
    @Accessor(value = "currentPage", remap = false)
    CreativeTabsScreenPage itemSheet$currentPage();
}
