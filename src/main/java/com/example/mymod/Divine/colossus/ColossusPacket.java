/*
 * Carries one colossus event from server to client: a caster id, a kind from the constants below,
 * a start tick, an int array and a double array. The buffer constructor reads the fields in
 * exactly the order encode writes them, so the two must change together. handle then queues the
 * decoded record for the client.
 */
package com.example.mymod.Divine.colossus;

import com.example.mymod.Divine.colossus.client.ColossusClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client colossus sync: a kind, its ints and a flat array of numbers.
 */
public record ColossusPacket(int casterId, int kind, long startTick,
                             int[] ints, double[] nums) {
    public static final int SPAWN = 0, KEY = 1, END = 3,
                            FREEZE = 4, THAW = 5,
                            HURT = 6, CHARGE_START = 7,
                            CHARGE_END = 8,
                            STRIKE = 9, CHARGE_AIM = 10,
                            POSTURE = 11, FAR_MOON = 12,
                            RETURN = 13;

    public ColossusPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.readLong(),
                buf.m_130100_(), readNumbers(buf));
    }

    /**
     * The doubles come as a count followed by that many 8-byte values.
     */
    private static double[] readNumbers(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // A decoded array count may never exceed the bytes present.
        if (size < 0 || size > buf.readableBytes() / Double.BYTES) {
            // For example, with 40 readable bytes at most 5 doubles fit, so a count of 6 fails
            // here before any array is allocated.
            throw new IllegalArgumentException("colossus keys");
        }
        double[] values = new double[size];
        for (int i = 0; i < values.length; i++) values[i] = buf.readDouble();
        return values;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(casterId);
        buf.m_130130_(kind);
        buf.writeLong(startTick);
        buf.m_130089_(ints);
        // The count is written first so readNumbers can size and check its array.
        buf.m_130130_(nums.length);
        for (double d : nums) buf.writeDouble(d);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork runs the call on the main thread. The nested supplier means the client class
        // is only touched on the client side.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ColossusClient.receive(this)));
        // The packet is marked handled right away, before the queued work runs.
        context.setPacketHandled(true);
    }
}
