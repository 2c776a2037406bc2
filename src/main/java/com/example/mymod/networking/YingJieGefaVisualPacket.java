/*
 * Carries a Ying Jie gefa effect to the client: an actor id, centre and direction vectors, an
 * appearance profile and a seed, written and read in that same order. The profile is sanitised in
 * the canonical constructor. handle drops packets with a negative actor id, non-finite vectors or
 * a direction whose m_82556_ is below 1.0E-6. It passes the rest to
 * YingJieGefaVisualEffects.handle on the client distribution.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.YingJieGefaVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YingJieGefaVisualPacket(
        int actorId,
        Vec3 center,
        Vec3 direction,
        int appearanceProfile,
        long seed
) {
    public YingJieGefaVisualPacket(int actorId, Vec3 center, Vec3 direction,
                                   int appearanceProfile, long seed) {
        // The parameter is reassigned before the field assignments so the stored profile is always
        // the sanitised one, including for packets built by the buffer constructor.
        appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        this.actorId = actorId;
        this.center = center;
        this.direction = direction;
        this.appearanceProfile = appearanceProfile;
        this.seed = seed;
    }

    public YingJieGefaVisualPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), readVec(buf), readVec(buf), buf.m_130242_(), buf.readLong());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.actorId);
        writeVec(buf, this.center);
        writeVec(buf, this.direction);
        buf.m_130130_(this.appearanceProfile);
        buf.writeLong(this.seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        context.enqueueWork(() -> {
            if (this.actorId < 0 || !finite(this.center) || !finite(this.direction)
                    || this.direction.m_82556_() < 1.0E-6D) return;
            // Only reached after the checks above pass, and only invoked on Dist.CLIENT.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> YingJieGefaVisualEffects.handle(this));
        });
        context.setPacketHandled(true);
        return true;
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.f_82479_);
        buf.writeDouble(value.f_82480_);
        buf.writeDouble(value.f_82481_);
    }

    private static boolean finite(Vec3 value) {
        // A vector passes only if all three components are finite, so a single NaN or infinite
        // component rejects the whole packet.
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }
}
