package com.example.mymod.dragontongue.client;

import com.example.mymod.dragontongue.DragonPackets;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/** Client-side guard state and its one-shot visual transitions. */
public final class DragonGuardClient {
    private DragonGuardClient() {
    }

    /** Mirror = last known numbers; end times are in the local world clock. */
    record State(float shield, long shieldEnds, long armourEnds, float ward, long raisedAt, float most) {
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    static void clear() {
        STATES.clear();
    }

    /** The local player's guard numbers, if any. */
    @Nullable
    static State own() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return me == null ? null : STATES.get(me.m_19879_());
    }

    /** Whether a guard was raised on the entity within the last two ticks. */
    static boolean justKept(Entity entity, long now) {
        State s = STATES.get(entity.m_19879_());
        // Both bounds apply: at most two ticks after the raise, and never before it.
        return s != null && now - s.raisedAt <= 2 && now >= s.raisedAt;
    }

    public static void accept(DragonPackets.Guarded packet) {
        DragonCastClient.world();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        Entity entity = mc.f_91073_.m_6815_(packet.entityId());
        State old = STATES.get(packet.entityId());
        float oldShield = old == null ? 0 : old.shield;
        boolean wasArmour = old != null && old.armourEnds > now;
        // The halved minimum is far in the past, yet now minus it cannot overflow in justKept.
        long raisedAt = old == null ? Long.MIN_VALUE / 2 : old.raisedAt;
        // The peak shield since it last rose from zero. It restarts at the packet value when there
        // was none.
        float most = old == null || oldShield <= 0 ? packet.shield() : Math.max(old.most, packet.shield());
        // Without a loaded entity the state still updates, but no transition plays.
        if (entity != null) {
            // Layer 0 is the shield, layer 1 the armour.
            if (packet.shield() > 0 && (oldShield <= 0 || packet.shield() > oldShield)) {
                DragonScaleFx.raise(entity, 0, now, packet.shieldTicks());
                raisedAt = now;
            } else if (packet.shield() > 0 && packet.shield() < oldShield) {
                // Passes the share of the peak still left. The 0.01 floor prevents a division by
                // zero.
                DragonScaleFx.struck(entity, packet.shield() / Math.max(0.01F, most), now);
            } else if (packet.shield() <= 0 && oldShield > 0
                    // Gone well before its end means it was broken; otherwise it ran out.
                    && old.shieldEnds - now > 2) {
                // old is non-null here, because oldShield > 0 requires it.
                DragonScaleFx.broke(entity, now);
            } else if (packet.shield() <= 0 && oldShield > 0) {
                DragonScaleFx.fade(entity, 0, now);
            }
            // Newly raised, or refreshed to clearly more than what was left.
            if (packet.armourTicks() > 0 && (!wasArmour
                    || packet.armourTicks() > old.armourEnds - now + 20)) {
                DragonScaleFx.raise(entity, 1, now, packet.armourTicks());
                raisedAt = now;
            } else if (packet.armourTicks() <= 0 && wasArmour) {
                DragonScaleFx.fade(entity, 1, now);
            }
        }
        // Nothing left, so the entry goes and the next packet counts as a fresh raise.
        if (packet.shield() <= 0 && packet.armourTicks() <= 0 && packet.ward() <= 0) {
            STATES.remove(packet.entityId());
        } else {
            // An armour end of 0 means none, so wasArmour is false on the next packet.
            STATES.put(packet.entityId(), new State(packet.shield(), now + packet.shieldTicks(),
                    packet.armourTicks() <= 0 ? 0 : now + packet.armourTicks(), packet.ward(), raisedAt, most));
        }
    }
}
