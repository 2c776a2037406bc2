/*
 * Describes one Superlight visual event for the client: a type code, owner UUID, target entity id,
 * start and end points, an appearance profile, a long seed and an extra int. toBytes and the
 * buffer constructor share one field order. handle drops the packet unless valid() passes, then
 * hands it to SuperlightVisualRenderer.accept on the client.
 */
package com.example.mymod.networking;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.Superlight.client.SuperlightVisualRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class SuperlightVisualPacket {
    /**
     * Type codes 0 to 7; valid() accepts exactly this range, so a new type must also move the
     * ANCHOR_CLEAR bound there.
     */
    public static final int MARK_SYNC = 0;
    public static final int MARK_CLEAR = 1;
    public static final int CHAIN = 2;
    public static final int TELEPORT = 3;
    public static final int IMPACT = 4;
    public static final int SHOT = 5;
    public static final int ANCHOR = 6;
    public static final int ANCHOR_CLEAR = 7;
    /**
     * These sub-codes reuse 0 and 1, so a bare number does not say which group it belongs to.
     */
    public static final int CLEAR_EXPIRED = 0;
    public static final int CLEAR_PASSAGE = 1;
    public static final int PASSAGE = 0;
    public static final int RETURN = 1;
    /**
     * Exclusive upper bound for extra; valid() accepts 0 to 4095.
     */
    private static final int MAX_EXTRA = 4096;

    private final int type;
    private final UUID ownerId;
    private final int targetId;
    private final Vec3 start;
    private final Vec3 end;
    private final int profile;
    private final long seed;
    private final int extra;

    /**
     * Form for events that carry no extra value; extra becomes 0.
     */
    public SuperlightVisualPacket(int type, UUID ownerId, int targetId, Vec3 start, Vec3 end, int profile, long seed) {
        this(type, ownerId, targetId, start, end, profile, seed, 0);
    }

    public SuperlightVisualPacket(int type, UUID ownerId, int targetId, Vec3 start, Vec3 end,
                                  int profile, long seed, int extra) {
        this.type = type;
        this.ownerId = ownerId;
        this.targetId = targetId;
        this.start = start;
        this.end = end;
        this.profile = profile;
        this.seed = seed;
        this.extra = extra;
    }

    public SuperlightVisualPacket(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so reads follow the order toBytes writes; type
        // comes back as an unsigned byte, 0 to 255.
        this(buf.readUnsignedByte(), buf.m_130259_(), buf.m_130242_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.m_130242_(), buf.readLong(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        buf.m_130077_(this.ownerId);
        buf.m_130130_(this.targetId);
        buf.writeDouble(this.start.f_82479_);
        buf.writeDouble(this.start.f_82480_);
        buf.writeDouble(this.start.f_82481_);
        buf.writeDouble(this.end.f_82479_);
        buf.writeDouble(this.end.f_82480_);
        buf.writeDouble(this.end.f_82481_);
        buf.m_130130_(this.profile);
        buf.writeLong(this.seed);
        buf.m_130130_(this.extra);
    }

    public int type() { return this.type; }
    public UUID ownerId() { return this.ownerId; }
    public int targetId() { return this.targetId; }
    public Vec3 start() { return this.start; }
    public Vec3 end() { return this.end; }
    public int profile() { return this.profile; }
    public long seed() { return this.seed; }
    public int extra() { return this.extra; }

    /**
     * Checks each field except ownerId and seed: type in 0 to 7, targetId at least -1, extra in
     * range, finite coordinates, and a profile the resolver accepts. For example targetId -1
     * passes, -2 fails, and a NaN or infinite start coordinate fails.
     */
    public boolean valid() {
        return this.type >= MARK_SYNC && this.type <= ANCHOR_CLEAR
                && this.targetId >= -1 && this.extra >= 0 && this.extra < MAX_EXTRA
                && finite(this.start) && finite(this.end)
                && SuperlightAppearanceResolver.validProfile(this.profile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            if (!this.valid()) {
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> SuperlightVisualRenderer.accept(this));
        });
        context.setPacketHandled(true);
        return true;
    }

    private static boolean finite(Vec3 vec) {
        return Double.isFinite(vec.f_82479_)
                && Double.isFinite(vec.f_82480_)
                && Double.isFinite(vec.f_82481_);
    }
}
