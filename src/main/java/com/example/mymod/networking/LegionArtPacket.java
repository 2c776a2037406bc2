/*
 * Sends a Legion art cue to the client: an actor entity id, the cue, an int value and flags, two
 * vectors, a list of entity ids and a list of points. toBytes writes at most 96 ids and 32 points,
 * and writes each list's count before its entries. The readers apply the same caps. handle queues
 * ClientPacketHandler.playLegionArt.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record LegionArtPacket(int actorId, Cue cue, int value,
        int flags, Vec3 a, Vec3 b, int[] ids, List<Vec3> points) {
    /**
     * Cues travel by ordinal, so inserting or reordering constants changes what a sent index
     * means. Unknown indexes decode to END.
     */
    public enum Cue { BLESSING, CURSE, CURSE_LAND, ESCAPE, ESCAPE_VOLLEY,
        MOON_RISE, MOON_WARD, MOON_LOCK, MOON_FALL, MOON_IMPACT, MOON_SHATTER,
        VEIL, VEIL_BREAK, PARRY_STANCE, PARRY, COUNTER, SHADOW_READY,
        SHADOW_DASH, END, BARRAGE, BARRAGE_LANES, BARRAGE_FIRE, BARRAGE_CROWS,
        RESCUE, MOON_STEP, MOON_STEP_BURST, MIRROR_STANCE, MIRROR, BRACE, BRACE_BLOCK,
        SHIELD_BASH, CHARGE_READY, CHARGE, CHARGE_IMPACT, CLASH, GUARD_BREAK,
        COVER, VAULT, VAULT_SET, VAULT_LAUNCH, VAULT_MARK, VAULT_LOOSE,
        MOON_WHEEL, MOON_SWAP, SWEEP, HOOK, HOOK_THROW, ZIG_HOP,
        TRIUMPH, INTERCEPT, TAUNT, SNIPE_STANCE, SNIPE_AIM, SNIPE_LOOSE,
        STRIKE, DRAW, BASIC_CANCEL, WANING_MOON, RAM, FOXFIRE_RAIN;
        static Cue of(int index) { Cue[] values = values(); return index >= 0 && index < values.length ? values[index] : END; }}
    /**
     * For cues with no points; points becomes the immutable empty List.of().
     */
    public LegionArtPacket(int actorId, Cue cue, int value, int flags, Vec3 a, Vec3 b,
            int[] ids) { this(actorId, cue, value, flags, a, b, ids, List.of()); }
    public LegionArtPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), Cue.of(buffer.m_130242_()), buffer.m_130242_(), buffer.m_130242_(),
                read(buffer), read(buffer), readIds(buffer), readPoints(buffer));
    }

    private static List<Vec3> readPoints(FriendlyByteBuf buffer) {
        // Reads the count, caps it at 32, then reads that many three-double vectors. A negative
        // count makes the list allocation throw.
        int count = Math.min(buffer.m_130242_(), 32); List<Vec3> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(read(buffer)); return values;
    }

    private static Vec3 read(FriendlyByteBuf buffer) { return new Vec3(
            buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }

    private static int[] readIds(FriendlyByteBuf buffer) {
        // Capped at 96 just as toBytes caps it; a negative count throws when the array is created.
        int count = Math.min(buffer.m_130242_(), 96); int[] ids = new int[count];
        for (int i = 0; i < count; i++) ids[i] = buffer.m_130242_(); return ids;
    }

    private static void write(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_); buffer.writeDouble(vector.f_82480_); buffer.writeDouble(vector.f_82481_);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(actorId).m_130130_(cue.ordinal()).m_130130_(value)
                .m_130130_(flags); write(buffer, a); write(buffer, b);
        // e.g. with 120 ids, a count of 96 is written followed by the first 96 ids, and the rest
        // are dropped.
        int count = Math.min(ids.length, 96); buffer.m_130130_(count);
        for (int i = 0; i < count; i++) buffer.m_130130_(ids[i]);
        // Points follow the same pattern with a cap of 32.
        int moons = Math.min(points.size(), 32); buffer.m_130130_(moons);
        for (int i = 0; i < moons; i++) write(buffer, points.get(i));
    }
    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get(); c.enqueueWork(() -> ClientPacketHandler.playLegionArt(this));
        c.setPacketHandled(true);
    }
}
