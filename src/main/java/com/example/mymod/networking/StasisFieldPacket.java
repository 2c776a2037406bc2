/*
 * Syncs one entity's stasis field state to the client as a record of ints: fill, threshold, a flag
 * bitmask, a timer, an event code, a direction and a strength. handle range-checks each field
 * except entity, then hands the record to StasisFieldClient.receive.
 */
package com.example.mymod.networking;

import com.example.mymod.stasisarmor.client.StasisFieldClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record StasisFieldPacket(int entity, int fill, int threshold, int flags, int timer,
                                int event, int dir, int strength) {
    /**
     * Bits combined in flags; all four set gives 15, the highest flags value handle accepts.
     */
    public static final int BROKEN = 1;
    public static final int REFORMING = 1 << 1;
    public static final int COCOON = 1 << 2;
    public static final int OMEN = 1 << 3;
    /**
     * Codes for the event field, 0 to 4; they reuse numbers from the flag bits but live in a
     * separate field.
     */
    public static final int NONE = 0;
    public static final int HIT = 1;
    public static final int BREAK = 2;
    public static final int COCOON_SPENT = 3;
    public static final int REFORM = 4;

    public StasisFieldPacket(FriendlyByteBuf buf) {
        // dir travels as dir + 1, so -1 is sent as 0 and read back as 0 - 1 = -1; the byte-sized
        // fields are read unsigned, so they are never negative.
        this(buf.m_130242_(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(),
                buf.m_130242_(), buf.readUnsignedByte(), buf.m_130242_() - 1, buf.readUnsignedByte());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.entity);
        buf.writeByte(this.fill);
        buf.writeByte(this.threshold);
        buf.writeByte(this.flags);
        buf.m_130130_(this.timer);
        buf.writeByte(this.event);
        buf.m_130130_(this.dir + 1);
        buf.writeByte(this.strength);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context network = context.get();
        network.enqueueWork(() -> {
            // Out-of-range values such as timer 1201 or dir -2 drop the whole packet before
            // anything reaches the client.
            if (this.fill > 100 || this.threshold > 100 || this.flags > 15
                    || this.timer < 0 || this.timer > 1200 || this.event > REFORM
                    || this.dir < -1 || this.dir > 255 || this.strength > 100) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StasisFieldClient.receive(this));
        });
        network.setPacketHandled(true);
    }
}
