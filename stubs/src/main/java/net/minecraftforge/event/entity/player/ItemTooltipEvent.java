// Stand-in for Forge 47's net.minecraftforge.event.entity.player.ItemTooltipEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.player;

import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    /**
     * The flags are stored but have no getFlags here, unlike Forge, which returns them.
     */
    private final TooltipFlag flags;

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip, TooltipFlag flags) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
        this.flags = flags;
    }
}
