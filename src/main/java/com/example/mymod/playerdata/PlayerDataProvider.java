/*
 * Exposes one PlayerData per provider as a Forge capability and routes saving and loading straight
 * to it. getCapability answers only for CAPABILITY, handing out a cast of the current
 * LazyOptional. invalidate swaps that optional, so holders of the old one see it invalidated while
 * the data object stays the same.
 */
package com.example.mymod.playerdata;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches one {@link PlayerData} to each player (see PlayerDataEvents) and saves it with the
 * player through PlayerData's own serializeNBT/deserializeNBT.
 */
public final class PlayerDataProvider implements ICapabilitySerializable<CompoundTag> {
    /**
     * Forge fills this in from the token's type, and getCapability compares against it by
     * identity.
     */
    public static final Capability<PlayerData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "player_data");

    private final PlayerData data = new PlayerData();
    /**
     * The field is not final because invalidate replaces it, while data stays one object for the
     * provider's whole life.
     */
    private LazyOptional<PlayerData> optional = LazyOptional.of(() -> data);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == CAPABILITY ? optional.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.deserializeNBT(tag);
    }

    /**
     * Called when the player's capabilities are invalidated: the optional handed out so far is
     * invalidated, and a fresh one serves the same data once the player's capabilities are revived
     * (PlayerDataEvents' clone copy reads the old player's data that way).
     */
    public void invalidate() {
        optional.invalidate();
        optional = LazyOptional.of(() -> data);
    }
}
