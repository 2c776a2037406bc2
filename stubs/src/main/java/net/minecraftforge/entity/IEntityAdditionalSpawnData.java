// Stand-in for Forge 47's net.minecraftforge.entity.IEntityAdditionalSpawnData (plain replacement; the real Forge can't be had here).
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

/** Extra data an entity writes into its spawn packet and reads back on the client. */
public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf additionalData);
}
