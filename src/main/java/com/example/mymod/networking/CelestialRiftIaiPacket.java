/*
 * Carries one step of a celestial rift iai effect to clients, tagged by kind: release, cut,
 * resolve, hit, refuse or burst. Every kind shares one fixed record layout. Each factory packs its
 * own arguments into shared slots and zeroes the rest, so a slot's meaning depends on kind. encode
 * writes all seventeen components in declaration order. handle drops packets with an unknown kind,
 * non-finite position or angles, oversized range, length, energy, cuts or interval, or an invalid
 * profile, and otherwise hands the whole record to CelestialRiftIai on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.sword.client.CelestialRiftIai;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CelestialRiftIaiPacket(
        int kind, int caster, long seed, double x, double y, double z,
        float yaw, float tilt, float range, float length, int energy,
        int cuts, int interval, int index, boolean perfect, boolean empowered,
        int profile) {
    public static final int RELEASE = 0, CUT = 1, RESOLVE = 2, HIT = 3;
    public static final int REFUSE = 4, BURST = 5;

    /**
     * Read order mirrors encode; kind, energy, cuts, interval and index are single unsigned bytes,
     * so they decode as 0 to 255 whatever was written.
     */
    public CelestialRiftIaiPacket(FriendlyByteBuf b) {
        this(b.readUnsignedByte(), b.m_130242_(), b.readLong(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(),
                b.readFloat(), b.readFloat(), b.readUnsignedByte(),
                b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(),
                b.readBoolean(), b.readBoolean(), b.m_130242_());
    }

    public static CelestialRiftIaiPacket burst(int caster, long seed,
            double x, double y, double z, float length, int energy,
            int panes, int profile) {
        // Burst puts its length into range and the pane count into index.
        return new CelestialRiftIaiPacket(BURST, caster, seed, x, y, z, 0,
                0, length, 0, energy, 0, 0, panes, false, false, profile);
    }

    public static CelestialRiftIaiPacket refuse(int caster) {
        return new CelestialRiftIaiPacket(REFUSE, caster, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, false, false, 0);
    }

    public static CelestialRiftIaiPacket release(int caster, long seed,
            double x, double y, double z, float yaw, float length, int energy,
            int quickCuts, int interval, boolean grand, boolean resolve,
            int profile) {
        // Release stores length in range, quickCuts in cuts, grand in perfect and resolve in
        // empowered.
        return new CelestialRiftIaiPacket(RELEASE, caster, seed, x, y, z, yaw,
                0, length, 0, energy, quickCuts, interval, 0, grand, resolve,
                profile);
    }

    public static CelestialRiftIaiPacket cut(int caster, long seed,
            double x, double y, double z, float yaw, float pitch,
            float length, int index, int count, int energy, boolean grand,
            int profile) {
        // Cut is the only kind that fills tilt, with the pitch, and the length slot itself; count
        // goes into cuts and grand into perfect.
        return new CelestialRiftIaiPacket(CUT, caster, seed, x, y, z, yaw,
                pitch, 0, length, energy, count, 0, index, grand, false,
                profile);
    }

    public static CelestialRiftIaiPacket resolve(int caster, long seed,
            double x, double y, double z, float length, int energy,
            boolean grand, int profile) {
        // Resolve keeps its length in range, as release and burst do.
        return new CelestialRiftIaiPacket(RESOLVE, caster, seed, x, y, z, 0,
                0, length, 0, energy, 0, 0, 0, grand, false, profile);
    }

    public static CelestialRiftIaiPacket hit(int caster, long seed,
            double x, double y, double z, int index, int energy,
            boolean grand, int profile) {
        // Hit carries only the position, index, energy, grand as perfect and the profile.
        return new CelestialRiftIaiPacket(HIT, caster, seed, x, y, z, 0, 0,
                0, 0, energy, 0, 0, index, grand, false, profile);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(kind);
        b.m_130130_(caster);
        b.writeLong(seed);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(yaw);
        b.writeFloat(tilt);
        b.writeFloat(range);
        b.writeFloat(length);
        // writeByte keeps only the low 8 bits, so an energy of 264 would arrive as 8.
        b.writeByte(energy);
        b.writeByte(cuts);
        b.writeByte(interval);
        b.writeByte(index);
        b.writeBoolean(perfect);
        b.writeBoolean(empowered);
        b.m_130130_(profile);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Range and length are bounded only from above, so negative values pass; isFinite
            // rejects both NaN and infinities.
            if (kind < RELEASE || kind > BURST || !Double.isFinite(x)
                    || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(tilt)
                    || !Float.isFinite(range) || range > 64
                    || !Float.isFinite(length) || length > 32
                    || energy > 8 || cuts > 64 || interval > 20
                    || !CelestialRiftAppearanceResolver.validProfile(profile))
                return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CelestialRiftIai.receive(this));
        });
        context.setPacketHandled(true);
    }
}
