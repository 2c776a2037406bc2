package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Fight state sent to the client for its overlay: whether a run is active, the
 * phase with its start time and length in ticks, the revives left, and the
 * knight's entity id.
 */
public record GentlemanStatePacket(boolean active, int phase, long phaseStart, int phaseTicks,
                                   int revives, int knightId) {
    /**
     * Sent when no run is going; -1 stands for no knight entity.
     */
    public static final GentlemanStatePacket INACTIVE =
            new GentlemanStatePacket(false, 0, 0L, 0, 0, -1);

    public GentlemanStatePacket(FriendlyByteBuf buf) {
        // Fields must be read in exactly the order encode writes them.
        this(buf.readBoolean(), buf.readByte(), buf.m_130258_(), buf.m_130242_(),
                buf.readByte(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        // Sent as a single byte, as are revives, which holds the pool's 0 to 6.
        buf.writeByte(phase);
        buf.m_130103_(phaseStart);
        buf.m_130130_(phaseTicks);
        buf.writeByte(revives);
        buf.m_130130_(knightId);
    }

    public GentlemanRun.Phase phaseValue() {
        GentlemanRun.Phase[] phases = GentlemanRun.Phase.values();
        // floorMod keeps any received value in range: with six phases, 7 maps to DEFENSE and -1 to
        // VICTORY.
        return phases[Math.floorMod(phase, phases.length)];
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs on the main thread and only on a client, so the overlay is only reached on the
        // client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GentlemanHud.receive(this)));
        context.setPacketHandled(true);
    }
}
