/*
 * Carries one sword-effect trigger from server to client. toBytes writes the fields in a fixed
 * order, and the buffer constructor reads them back in that same order. handle checks every value
 * against fixed ranges on the main thread before passing position, seed, scale, angle and
 * appearance profile to the client effect code. A packet that fails any check is dropped without a
 * reply.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.sword.client.CelestialRiftIaiFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CelestialRiftVisualPacket {
    /**
     * Effect type codes. handle accepts only values from CAST_START through VOID_MARK, so a code
     * added after VOID_MARK also needs the upper bound in handle moved.
     */
    public static final int CAST_START = 0, DIMENSIONAL_STRIKE = 1, CELESTIAL_BURST = 2, SHADOW_STRIKE = 3, COMBO_SLASH = 4, VOID_MARK = 5;

    private final int effectType, intensity, appearanceProfile, sequenceIndex, sequenceCount;
    private final double x, y, z;
    private final long seed;
    private final float scale, angle;
    private final boolean empowered;

    public CelestialRiftVisualPacket(int effectType, double x, double y, double z, long seed, float scale, float angle, int intensity,
                                     boolean empowered, int appearanceProfile, int sequenceIndex, int sequenceCount) {
        this.effectType = effectType;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seed = seed;
        this.scale = scale;
        this.angle = angle;
        this.intensity = intensity;
        this.empowered = empowered;
        this.appearanceProfile = appearanceProfile;
        this.sequenceIndex = sequenceIndex;
        this.sequenceCount = sequenceCount;
    }

    public CelestialRiftVisualPacket(FriendlyByteBuf buf) {
        // Reads in exactly the order toBytes writes. Effect type, intensity and both sequence
        // fields come back as unsigned bytes, so only 0 to 255 round-trips: a 300 passed to
        // writeByte keeps only its low 8 bits and reads back as 44.
        this(buf.readUnsignedByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readLong(), buf.readFloat(), buf.readFloat(), buf.readUnsignedByte(), buf.readBoolean(), buf.m_130242_(), buf.readUnsignedByte(), buf.readUnsignedByte());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(effectType);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeLong(seed);
        buf.writeFloat(scale);
        buf.writeFloat(angle);
        buf.writeByte(intensity);
        buf.writeBoolean(empowered);
        buf.m_130130_(appearanceProfile);
        buf.writeByte(sequenceIndex);
        buf.writeByte(sequenceCount);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            // Any out-of-range field rejects the whole packet. For example, scale 0.05 or 40,
            // intensity 7, effect type 6, or sequenceIndex 3 with sequenceCount 3 each return
            // early.
            if (effectType < CAST_START || effectType > VOID_MARK || !Double.isFinite(x) || !Double.isFinite(y)
                    || !Double.isFinite(z) || !Float.isFinite(scale) || scale < 0.1F || scale > 32.0F || !Float.isFinite(angle)
                    || intensity < 0 || intensity > 6 || !CelestialRiftAppearanceResolver.validProfile(appearanceProfile)
                    || sequenceIndex < 0 || sequenceCount < 1 || sequenceCount > 64 || sequenceIndex >= sequenceCount) {
                return;
            }
            // The nested supplier means the client effect class is only reached when running on
            // the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialRiftIaiFx.legacy(effectType, x, y, z, seed, scale,
                    angle, appearanceProfile));
        });
        // The packet is marked handled right away, even though the queued work runs later and may
        // still drop it.
        ctx.setPacketHandled(true);
        return true;
    }
}
