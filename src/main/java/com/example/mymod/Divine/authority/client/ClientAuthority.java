package com.example.mymod.Divine.authority.client;

import com.example.mymod.Divine.authority.AuthorityCastPacket;
import com.example.mymod.Divine.authority.AuthorityRules;
import com.example.mymod.Divine.authority.AuthorityStatePacket;
import com.example.mymod.Divine.authority.DaystarStatePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side readout of the authority system. The owner's cooldown and age are extrapolated from the
 * client tick on which the most recent state packet was received.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientAuthority {

    private static final Map<Integer, AuthorityCastPacket> CASTS = new HashMap<>();
    /** Entity ids of the day stars currently active on the client. */
    private static final Set<Integer> DAYSTARS = new HashSet<>();
    private static AuthorityStatePacket owner;
    private static long ticks;
    private static long receivedAt;

    private ClientAuthority() {}

    public static void receive(AuthorityStatePacket packet) {
        owner = packet;
        // The current clock value is stamped here so ownerState can measure the ticks since
        // arrival.
        receivedAt = ticks;
    }

    public static void receive(AuthorityCastPacket packet) {
        // Effects see every cast packet, whether it starts or ends a cast, before the map changes.
        AuthorityFx.cast(packet);
        if (packet.started()) {
            CASTS.put(packet.entityId(), packet);
        } else {
            AuthorityCastPacket existing = CASTS.get(packet.entityId());
            // An end packet only removes the entry when its startTime matches, so a late end for
            // an earlier cast cannot clear a newer one.
            if (existing != null && existing.startTime() == packet.startTime()) {
                CASTS.remove(packet.entityId());
            }
        }
    }

    public static void receive(DaystarStatePacket packet) {
        if (packet.active()) DAYSTARS.add(packet.entityId());
        else DAYSTARS.remove(packet.entityId());
    }

    /** The last-received owner snapshot exactly as it arrived. */
    public static Optional<AuthorityStatePacket> ownerSnapshot() {
        return Optional.ofNullable(owner);
    }

    public static long ownerReceivedAt() {
        return receivedAt;
    }

    /** The extrapolation clock (frozen while the game is paused). */
    public static long ticks() {
        return ticks;
    }

    /** The owner's state with cooldown and age advanced by however many ticks have passed since it
     *  reached the client. Empty when no state has been received. */
    public static Optional<AuthorityStatePacket> ownerState() {
        if (owner == null) {
            return Optional.empty();
        }
        // Elapsed time is kept non-negative and within int range.
        int elapsed = (int) Math.min(Integer.MAX_VALUE, Math.max(0, ticks - receivedAt));
        // For example, a cooldown of 40 with 15 ticks elapsed gives 25, and it stays at 0 from 40
        // ticks on.
        int cooldown = (int) Math.max(0, (long) owner.cooldown() - elapsed);
        // Age advances only while the phase is ACTIVE and stops at duration. For example, age 90,
        // duration 100 and 30 ticks elapsed give 100.
        int age = owner.phase() == AuthorityRules.Phase.ACTIVE
                ? (int) Math.min(owner.duration(), (long) owner.age() + elapsed)
                : owner.age();
        // The only phase change inferred on the client is an expired COOLDOWN turning into IDLE.
        AuthorityRules.Phase phase = owner.phase() == AuthorityRules.Phase.COOLDOWN && cooldown == 0
                ? AuthorityRules.Phase.IDLE : owner.phase();
        return Optional.of(new AuthorityStatePacket(owner.path(), phase, age, owner.duration(),
                cooldown, owner.totalCooldown(), owner.rejection()));
    }

    /** An entity's current cast snapshot, if the server reported one. */
    public static Optional<AuthorityCastPacket> cast(int entityId) {
        return Optional.ofNullable(CASTS.get(entityId));
    }

    public static Map<Integer, AuthorityCastPacket> casts() {
        // Callers get a copy, so they cannot alter the map and later packets do not affect their
        // iteration.
        return Map.copyOf(CASTS);
    }

    /** Whether the entity is a currently active day star. */
    public static boolean isDaystar(int entityId) {
        return DAYSTARS.contains(entityId);
    }

    public static Set<Integer> daystars() {
        return Set.copyOf(DAYSTARS);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The clock counts only at the END phase, with a level present and the game not paused.
        if (event.phase == TickEvent.Phase.END && minecraft.f_91073_ != null && !minecraft.m_91104_()) {
            ticks++;
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // an entity leaving the client level takes its cast and day star state with it
        if (event.getLevel().m_5776_()) {
            CASTS.remove(event.getEntity().m_19879_());
            DAYSTARS.remove(event.getEntity().m_19879_());
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            CASTS.clear();
            DAYSTARS.clear();
            AuthorityClientInput.reset();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CASTS.clear();
        DAYSTARS.clear();
        // Unlike a level unload, logout also drops the owner snapshot and restarts the clock.
        owner = null;
        ticks = 0;
        receivedAt = 0;
        AuthorityClientInput.reset();
    }
}
