// Stand-in for Forge 47's net.minecraftforge.event.entity.item.ItemExpireEvent (plain replacement; the real Forge can't be had here).
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemExpireEvent extends ItemEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity entityItem, int extraLife) {
        super(entityItem);
        this.extraLife = extraLife;
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void setExtraLife(int extraLife) {
        this.extraLife = extraLife;
    }
}
