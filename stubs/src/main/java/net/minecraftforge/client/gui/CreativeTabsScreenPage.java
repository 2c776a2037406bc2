// Stand-in for Forge 47's net.minecraftforge.client.gui.CreativeTabsScreenPage (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.gui;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;

/** One page of creative tabs in the creative inventory. */
public final class CreativeTabsScreenPage {
    /**
     * No getters here, while Forge's page exposes its tabs through getVisibleTabs.
     */
    private final List<CreativeModeTab> tabs;

    public CreativeTabsScreenPage(List<CreativeModeTab> tabs) {
        this.tabs = List.copyOf(tabs);
    }
}
