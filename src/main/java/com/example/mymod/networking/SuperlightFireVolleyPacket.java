/*
 * Sent to the server to fire a volley, mapping target entity ids to a lock count for each. The
 * decoding constructor rejects malformed input before handle runs. handle then either clears the
 * volley lock when isDaluoActive is true, or passes the map to SuperlightBowHandler.fireVolley.
 */
package com.example.mymod.networking;

import com.example.mymod.Superlight.SuperlightBowHandler;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SuperlightFireVolleyPacket {
    private static final int MAX_ARROWS = 8;
    private static final int MAX_TARGETS = MAX_ARROWS;

    /**
     * LinkedHashMap keeps insertion order, so entries are written and iterated in the order they
     * were added.
     */
    private final Map<Integer, Integer> targetLockCounts;

    /**
     * This constructor copies the map without checking limits; only the decoding constructor
     * enforces them.
     */
    public SuperlightFireVolleyPacket(Map<Integer, Integer> targetLockCounts) {
        this.targetLockCounts = new LinkedHashMap<>(targetLockCounts);
    }

    public SuperlightFireVolleyPacket(FriendlyByteBuf buf) {
        this.targetLockCounts = new LinkedHashMap<>();
        int targetCount = buf.m_130242_();
        if (targetCount < 0 || targetCount > MAX_TARGETS) {
            throw new DecoderException("Invalid superlight target count: " + targetCount);
        }

        int totalArrowCount = 0;
        // Each entry needs 1 to 8 locks, a target id not seen earlier, and a running total of at
        // most 8. For example, 5 to 3 then 9 to 4 totals 7 and passes, while a third entry 12 to 2
        // reaches 9 and throws.
        for (int index = 0; index < targetCount; index++) {
            int targetId = buf.m_130242_();
            int lockCount = buf.m_130242_();
            if (lockCount < 1 || lockCount > MAX_ARROWS
                    || this.targetLockCounts.containsKey(targetId)) {
                throw new DecoderException("Invalid superlight lock entry");
            }
            totalArrowCount += lockCount;
            if (totalArrowCount > MAX_ARROWS) {
                throw new DecoderException("Too many superlight locks: " + totalArrowCount);
            }
            this.targetLockCounts.put(targetId, lockCount);
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.targetLockCounts.size());
        this.targetLockCounts.forEach((targetId, lockCount) -> {
            buf.m_130130_(targetId);
            buf.m_130130_(lockCount);
        });
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (YingJieAscensionManager.isDaluoActive(player)) {
                SuperlightBowHandler.setVolleyLock(player, false);
                return;
            }

            SuperlightBowHandler.fireVolley(player, this.targetLockCounts);
        });
        context.setPacketHandled(true);
        return true;
    }
}
