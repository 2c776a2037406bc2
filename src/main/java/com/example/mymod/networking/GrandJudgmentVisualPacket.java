/*
 * Carries one step of a Grand Judgment cast's visual lifecycle to the client, keyed by a cast
 * UUID. The static factories build START, END, LAND, WAIT, RESUME and FORGET messages. Fields an
 * action does not use get fixed values, so every message has the same wire layout. The buffer
 * constructor reads the fields in exactly the order toBytes writes them. handle then dispatches on
 * the action to GrandJudgmentClientState.
 */
package com.example.mymod.networking;

import com.example.mymod.trident.GrandJudgmentClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public final class GrandJudgmentVisualPacket {

    /**
     * START opens client state for a cast and FORGET removes it. WAIT and RESUME carry only a
     * phase. END and LAND both reach the same end call, with LAND passing true.
     */
    public enum Action { START, END, LAND, WAIT, RESUME, FORGET }

    private final Action action;
    private final UUID castId;
    private final Vec3 position;
    private final Vec3 direction;
    private final Vec3 target;
    /**
     * Only the START factory sets a travel distance; every other factory sends 0.
     */
    private final double maxTravelDistance;
    private final float phase;
    /**
     * Sent as a single byte, so values outside the byte range do not come back unchanged; e.g. 300
     * keeps its low byte and reads back as 44.
     */
    private final int family;

    private GrandJudgmentVisualPacket(Action action, UUID castId, Vec3 position, Vec3 direction,
                                      Vec3 target, double maxTravelDistance) {
        // Defaults family and phase to 0 for the actions that carry neither.
        this(action, castId, position, direction, target, maxTravelDistance, 0, 0F);
    }

    private GrandJudgmentVisualPacket(Action action, UUID castId, Vec3 position, Vec3 direction,
                                      Vec3 target, double maxTravelDistance, int family, float phase) {
        this.action = action;
        this.castId = castId;
        this.position = position;
        this.direction = direction;
        this.target = target;
        this.maxTravelDistance = maxTravelDistance;
        this.family = family;
        this.phase = phase;
    }

    public static GrandJudgmentVisualPacket start(UUID castId, Vec3 position, Vec3 direction,
                                                  Vec3 target, double maxTravelDistance,
                                                  int family, float phase) {
        return new GrandJudgmentVisualPacket(Action.START, castId, position, direction, target,
                maxTravelDistance, family, phase);
    }

    public static GrandJudgmentVisualPacket end(UUID castId, Vec3 position, Vec3 direction) {
        // END and LAND reuse position as target and send a zero distance, since the client end
        // call takes only position and direction.
        return new GrandJudgmentVisualPacket(Action.END, castId, position, direction, position, 0D);
    }

    public static GrandJudgmentVisualPacket land(UUID castId, Vec3 position, Vec3 direction) {
        return new GrandJudgmentVisualPacket(Action.LAND, castId, position, direction, position, 0D);
    }

    /**
     * wait picks WAIT over RESUME. All three vectors are the Vec3 constant f_82478_ and family is
     * 0, so only the cast id and phase carry meaning.
     */
    public static GrandJudgmentVisualPacket phase(UUID castId, float phase, boolean wait) {
        return new GrandJudgmentVisualPacket(wait ? Action.WAIT : Action.RESUME, castId,
                Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, 0D, 0, phase);
    }

    public static GrandJudgmentVisualPacket forget(UUID castId) {
        return new GrandJudgmentVisualPacket(Action.FORGET, castId, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, 0D);
    }

    /**
     * Must read the same fields with the same widths and order as toBytes; any mismatch would
     * shift every later field.
     */
    public GrandJudgmentVisualPacket(FriendlyByteBuf buffer) {
        action = buffer.m_130066_(Action.class);
        castId = buffer.m_130259_();
        position = readVec3(buffer);
        direction = readVec3(buffer);
        target = readVec3(buffer);
        maxTravelDistance = buffer.readDouble();
        family = buffer.readByte();
        phase = buffer.readFloat();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130077_(castId);
        writeVec3(buffer, position);
        writeVec3(buffer, direction);
        writeVec3(buffer, target);
        buffer.writeDouble(maxTravelDistance);
        buffer.writeByte(family);
        buffer.writeFloat(phase);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The dispatch is deferred to the context's work queue rather than run inside the network
        // handler. Any action that is not START, FORGET, WAIT or RESUME (that is, END or LAND)
        // ends the cast.
        context.enqueueWork(() -> {
            if (action == Action.START)
                GrandJudgmentClientState.start(castId, position, direction, target,
                        maxTravelDistance, family, phase);
            else if (action == Action.FORGET)
                GrandJudgmentClientState.remove(castId);
            else if (action == Action.WAIT || action == Action.RESUME)
                GrandJudgmentClientState.flightPhase(castId, phase, action == Action.WAIT);
            else
                GrandJudgmentClientState.end(castId, position, direction, action == Action.LAND);
        });
        // Marked handled before the queued work runs, and handle returns true in every case.
        context.setPacketHandled(true);
        return true;
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Writes three doubles, 24 bytes in all, in the same order readVec3 reads them back.
     */
    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }
}
