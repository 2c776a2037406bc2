// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
