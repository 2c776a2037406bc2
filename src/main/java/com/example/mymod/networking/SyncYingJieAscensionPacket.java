/*
 * Delivers a snapshot of a player's YingJie ascension state to
 * ClientPacketHandler.syncYingJieAscension on the client. The snapshot holds masks, flags, a phase
 * and its timer, an appearance profile and up to five spear snapshots. The compact constructor
 * normalises values, so a packet built by the sender and one decoded from bytes pass through the
 * same limits. toBytes and the buffer constructor must keep an identical field order, with the
 * spear list last and prefixed by its count.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SyncYingJieAscensionPacket(
        int entityId,
        UUID playerId,
        int flowerMask,
        boolean threeFlowers,
        boolean fiveQiDomain,
        boolean qingyun,
        boolean sealed,
        byte daluoPhase,
        int phaseDurationTicks,
        int collectedQiMask,
        int appearanceProfile,
        List<SpearSnapshot> spears
) {
    private static final int MAX_SPEARS = 5;

    public SyncYingJieAscensionPacket {
        // Keeps only the low five bits: 0x3F becomes 0x1F and 0x25 becomes 0x05.
        collectedQiMask &= 0x1f;
        // The profile is normalised by sanitizeProfile both on construction and on decoding,
        // because decoding also goes through this constructor.
        appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        // Keeps at most MAX_SPEARS spears, so seven become the first five, and stores them as an
        // unmodifiable copy; a null list throws.
        spears = List.copyOf(spears.subList(0, Math.min(MAX_SPEARS, spears.size())));
    }

    public SyncYingJieAscensionPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.readUnsignedByte(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readByte(),
                buffer.m_130242_(),
                buffer.readUnsignedByte(),
                buffer.m_130242_(),
                readSpears(buffer)
        );
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        // writeByte keeps only the low eight bits, and the reader uses readUnsignedByte, so the
        // flower mask arrives as a value from 0 to 255.
        buffer.writeByte(flowerMask);
        buffer.writeBoolean(threeFlowers);
        buffer.writeBoolean(fiveQiDomain);
        buffer.writeBoolean(qingyun);
        buffer.writeBoolean(sealed);
        // The phase is read back with signed readByte, so any byte value round-trips unchanged.
        buffer.writeByte(daluoPhase);
        // A negative duration is sent as 0; the reader does not clamp it, so only the sender
        // applies this floor.
        buffer.m_130130_(Math.max(0, phaseDurationTicks));
        buffer.writeByte(collectedQiMask & 0x1f);
        buffer.m_130130_(appearanceProfile);
        // This count never exceeds MAX_SPEARS, because the compact constructor has already
        // truncated the list.
        buffer.m_130130_(spears.size());
        for (SpearSnapshot spear : spears) {
            buffer.m_130077_(spear.spearId());
            buffer.m_130130_(spear.entityId());
            buffer.writeDouble(spear.position().f_82479_);
            buffer.writeDouble(spear.position().f_82480_);
            buffer.writeDouble(spear.position().f_82481_);
            buffer.writeByte(spear.qiColor());
            buffer.m_130130_(spear.appearanceProfile());
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // syncYingJieAscension is reached only when the current dist is CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.syncYingJieAscension(this)));
        context.setPacketHandled(true);
        return true;
    }

    private static List<SpearSnapshot> readSpears(FriendlyByteBuf buffer) {
        // Forces the received count into the range 0 to MAX_SPEARS, so -2 reads no spears and 9
        // reads five.
        int count = Math.min(MAX_SPEARS, Math.max(0, buffer.m_130242_()));
        List<SpearSnapshot> spears = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            spears.add(new SpearSnapshot(
                    buffer.m_130259_(),
                    buffer.m_130242_(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readByte(),
                    buffer.m_130242_()
            ));
        }
        return spears;
    }

    /**
     * Position and identity of one spear; its appearance profile is sanitised just like the
     * packet's own profile.
     */
    public record SpearSnapshot(UUID spearId, int entityId, Vec3 position, byte qiColor, int appearanceProfile) {
        public SpearSnapshot {
            appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        }
    }
}
