/*
 * Carries an entity id, a combo step and a duration to clients. Clients accept step 0 to 3 and
 * duration 1 to 40 ticks, then hand the entity id and step to CelestialRiftPresentation.comboStep;
 * anything outside those ranges is dropped silently.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.client.CelestialRiftPresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells clients which of the four celestial rift combo steps an entity plays.
 */
public final class CelestialRiftAnimationPacket {
    private final int entityId;
    private final int step;
    private final int durationTicks;

    public CelestialRiftAnimationPacket(int entityId, int step, int durationTicks) {
        this.entityId = entityId;
        this.step = step;
        this.durationTicks = durationTicks;
    }

    public CelestialRiftAnimationPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readUnsignedByte(),
                buffer.readUnsignedByte());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        // Step and duration take one byte each: writeByte keeps the low 8 bits and the reader
        // treats them as unsigned, so 300 arrives as 44 and -1 as 255.
        buffer.writeByte(step);
        buffer.writeByte(durationTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (step < 0 || step >= 4
                    || durationTicks < 1 || durationTicks > 40) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CelestialRiftPresentation.comboStep(entityId,
                            step));
        });
        context.setPacketHandled(true);
        return true;
    }
}
