package com.example.mymod.action;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A keyed scope that can constrain player actions while active.
 * Implementations must keep a stable id.
 */
public interface ActionLockSource {
    /**
     * Must be non-blank, or register throws; it is also the map key, so it must stay the same
     * while the source is registered.
     */
    String id();

    default int priority() {
        return 0;
    }

    default boolean allows(ActionType type) {
        // By default a lock denies every action type that is not allowed explicitly.
        return false;
    }

    /**
     * Finer than {@link ActionType#USE_ITEM}: decides per stack whether it may
     * be used; defaults to the USE_ITEM rule.
     */
    default boolean allowsItemUse(ItemStack stack) {
        return allows(ActionType.USE_ITEM);
    }

    /**
     * Server-authoritative hotbar selection. Any value outside 0-8 leaves the
     * player's current slot unchanged.
     */
    default int lockedHotbarSlot(ServerPlayer player) {
        return -1;
    }

    default boolean closesContainers() {
        // By default a lock closes any open container while it is active.
        return true;
    }

    /**
     * An inactive source stays registered and is just skipped, unlike one that fails isStillValid.
     */
    default boolean isActive(ServerPlayer player) {
        return true;
    }

    /**
     * Checked before the lock is enforced; sources returning false are removed.
     */
    boolean isStillValid(ServerPlayer player);
}
