/*
 * Describes one Golden Rush visual effect for clients to play. It carries an effect type from the
 * byte constants, the actor id, a world position, a direction, a strength, a variant, a random
 * seed and up to twelve target ids. Every construction path, decoding included, passes through the
 * full constructor, which normalises the target array. toBytes writes the fields in the order the
 * buffer constructor reads them, and handle passes the packet to GoldenRushVisualEffects only on a
 * client.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.client.GoldenRushVisualEffects;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class GoldenRushVisualPacket {
    /**
     * Effect type codes, sent as the first byte of the packet.
     */
    public static final byte HYMN_START = 0;
    public static final byte HYMN_STOP = 1;
    public static final byte HYMN_STRIKE = 2;
    public static final byte DASH_START = 3;
    public static final byte DASH_HIT = 4;
    public static final byte DASH_END = 5;
    public static final byte SPEAR_THROW = 6;
    public static final byte SPEAR_HIT = 7;
    public static final byte PURSUIT = 8;
    public static final byte PURSUIT_HIT = 9;
    public static final byte SEAL_CLEAR = 10;

    public static final int DASH_HIT_BRAND_DETONATED = 1;
    /**
     * The upper bound on target ids: the constructor truncates to it and readTargets rejects any
     * larger count.
     */
    public static final int MAX_TARGETS = 12;

    /**
     * Shared empty array used whenever no targets are given.
     */
    private static final int[] NO_TARGETS = new int[0];

    private final byte effectType;
    private final int actorId;
    private final double x;
    private final double y;
    private final double z;
    private final float directionX;
    private final float directionY;
    private final float directionZ;
    private final float strength;
    private final int variant;
    private final long seed;
    private final int[] targets;

    public GoldenRushVisualPacket(byte effectType, int actorId, double x, double y, double z,
                                  float directionX, float directionY, float directionZ, float strength,
                                  int variant, long seed) {
        // Convenience form for effects without targets, which uses NO_TARGETS.
        this(effectType, actorId, x, y, z, directionX, directionY, directionZ, strength, variant, seed,
                NO_TARGETS);
    }

    public GoldenRushVisualPacket(byte effectType, int actorId, double x, double y, double z,
                                  float directionX, float directionY, float directionZ, float strength,
                                  int variant, long seed, int[] targets) {
        this.effectType = effectType;
        this.actorId = actorId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        this.strength = strength;
        this.variant = variant;
        this.seed = seed;
        // Null or empty input becomes NO_TARGETS. Otherwise the array is copied and cut to its
        // first 12 entries, so later changes to the caller's array do not reach the packet; for
        // example, 15 ids keep only the first 12.
        this.targets = targets == null || targets.length == 0
                ? NO_TARGETS
                : Arrays.copyOf(targets, Math.min(MAX_TARGETS, targets.length));
    }

    /**
     * Fields are read in toBytes order, and the decoded targets then pass through the main
     * constructor, which copies them again.
     */
    public GoldenRushVisualPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.m_130242_(), buffer.readLong(), readTargets(buffer));
    }

    private static int[] readTargets(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A count outside 0 to 12 throws before the array is allocated, matching the cap the
        // constructor enforces on the sending side.
        if (count < 0 || count > MAX_TARGETS)
            throw new IllegalArgumentException("Too many Golden Rush visual targets: " + count);

        int[] targets = new int[count];
        for (int i = 0; i < count; i++)
            targets[i] = buffer.m_130242_();
        return targets;
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(effectType);
        buffer.m_130130_(actorId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeFloat(strength);
        buffer.m_130130_(variant);
        buffer.writeLong(seed);
        // The count goes first and then each id, the layout readTargets expects.
        buffer.m_130130_(targets.length);
        for (int targetId : targets)
            buffer.m_130130_(targetId);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs the effect only on a physical client; the nested supplier keeps the client-only
        // class from loading on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> GoldenRushVisualEffects.handle(this)));
        context.setPacketHandled(true);
        return true;
    }

    public byte effectType() { return effectType; }
    public int actorId() { return actorId; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float directionX() { return directionX; }
    public float directionY() { return directionY; }
    public float directionZ() { return directionZ; }
    public float strength() { return strength; }
    public int variant() { return variant; }
    public long seed() { return seed; }
    /**
     * Returns a copy so callers cannot change the packet's targets.
     */
    public int[] targets() { return targets.clone(); }
    /**
     * Returns -1 when there are no targets, otherwise the first id.
     */
    public int firstTarget() { return targets.length == 0 ? -1 : targets[0]; }
}
