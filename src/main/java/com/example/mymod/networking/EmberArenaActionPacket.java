/*
 * Carries one arena command from a client to the server as an action code, two integers, a
 * position, a yaw, a player id and a short text. Every packet carries every field, and the static
 * factories fill the ones they don't take with zeros, NOBODY and an empty string. handle takes the
 * sender from the network context and passes the packet to EmberArena on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberArena;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record EmberArenaActionPacket(Action action, int a, int b, Vec3 at,
        float yaw, UUID subject, String text) {

    /**
     * Encoded by position, so both sides must share this exact constant order.
     */
    public enum Action { REQUEST, UNLOCK, OPEN, PLACE, REMOVE, START, RESET, CLEAR, OPTION, INVITE, REVOKE,
        SPECTATE, LEAVE, SAVE, LOAD, INTENSITY, DIRECTOR_MOVE, SERIES }

    private static final UUID NOBODY = new UUID(0L, 0L);

    public EmberArenaActionPacket(FriendlyByteBuf buf) {
        this(buf.m_130066_(Action.class), buf.m_130242_(), buf.m_130242_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.m_130259_(), buf.m_130136_(64));
    }

    public static EmberArenaActionPacket of(Action action) { return new EmberArenaActionPacket(action, 0, 0, Vec3.f_82478_, 0f, NOBODY, ""); }
    public static EmberArenaActionPacket of(Action action, int first, int second) { return new EmberArenaActionPacket(action, first, second, Vec3.f_82478_, 0f, NOBODY, ""); }
    public static EmberArenaActionPacket place(int group, int unit, Vec3 at, float yaw) { return new EmberArenaActionPacket(Action.PLACE, group, unit, at, yaw, NOBODY, ""); }
    public static EmberArenaActionPacket directorMove(Vec3 at, float yaw) { return new EmberArenaActionPacket(Action.DIRECTOR_MOVE, 0, 0, at, yaw, NOBODY, ""); }
    /**
     * The int argument lands in a, and b stays zero.
     */
    public static EmberArenaActionPacket subject(Action action, UUID who, int value) { return new EmberArenaActionPacket(action, value, 0, Vec3.f_82478_, 0f, who, ""); }
    public static EmberArenaActionPacket unlock(String key) { return new EmberArenaActionPacket(Action.UNLOCK, 0, 0, Vec3.f_82478_, 0f, NOBODY, key); }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action); buf.m_130130_(a); buf.m_130130_(b);
        buf.writeDouble(at.f_82479_); buf.writeDouble(at.f_82480_); buf.writeDouble(at.f_82481_);
        // The 64 limit on this text write matches the read in the buffer constructor; keep the two
        // equal.
        buf.writeFloat(yaw); buf.m_130077_(subject); buf.m_130072_(text, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The sender is captured before queuing; a null sender makes the queued task do nothing.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender != null) EmberArena.handle(sender, this);
        });
        context.setPacketHandled(true);
    }
}
