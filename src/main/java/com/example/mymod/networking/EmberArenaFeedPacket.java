/*
 * Sends a batch of arena feed events to the client, each made of a type, two integers, a side, an
 * amount and a skill text. readEvents and encode share one layout, an event count followed by each
 * event's fields, and handle passes the unmodifiable list to ArenaBroadcast on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.ArenaBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EmberArenaFeedPacket(List<Event> events) {

    public enum Type { HIT, FALL, ART, SLOW, REPLAY, HOT, SHIELD, SPONSOR }

    public record Event(Type type, int subject, int other, int side, float amount, String skill) {
        static Event read(FriendlyByteBuf buf) {
            return new Event(buf.m_130066_(Type.class), buf.m_130242_(), buf.m_130242_(),
                    buf.readByte(), buf.readFloat(), buf.m_130136_(32));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130068_(type); buf.m_130130_(subject); buf.m_130130_(other);
            buf.writeByte(side); buf.writeFloat(amount); buf.m_130072_(skill, 32);
        }
    }

    /**
     * Decoding throws above 512 events, and encode does not check, so batches must be split before
     * sending.
     */
    static final int MAX_EVENTS = 512;

    public EmberArenaFeedPacket(FriendlyByteBuf buf) {
        this(readEvents(buf));
    }

    private static List<Event> readEvents(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_EVENTS) throw new IllegalArgumentException("Oversized ember arena feed");
        List<Event> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(Event.read(buf));
        return List.copyOf(out);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(events.size());
        for (Event event : events) event.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaBroadcast.receive(this)));
        context.setPacketHandled(true);
    }
}
