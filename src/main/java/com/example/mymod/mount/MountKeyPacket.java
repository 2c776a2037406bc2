package com.example.mymod.mount;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the mount key. An empty {@code kind} is a plain key press;
 * otherwise it names the mount kind to select, which the server only accepts
 * if the player owns it.
 */
public record MountKeyPacket(String kind) {

    /** An empty field: a plain key press. */
    public static MountKeyPacket press() {
        return new MountKeyPacket("");
    }

    public MountKeyPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(32));
    }

    public void encode(FriendlyByteBuf buf) {
        // The 32-character limit must match the decoder.
        buf.m_130072_(kind, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The work runs later on the main thread; a packet with no sender is dropped.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (kind.isEmpty()) {
                MountService.pressed(player);
                return;
            }
            // An unknown id does nothing.
            MountKind.byId(kind).ifPresent(k -> {
                MountRoster r = MountRoster.of(player);
                // Kinds the player does not own are ignored; select checks ownership again.
                if (!r.owns(k)) return;
                r.select(k);
                MountService.sync(player);
            });
        });
        ctx.setPacketHandled(true);
    }
}
