/*
 * A server-to-client cue for a fox hunt effect tied to actorId. It carries the cue kind, two
 * integer parameters, two positions, a set of ids and up to sixteen path points; handle queues
 * ClientPacketHandler.playFoxHunt on the game thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record FoxHuntPacket(int actorId, Cue cue, int value, int flags, Vec3 a, Vec3 b, int[] ids,
                            List<Vec3> points) {
    public enum Cue {
        AIM, VOLLEY, VANISH, DASH, CUT, BACK, SHEATHE;

        /**
         * An unknown ordinal maps to SHEATHE instead of throwing.
         */
        static Cue of(int ordinal) {
            Cue[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : SHEATHE;
        }
    }

    public FoxHuntPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), Cue.of(buffer.m_130242_()), buffer.m_130242_(), buffer.m_130242_(),
                read(buffer), read(buffer), buffer.m_130100_(), readPoints(buffer));
    }

    /**
     * A Vec3 travels as three doubles in x, y, z order, matching write below.
     */
    private static Vec3 read(FriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }

    private static List<Vec3> readPoints(FriendlyByteBuf buffer) {
        // Caps the read at 16 points, the same cap toBytes applies when writing.
        int count = Math.min(buffer.m_130242_(), 16);
        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) points.add(read(buffer));
        return points;
    }

    private static void write(FriendlyByteBuf buffer, Vec3 point) {
        buffer.writeDouble(point.f_82479_); buffer.writeDouble(point.f_82480_); buffer.writeDouble(point.f_82481_);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(actorId); buffer.m_130130_(cue.ordinal()); buffer.m_130130_(value); buffer.m_130130_(flags);
        // a and b are always written, so both must be non-null; ids go out as a length-prefixed
        // integer array.
        write(buffer, a); write(buffer, b); buffer.m_130089_(ids);
        // Only the first 16 points are sent. With 20 points the count written is 16 and points 17
        // to 20 are dropped, which keeps the reader and writer in step.
        buffer.m_130130_(Math.min(points.size(), 16));
        for (int i = 0; i < Math.min(points.size(), 16); i++) write(buffer, points.get(i));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.playFoxHunt(this));
        context.setPacketHandled(true);
    }
}
