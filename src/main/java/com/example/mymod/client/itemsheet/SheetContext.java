/*
 * Carries the hovered sheet, stack, optional player and size limits to the view code. State
 * lookups pass the stack and player on to SheetStateProviders.
 */
package com.example.mymod.client.itemsheet;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a viewport needs from the hovered item.
 */
public record SheetContext(ItemSheet sheet,
                            ItemStack stack,
                            @Nullable Player player,
                            boolean expanded,
                            boolean canInspect,
                            int maxWidth,
                            int maxHeight) {
    /** Sentinel for an unlimited maximum. */
    public static final int UNLIMITED = -1;

    @Nullable
    public SheetStateProviders.Value state(String stateName) {
        // The player may be null. A null result is treated by callers as the state having no
        // value.
        return SheetStateProviders.read(stateName, stack, player);
    }

    /**
     * An explicit accessor so that the nullable marker also sits on the getter.
     */
    @Nullable
    public Player player() {
        return player;
    }
}
