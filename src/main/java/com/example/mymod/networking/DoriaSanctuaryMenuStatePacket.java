/*
 * Pushes the state of an open sanctuary menu from server to client. from copies one consecration
 * record's id, integrity, name, inscription, size and boundary flag together with the container
 * id. toBytes writes these in the order the buffer constructor reads them, and handle hands the
 * record to the client menu sync on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.DoriaSanctuarySize;
import com.example.mymod.doria.client.DoriaClientMenuSync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaSanctuaryMenuStatePacket(
    int containerId,
    UUID recordId,
    int integrity,
    String sanctuaryName,
    String inscription,
    DoriaSanctuarySize size,
    boolean boundaryPreview
) {
    public DoriaSanctuaryMenuStatePacket(FriendlyByteBuf buffer) {
        this(
            buffer.m_130242_(),
            buffer.m_130259_(),
            buffer.m_130242_(),
            buffer.m_130136_(64),
            buffer.m_130136_(96),
            buffer.m_130066_(DoriaSanctuarySize.class),
            buffer.readBoolean()
        );
    }

    /**
     * Reads the record's accessors once, so later changes to the record reach the client only
     * through a new packet.
     */
    public static DoriaSanctuaryMenuStatePacket from(int containerId, DoriaConsecrationRecord record) {
        return new DoriaSanctuaryMenuStatePacket(
            containerId,
            record.recordId(),
            record.integrity(),
            record.sanctuaryName(),
            record.inscription(),
            record.size(),
            record.boundaryPreview()
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(containerId);
        buffer.m_130077_(recordId);
        buffer.m_130130_(integrity);
        // Null name or inscription is sent as empty text, so the client never decodes null. The 64
        // and 96 limits match the reader's limits.
        buffer.m_130072_(sanctuaryName == null ? "" : sanctuaryName, 64);
        buffer.m_130072_(inscription == null ? "" : inscription, 96);
        buffer.m_130068_(size);
        buffer.writeBoolean(boundaryPreview);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> DoriaClientMenuSync.accept(this)));
        context.setPacketHandled(true);
    }
}
