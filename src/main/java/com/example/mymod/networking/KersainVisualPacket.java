/*
 * Carries one Kersain cue for a shield owner to the client: the owner's UUID, the dimension id,
 * the cue, the origin and target points, and the yaw. On a physical client,
 * KersainClientPresentation.accept receives the whole packet on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.shield.KersainPresentationRules;
import com.example.mymod.shield.client.KersainClientPresentation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One Kersain presentation cue of a shield owner, with the dimension it happened in, the origin
 * and target points and the owner's yaw.
 */
public record KersainVisualPacket(UUID owner, ResourceLocation dimension, KersainPresentationRules.Cue cue,
                                  Vec3 origin, Vec3 target, float yaw) {
    public KersainVisualPacket(FriendlyByteBuf buffer) {
        // Read order must match toBytes: owner, dimension, cue, origin, target, yaw.
        this(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130066_(KersainPresentationRules.Cue.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat());
    }
    public void toBytes(FriendlyByteBuf buffer) {
        // The dimension and cue are written in one chain, and each point goes out as three
        // coordinates, x, y, z. This matches the three doubles the reading constructor takes for
        // each Vec3.
        buffer.m_130077_(owner); buffer.m_130085_(dimension).m_130068_(cue);
        buffer.writeDouble(origin.f_82479_).writeDouble(origin.f_82480_).writeDouble(origin.f_82481_);
        buffer.writeDouble(target.f_82479_).writeDouble(target.f_82480_).writeDouble(target.f_82481_);
        buffer.writeFloat(yaw);
    }
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> KersainClientPresentation.accept(this)));
        // The packet is marked handled at once, before the queued work has run.
        context.get().setPacketHandled(true);
    }
}
