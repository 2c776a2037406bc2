/*
 * Gives the warp UI a narrow set of callbacks (loot requests, warehouse actions, closing and the
 * viewer id), so the same UI can run inside different screens.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.networking.LootWarehouseActionPacket;

import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * What the warp UI needs from the screen that holds it: the loot token screen sends requests to
 * the server, the preview answers them locally.
 */
public interface WarpHost {
    void requestLoot(int count, ResourceLocation pool);

    /**
     * entryId picks the warehouse entry the action applies to.
     */
    void warehouseAction(LootWarehouseActionPacket.Action action, long entryId);

    void close();

    /** The viewing player's id, or null while there is none. */
    @Nullable
    UUID playerId();
}
