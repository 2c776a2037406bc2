// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ResultContainer (plain replacement; the real game can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }
}
