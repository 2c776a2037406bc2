/*
 * Carries one Ying Jie ascension effect to the client: a Type, start and end positions, a colour,
 * a random seed and an appearance profile. toBytes writes them in that order and the buffer
 * constructor reads them back. Every constructor path ends in the canonical one, so the profile
 * goes through YingJieAppearanceResolver.sanitizeProfile on both sides. On receipt, handle queues
 * ClientPacketHandler.playYingJieAscensionVisual, which runs only on the client distribution.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YingJieAscensionVisualPacket(
        Type type,
        Vec3 start,
        Vec3 end,
        int color,
        long seed,
        int appearanceProfile
) {
    public YingJieAscensionVisualPacket(Type type, Vec3 start, Vec3 end, int color, long seed) {
        // Callers that omit a profile get 585, which still goes through sanitizeProfile like any
        // other value.
        this(type, start, end, color, seed, 585);
    }

    public YingJieAscensionVisualPacket(Type type, Vec3 start, Vec3 end, int color, long seed, int appearanceProfile) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.color = color;
        this.seed = seed;
        this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
    }

    public YingJieAscensionVisualPacket(FriendlyByteBuf buffer) {
        this(Type.byId(buffer.readUnsignedByte()), readVec(buffer), readVec(buffer), buffer.readInt(), buffer.readLong(),
                buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(this.type.id);
        writeVec(buffer, this.start);
        writeVec(buffer, this.end);
        buffer.writeInt(this.color);
        buffer.writeLong(this.seed);
        buffer.m_130130_(this.appearanceProfile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();
        // DistExecutor.unsafeRunWhenOn invokes the nested supplier only on Dist.CLIENT, so the
        // client handler is not called on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.playYingJieAscensionVisual(this)
        ));
        context.setPacketHandled(true);
        return true;
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec(FriendlyByteBuf buffer, Vec3 value) {
        // Components are written in the order readVec passes them to the Vec3 constructor.
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    public enum Type {
        DIRECT(0),
        CLOUD_RAIN(1),
        TRIBULATION(2),
        RETURN_TO_TRUTH(3),
        DOMAIN_FORMED(4),
        SPEAR_IMPACT(5),
        TRAVERSE_DASH(6),
        SPEAR_UPROOT(7);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        private static Type byId(int id) {
            for (Type type : values()) {
                if (type.id == id) return type;
            }
            // Unknown ids fall back to DIRECT instead of failing decoding; for example, id 9 plays
            // a DIRECT effect.
            return DIRECT;
        }
    }
}
