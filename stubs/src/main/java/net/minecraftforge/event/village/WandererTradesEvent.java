// Stand-in for Forge 47's net.minecraftforge.event.village.WandererTradesEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.village;

import java.util.List;

import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraftforge.eventbus.api.Event;

public class WandererTradesEvent extends Event {
    private final List<VillagerTrades.ItemListing> rare;

    /**
     * generic is dropped; Forge returns it from getGenericTrades.
     */
    public WandererTradesEvent(List<VillagerTrades.ItemListing> generic, List<VillagerTrades.ItemListing> rare) {
        this.rare = rare;
    }

    public List<VillagerTrades.ItemListing> getRareTrades() {
        return rare;
    }
}
