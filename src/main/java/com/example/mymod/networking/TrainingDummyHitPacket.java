/*
 * Sends the hits a training dummy took from server to client: an entity id followed by a list of
 * TrainingHit. Each hit writes itself and is rebuilt through TrainingHit's buffer constructor.
 * handle passes the id and list to ClientPacketHandler on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.training.TrainingHit;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TrainingDummyHitPacket(int entityId, List<TrainingHit> hits) {
    public TrainingDummyHitPacket(FriendlyByteBuf buffer) {
        // The list is read with TrainingHit's own constructor, so its field order must stay in
        // step with TrainingHit.write.
        this(buffer.m_130242_(), buffer.m_236845_(buf -> new TrainingHit(buf)));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_236828_(hits, (buf, hit) -> hit.write(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientPacketHandler.showTrainingDummyHits(entityId, hits));
        context.setPacketHandled(true);
    }
}
