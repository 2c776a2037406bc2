// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterColorHandlersEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.client.event;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;

        /**
         * The blockColors argument is dropped here, while Forge keeps it and returns it from
         * getBlockColors.
         */
        public Item(ItemColors itemColors, BlockColors blockColors) {
            this.itemColors = itemColors;
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            itemColors.m_92689_(itemColor, items);
        }
    }
}
