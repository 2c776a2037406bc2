/*
 * Sends a player's entity id, UUID and a whole CompoundTag of custom data to
 * ClientPacketHandler.syncPlayerData. The tag passes through m_6426_ when the packet is built. It
 * is written after the id and UUID and read back in the same order.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * 同步玩家数据包（自定义NBT格式）- 发送整个CompoundTag
 */
public class SyncPlayerDataPacket {
    private final int playerEntityId;
    private final UUID playerId;
    private final CompoundTag data;

    public SyncPlayerDataPacket(int playerEntityId, UUID playerId, CompoundTag data) {
        this.playerEntityId = playerEntityId;
        this.playerId = playerId;
        this.data = data.m_6426_();
    }

    public SyncPlayerDataPacket(FriendlyByteBuf buffer) {
        this.playerEntityId = buffer.m_130242_();
        this.playerId = buffer.m_130259_();
        CompoundTag read = buffer.m_130260_();
        // A null tag read from the buffer becomes an empty CompoundTag, so syncPlayerData never
        // receives null data.
        this.data = read == null ? new CompoundTag() : read;
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(playerEntityId);
        buffer.m_130077_(playerId);
        buffer.m_130079_(data);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.syncPlayerData(playerEntityId, playerId, data));
        context.setPacketHandled(true);
        return true;
    }
}
