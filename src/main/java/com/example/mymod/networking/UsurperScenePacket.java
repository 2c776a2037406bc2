/*
 * Asks the client to play one of the Usurper scenes, identified by a scene code and two positions.
 * The buffer constructor reads the code and then six doubles in the order encode writes them.
 * handle rejects codes outside 0 to 6 and non-finite coordinates, then picks a client scene action
 * by code through DistExecutor.
 */
package com.example.mymod.networking;

import com.example.mymod.prototype.usurper.client.UsurperFinale;
import com.example.mymod.prototype.usurper.client.UsurperOpening;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;
import com.example.mymod.prototype.usurper.client.UsurperRewind;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Usurper sequences, asked for by the server and performed by the player's own game.
 */
public record UsurperScenePacket(int scene, Vec3 usurper, Vec3 players) {
    /**
     * Scene codes. Only 0 to 6 pass the check in handle.
     */
    public static final int OPENING = 0;
    public static final int FINALE = 1;
    public static final int PRELUDE_END = 2;
    public static final int REWIND = 3;
    public static final int HOME = 4;
    public static final int REWIND_HOLD = 5;
    public static final int REWIND_READY = 6;

    public UsurperScenePacket(FriendlyByteBuf buf) {
        // The first Vec3 is the usurper position and the second the players position, each in x,
        // y, z order.
        this(buf.m_130242_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(scene);
        buf.writeDouble(usurper.f_82479_); buf.writeDouble(usurper.f_82480_); buf.writeDouble(usurper.f_82481_);
        buf.writeDouble(players.f_82479_); buf.writeDouble(players.f_82480_); buf.writeDouble(players.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        var c = ctx.get();
        c.enqueueWork(() -> {
            // As in the stone packet, summing all six coordinates makes one finite check catch a
            // NaN or infinity in any of them.
            if (scene < 0 || scene > 6 || !Double.isFinite(usurper.f_82479_ + usurper.f_82480_ + usurper.f_82481_
                    + players.f_82479_ + players.f_82480_ + players.f_82481_)) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // After the range check, REWIND (3) is the only code without its own case, so it
                // reaches default and starts the rewind; the positions are not used for it.
                switch (scene) {
                    case OPENING -> UsurperOpening.start(usurper, players);
                    case FINALE -> UsurperFinale.start(usurper, players);
                    case PRELUDE_END -> UsurperPrelude.start(usurper, players);
                    case HOME -> UsurperPrelude.home(usurper, players);
                    // REWIND_HOLD and REWIND_READY set the same hold flag to true and false and
                    // ignore the positions.
                    case REWIND_HOLD -> UsurperRewind.hold(true);
                    case REWIND_READY -> UsurperRewind.hold(false);
                    default -> UsurperRewind.start();
                }
            });
        });
        c.setPacketHandled(true);
    }
}
