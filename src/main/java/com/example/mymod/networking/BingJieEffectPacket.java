/*
 * Tells clients to start or stop a BingJie effect for a caster identified by UUID. Both value
 * constructors and the buffer constructor pass the appearance profile through
 * YingJieAppearanceResolver.sanitizeProfile, so both the sender and the receiver normalise it. On
 * the client, handle starts the effect with the centre, consumed layers, duration and profile when
 * shouldStart is set. Otherwise it stops the caster's effect using only the UUID.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.BingJieEffectRenderer;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BingJieEffectPacket {
    private final UUID casterId;
    private final Vec3 centerPos;
    private final int consumedLayers;
    private final boolean shouldStart;
    private final long durationTicks;
    private final int appearanceProfile;

    public BingJieEffectPacket(
            UUID casterId,
            Vec3 centerPos,
            int consumedLayers,
            boolean shouldStart,
            long durationTicks) {
        // The shorter constructor supplies 585 as the profile, which still goes through
        // sanitizeProfile like any other value.
        this(
                casterId,
                centerPos,
                consumedLayers,
                shouldStart,
                durationTicks,
                585);
    }

    public BingJieEffectPacket(
            UUID casterId,
            Vec3 centerPos,
            int consumedLayers,
            boolean shouldStart,
            long durationTicks,
            int appearanceProfile) {
        this.casterId = casterId;
        this.centerPos = centerPos;
        this.consumedLayers = consumedLayers;
        this.shouldStart = shouldStart;
        this.durationTicks = durationTicks;
        this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
    }

    public BingJieEffectPacket(FriendlyByteBuf buf) {
        // Read order mirrors toBytes: UUID, the x, y and z doubles, layers as a VarInt, the start
        // flag, duration as a VarLong, then the profile as a VarInt.
        this.casterId = buf.m_130259_();
        this.centerPos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.consumedLayers = buf.m_130242_();
        this.shouldStart = buf.readBoolean();
        this.durationTicks = buf.m_130258_();
        this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(casterId);
        // centerPos must be non-null even on a stop packet, because every field is serialised
        // whichever action is sent.
        buf.writeDouble(centerPos.f_82479_);
        buf.writeDouble(centerPos.f_82480_);
        buf.writeDouble(centerPos.f_82481_);
        buf.m_130130_(consumedLayers);
        buf.writeBoolean(shouldStart);
        buf.m_130103_(durationTicks);
        buf.m_130130_(appearanceProfile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (shouldStart) {
                    BingJieEffectRenderer.startEffect(
                            casterId,
                            centerPos,
                            consumedLayers,
                            durationTicks,
                            appearanceProfile);
                } else {
                    BingJieEffectRenderer.stopEffect(casterId);
                }
            });
        });
        context.setPacketHandled(true);
        return true;
    }
}
