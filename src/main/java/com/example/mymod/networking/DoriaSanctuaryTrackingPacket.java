/*
 * Tells the client which sanctuary core to track, or that none is tracked. active builds the
 * packet from a consecration record, while inactive sends fixed defaults with the flag off. handle
 * passes the record to the client state on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.client.DoriaClientState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaSanctuaryTrackingPacket(
    boolean active,
    ResourceLocation dimension,
    BlockPos corePos,
    String sanctuaryName
) {
    /**
     * Dimension used by inactive, and in place of a null dimension at encode time.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    public DoriaSanctuaryTrackingPacket(FriendlyByteBuf buffer) {
        this(
            buffer.readBoolean(),
            buffer.m_130281_(),
            buffer.m_130135_(),
            buffer.m_130136_(64)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        // Null dimension, core position and name are replaced before writing, so the client always
        // decodes non-null values even from a record with gaps.
        buffer.m_130085_(dimension == null ? OVERWORLD : dimension);
        buffer.m_130064_(corePos == null ? BlockPos.f_121853_ : corePos);
        buffer.m_130072_(sanctuaryName == null ? "" : sanctuaryName, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> DoriaClientState.acceptTracking(this)));
        context.setPacketHandled(true);
    }

    public static DoriaSanctuaryTrackingPacket inactive() {
        return new DoriaSanctuaryTrackingPacket(false, OVERWORLD, BlockPos.f_121853_, "");
    }

    /**
     * Copies dimension, core position and name from the record at call time.
     */
    public static DoriaSanctuaryTrackingPacket active(DoriaConsecrationRecord record) {
        return new DoriaSanctuaryTrackingPacket(
            true,
            record.dimension(),
            record.corePos(),
            record.sanctuaryName()
        );
    }
}
