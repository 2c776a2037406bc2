/*
 * Carries one suppression visual to the client: NORMAL or SPECIAL, the owner and target positions,
 * the ground height under the target and a seed. GuardianCharmSuppressionRenderer.handle receives
 * the whole packet on the main thread, only on a physical client.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.client.GuardianCharmSuppressionRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client visual of a charm suppressing a monster: from the owner to the target, with
 * the target's ground height and a seed for the motes.
 */
public record GuardianCharmSuppressionVisualPacket(
        Visual visual,
        double ownerX,
        double ownerY,
        double ownerZ,
        double targetX,
        double targetY,
        double targetZ,
        double groundY,
        long seed
) {
    public enum Visual {
        NORMAL,
        SPECIAL
    }

    public GuardianCharmSuppressionVisualPacket(FriendlyByteBuf buffer) {
        // Seven doubles follow the visual in a fixed order: owner x, y, z, then target x, y, z,
        // then ground y, and toBytes writes them the same way. Because all seven are doubles, a
        // swapped pair still decodes without error but lands in the wrong field.
        this(buffer.m_130066_(Visual.class), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readLong());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(visual);
        buffer.writeDouble(ownerX);
        buffer.writeDouble(ownerY);
        buffer.writeDouble(ownerZ);
        buffer.writeDouble(targetX);
        buffer.writeDouble(targetY);
        buffer.writeDouble(targetZ);
        buffer.writeDouble(groundY);
        buffer.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                GuardianCharmSuppressionRenderer.handle(this)));
        context.setPacketHandled(true);
    }
}
