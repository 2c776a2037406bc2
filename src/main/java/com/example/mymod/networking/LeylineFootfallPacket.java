/*
 * Carries a one-byte action plus an owner id, a position, a seed and a landing flag to the client.
 * There, handle queues work onto the main thread that, on the client dist only, either spawns a
 * footfall effect or clears every effect for that owner. The spawn and clear factories build the
 * two actions, and clear fills the unused fields with zeros so the wire layout never changes. The
 * buffer constructor must read fields in exactly the order toBytes writes them.
 */
package com.example.mymod.networking;

import com.example.mymod.Divine.DivineBoots.client.LeylineFootfallRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class LeylineFootfallPacket {
    /**
     * Action codes; handle matches only these two, so any other byte is dropped without effect.
     */
    public static final byte SPAWN = 0;
    public static final byte CLEAR_OWNER = 1;

    private final byte action;
    private final UUID ownerId;
    private final double x;
    private final double y;
    private final double z;
    private final long seed;
    private final boolean landing;

    private LeylineFootfallPacket(byte action, UUID ownerId, double x, double y, double z, long seed, boolean landing) {
        this.action = action;
        this.ownerId = ownerId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seed = seed;
        this.landing = landing;
    }

    public LeylineFootfallPacket(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, which keeps the read order in step with
        // toBytes: action, owner, x, y, z, seed, landing.
        this(buffer.readByte(), buffer.m_130259_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readLong(), buffer.readBoolean());
    }

    public static LeylineFootfallPacket spawn(UUID ownerId, double x, double y, double z, long seed, boolean landing) {
        return new LeylineFootfallPacket(SPAWN, ownerId, x, y, z, seed, landing);
    }

    public static LeylineFootfallPacket clear(UUID ownerId) {
        // Zero coordinates, zero seed and false are padding; the CLEAR_OWNER branch in handle
        // reads only ownerId.
        return new LeylineFootfallPacket(CLEAR_OWNER, ownerId, 0.0, 0.0, 0.0, 0L, false);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(action);
        buffer.m_130077_(ownerId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeLong(seed);
        buffer.writeBoolean(landing);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor skips the inner lambda on a dedicated server, so the client renderer class
        // is only touched on a client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (action == SPAWN) {
                LeylineFootfallRenderer.spawn(ownerId, x, y, z, seed, landing);
            } else if (action == CLEAR_OWNER) {
                LeylineFootfallRenderer.clearOwner(ownerId);
            }
        }));
        // The packet is marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
        return true;
    }
}
