/*
 * Describes one Guanlan visual beat for an entity, at an origin and yaw, which the client hands to
 * GuanlanPresentation. The compact constructor sanitises blockedDamage and the seven-argument
 * constructor defaults it. The buffer constructor and toBytes share one field order.
 */
package com.example.mymod.networking;

import com.example.mymod.guanlan.client.GuanlanPresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GuanlanVisualPacket(int entityId, int beat, int combo, int waves, Vec3 origin,
        float yaw, boolean heaven, float blockedDamage) {

    /**
     * Beat codes 0 to 6 for the beat field; nothing here checks that a received beat is one of
     * them.
     */
    public static final int SLASH = 0;
    public static final int STILL = 1;
    public static final int BLOCK = 2;
    public static final int RELEASE = 3;
    public static final int STOP = 4;
    public static final int HIT = 5;
    public static final int COMBO_C6_RING = 6;

    public GuanlanVisualPacket {
        // NaN, infinite or negative damage becomes 0, e.g. -2.5 and NaN both end up as 0. Decoded
        // packets pass through this check too, since the buffer constructor delegates here.
        if (!Float.isFinite(blockedDamage) || blockedDamage < 0F) blockedDamage = 0F;
    }

    public GuanlanVisualPacket(int entityId, int beat, int combo, int waves, Vec3 origin,
            float yaw, boolean heaven) {
        // Beats that block nothing default blockedDamage to 0.
        this(entityId, beat, combo, waves, origin, yaw, heaven, 0F);
    }

    public GuanlanVisualPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readFloat(), buffer.readBoolean(), buffer.readFloat());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId).m_130130_(beat).m_130130_(combo).m_130130_(waves)
                .writeDouble(origin.f_82479_).writeDouble(origin.f_82480_).writeDouble(origin.f_82481_)
                .writeFloat(yaw).writeBoolean(heaven).writeFloat(blockedDamage);
    }

    public boolean handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuanlanPresentation.accept(this)));
        c.setPacketHandled(true);
        return true;
    }
}
