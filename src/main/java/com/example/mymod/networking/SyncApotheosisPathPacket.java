/*
 * Client-bound int that handle writes into the local player's data through PlayerDataAccess;
 * toBytes and the buffer constructor each move it with one matching int call.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries the player's apotheosis path (0 none, 1 to 4 a path) into the local player's data.
 */
public class SyncApotheosisPathPacket {
    /**
     * Passed on unchanged; this class does not clamp it to the 0 to 4 range.
     */
    private final int path;

    public SyncApotheosisPathPacket(int path) {
        this.path = path;
    }

    public SyncApotheosisPathPacket(FriendlyByteBuf buffer) {
        this.path = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(path);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Minecraft is named only inside the inner supplier, so a dedicated server never loads it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Player player = Minecraft.m_91087_().f_91074_;
            // A null local player skips the update, and an empty result from PlayerDataAccess.get
            // skips it too, so the path is lost rather than queued.
            if (player != null) {
                PlayerDataAccess.get(player).ifPresent(data -> data.setApotheosisPath(path));
            }
        }));
        context.setPacketHandled(true);
        return true;
    }
}
