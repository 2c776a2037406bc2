/*
 * Sends a world-space effect to the client as an EffectType, two vectors and a profile number, and
 * hands them unchanged to WorldEffectRenderer.playEffect on the client thread. The fields are
 * private and final, and each Vec3 travels as three doubles.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.WorldEffectRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A world-space effect: its type, centre, a second vector (the motion at impact) and the
 * appearance profile it is drawn with.
 */
public class WorldEffectPacket {
    /**
     * The constant is written with m_130068_ and read back against EffectType.class with
     * m_130066_. Sender and receiver must therefore share the same constant list.
     */
    public enum EffectType {
        LUO_ZHAO_XING_IMPACT
    }

    private final EffectType effect;
    private final Vec3 center;
    private final Vec3 tip;
    private final int profile;

    public WorldEffectPacket(EffectType effect, Vec3 center, Vec3 tip, int profile) {
        this.effect = effect;
        this.center = center;
        this.tip = tip;
        this.profile = profile;
    }

    public WorldEffectPacket(FriendlyByteBuf buffer) {
        this.effect = buffer.m_130066_(EffectType.class);
        // Components are read in toBytes' write order: the three of center, then the three of tip,
        // then the profile.
        this.center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.tip = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        this.profile = buffer.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(effect);
        buffer.writeDouble(center.f_82479_);
        buffer.writeDouble(center.f_82480_);
        buffer.writeDouble(center.f_82481_);
        buffer.writeDouble(tip.f_82479_);
        buffer.writeDouble(tip.f_82480_);
        buffer.writeDouble(tip.f_82481_);
        buffer.m_130130_(profile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The lambda captures the decoded fields and runs later, on the client thread, after
        // setPacketHandled below has already marked the packet.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                WorldEffectRenderer.playEffect(effect, center, tip, profile)));
        context.setPacketHandled(true);
        return true;
    }
}
