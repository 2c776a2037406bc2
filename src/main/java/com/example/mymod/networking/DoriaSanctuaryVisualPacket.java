/*
 * Carries one sanctuary render message to the client, and every action shares a single fixed field
 * layout. upsert and the record-based remove copy a full record, remove by id carries only the id,
 * reject carries an effect position, and clearAll carries no record data. Factories without real
 * data fill the other fields with constants. toBytes writes the fields in the order the buffer
 * constructor reads them, and handle passes the record to the client renderer on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaBounds;
import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.client.DoriaSanctuaryRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaSanctuaryVisualPacket(
    Action action,
    UUID recordId,
    UUID ownerId,
    String ownerName,
    String sanctuaryName,
    String inscription,
    BlockPos corePos,
    DoriaBounds bounds,
    int integrity,
    boolean boundaryPreview,
    Effect effect,
    Vec3 effectPosition
) {
    /**
     * Fixed id written into the id fields of packets built without a record.
     */
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    /**
     * Bounds arrive as four ints in the order minX, maxX, minZ, maxZ written by toBytes, with no
     * vertical range; both sides must keep this order in step.
     */
    public DoriaSanctuaryVisualPacket(FriendlyByteBuf buffer) {
        this(
            buffer.m_130066_(Action.class),
            buffer.m_130259_(),
            buffer.m_130259_(),
            buffer.m_130136_(64),
            buffer.m_130136_(64),
            buffer.m_130136_(96),
            buffer.m_130135_(),
            new DoriaBounds(
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            ),
            buffer.m_130242_(),
            buffer.readBoolean(),
            buffer.m_130066_(Effect.class),
            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );
    }

    /**
     * upsert and the record-based remove copy the same fields and differ only in action. The
     * effect position is derived from the record's core position rather than passed in.
     */
    public static DoriaSanctuaryVisualPacket upsert(DoriaConsecrationRecord record, Effect effect) {
        return new DoriaSanctuaryVisualPacket(
            Action.UPSERT,
            record.recordId(),
            record.ownerId(),
            record.ownerName(),
            record.sanctuaryName(),
            record.inscription(),
            record.corePos(),
            record.bounds(),
            record.integrity(),
            record.boundaryPreview(),
            effect,
            Vec3.m_82512_(record.corePos())
        );
    }

    public static DoriaSanctuaryVisualPacket remove(DoriaConsecrationRecord record, Effect effect) {
        return new DoriaSanctuaryVisualPacket(
            Action.REMOVE,
            record.recordId(),
            record.ownerId(),
            record.ownerName(),
            record.sanctuaryName(),
            record.inscription(),
            record.corePos(),
            record.bounds(),
            record.integrity(),
            record.boundaryPreview(),
            effect,
            Vec3.m_82512_(record.corePos())
        );
    }

    /**
     * Id-only removal: every field except recordId is a constant, so the receiver has only the id
     * to go on.
     */
    public static DoriaSanctuaryVisualPacket remove(UUID recordId) {
        return new DoriaSanctuaryVisualPacket(
            Action.REMOVE,
            recordId,
            EMPTY_ID,
            "",
            "",
            "",
            BlockPos.f_121853_,
            new DoriaBounds(0, 0, 0, 0),
            0,
            false,
            Effect.NONE,
            Vec3.f_82478_
        );
    }

    /**
     * The block holding effectPosition becomes the core position. Its two horizontal coordinates
     * fill both the min and the max of the bounds, so the bounds span that single block column.
     */
    public static DoriaSanctuaryVisualPacket reject(Vec3 effectPosition) {
        BlockPos pos = BlockPos.m_274446_(effectPosition);
        return new DoriaSanctuaryVisualPacket(
            Action.EFFECT,
            EMPTY_ID,
            EMPTY_ID,
            "",
            "",
            "",
            pos,
            new DoriaBounds(pos.m_123341_(), pos.m_123341_(), pos.m_123343_(), pos.m_123343_()),
            0,
            false,
            Effect.REJECT,
            effectPosition
        );
    }

    /**
     * Every field is a constant; only the CLEAR_ALL action distinguishes this packet.
     */
    public static DoriaSanctuaryVisualPacket clearAll() {
        return new DoriaSanctuaryVisualPacket(
            Action.CLEAR_ALL,
            EMPTY_ID,
            EMPTY_ID,
            "",
            "",
            "",
            BlockPos.f_121853_,
            new DoriaBounds(0, 0, 0, 0),
            0,
            false,
            Effect.NONE,
            Vec3.f_82478_
        );
    }

    /**
     * Null strings are written as empty. bounds and effectPosition are dereferenced directly, so
     * any packet that gets encoded needs both non-null.
     */
    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130077_(recordId);
        buffer.m_130077_(ownerId);
        buffer.m_130072_(ownerName == null ? "" : ownerName, 64);
        buffer.m_130072_(sanctuaryName == null ? "" : sanctuaryName, 64);
        buffer.m_130072_(inscription == null ? "" : inscription, 96);
        buffer.m_130064_(corePos);
        buffer.writeInt(bounds.minX());
        buffer.writeInt(bounds.maxX());
        buffer.writeInt(bounds.minZ());
        buffer.writeInt(bounds.maxZ());
        buffer.m_130130_(integrity);
        buffer.writeBoolean(boundaryPreview);
        buffer.m_130068_(effect);
        buffer.writeDouble(effectPosition.f_82479_);
        buffer.writeDouble(effectPosition.f_82480_);
        buffer.writeDouble(effectPosition.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> DoriaSanctuaryRenderer.accept(this)));
        context.setPacketHandled(true);
    }

    /**
     * Each factory sets one fixed action: upsert UPSERT, both removes REMOVE, reject EFFECT,
     * clearAll CLEAR_ALL.
     */
    public enum Action {
        UPSERT,
        REMOVE,
        EFFECT,
        CLEAR_ALL
    }

    /**
     * reject always sets REJECT, while remove by id and clearAll set NONE. upsert and the
     * record-based remove pass whatever effect the caller gives.
     */
    public enum Effect {
        NONE,
        ESTABLISH,
        RECALL,
        COLLAPSE,
        REJECT,
        CORE_HIT
    }
}
