/*
 * Sends the client a Kersain state snapshot for an owner in a dimension, with a revision, flag
 * bits, remaining and total ticks and a health fraction. The compact constructor clamps flags,
 * both tick counts and the fraction, for locally built and decoded packets alike.
 * KersainClientPresentation receives the result on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.shield.client.KersainClientPresentation;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record KersainStatePacket(UUID owner, ResourceLocation dimension, long revision, int flags,
                                 long remainingTicks, int totalTicks, float healthFraction) {
    public KersainStatePacket {
        // A null owner or dimension throws NullPointerException here, during decoding as well.
        Objects.requireNonNull(owner); Objects.requireNonNull(dimension);
        // Only the low five bits survive; e.g. 37 becomes 5.
        flags &= 31;
        remainingTicks = Math.max(0L, remainingTicks);
        // Kept at least 1, so 0 or -5 become 1.
        totalTicks = Math.max(1, totalTicks);
        // Non-finite values become 0, and others are clamped to 0..1, e.g. 1.4 becomes 1.
        healthFraction = Float.isFinite(healthFraction) ? Math.max(0F, Math.min(1F, healthFraction)) : 0F;
    }
    public KersainStatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130281_(), buffer.readLong(),
                buffer.m_130242_(), buffer.m_130258_(), buffer.m_130242_(),
                buffer.readFloat());
    }
    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(owner); buffer.m_130085_(dimension).writeLong(revision);
        buffer.m_130130_(flags).m_130103_(remainingTicks).m_130130_(totalTicks).writeFloat(healthFraction);
    }
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> KersainClientPresentation.accept(this)));
        context.get().setPacketHandled(true);
    }
}
