/*
 * Keeps a registry of active Unsetting attempts, each leasing a level and a city slot, and marks
 * entities that belong to one. When a non-player entity joins a level, `join` rejects it if its
 * stored attempt stamp no longer matches a live lease. Otherwise it stamps it by resolving its
 * owner's attempt, or by finding a city envelope that contains it. `begin` must run before the
 * attempt's entities spawn, so `join` can find the lease. `close` discards everything stamped with
 * that attempt, and a server stop empties the registry.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.unsetting.CityBlueprint;
import com.example.mymod.unsetting.UnsettingCityBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks active Unsetting attempts. Entities belonging to an attempt are
 * stamped with its id and slot when they join; entities carrying a stamp of
 * an attempt that is no longer active are rejected, and closing an attempt
 * discards everything stamped with it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class UnsettingAttempt {
    private static final String ATTEMPT = "fw_unsetting_attempt";
    private static final String SLOT = "fw_unsetting_slot";

    /**
     * The level is compared by identity in `stale` and `join`, so a lease only matches entities in
     * that exact level object.
     */
    private record Lease(ServerLevel level, int slot, UUID attempt) {}

    private static final Map<UUID, Lease> ACTIVE = new HashMap<>();

    static void begin(ServerLevel level, int slot, UUID attempt) {
        // The lease is registered before the sweep, so entities already stamped with this attempt
        // and slot survive it. Older leftovers, whose leases are gone, are discarded.
        ACTIVE.put(attempt, new Lease(level, slot, attempt));
        // Matches are gathered first and removed afterwards, so removal does not happen while the
        // level's entities are being iterated.
        List<Entity> old = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof Player) && stale(e)) {
                old.add(e);
            }
        }
        old.forEach(Entity::m_146870_);
    }

    static void close(UUID attempt) {
        Lease lease = ACTIVE.remove(attempt);
        // An unknown or already closed attempt does nothing.
        if (lease == null) {
            return;
        }
        List<Entity> old = new ArrayList<>();
        for (Entity e : lease.level.m_8583_()) {
            // Only the attempt id is matched, not the slot.
            if (!(e instanceof Player) && e.getPersistentData().m_128403_(ATTEMPT) && attempt.equals(e.getPersistentData().m_128342_(ATTEMPT))) {
                old.add(e);
            }
        }
        old.forEach(Entity::m_146870_);
    }

    private static boolean stale(Entity e) {
        CompoundTag data = e.getPersistentData();
        if (!data.m_128403_(ATTEMPT)) {
            return false;
        }
        Lease l = ACTIVE.get(data.m_128342_(ATTEMPT));
        // Stale when the attempt is no longer active, or when its lease is for another level or
        // another slot. For example, an entity stamped with slot 2 is stale once its attempt's
        // lease records slot 3.
        return l == null || l.level != e.m_9236_() || l.slot != data.m_128451_(SLOT);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().m_5776_() || e instanceof Player) {
            return;
        }
        // Cancelling keeps leftovers of finished or pre-restart attempts from entering the level
        // at all.
        if (stale(e)) {
            event.setCanceled(true);
            return;
        }
        // Entities that are already stamped, and therefore current, keep their stamp.
        if (e.getPersistentData().m_128403_(ATTEMPT)) {
            return;
        }
        boolean owned = e instanceof BossFactionEntity
                || (e instanceof ExpeditionLegionEntity)
                || e.getPersistentData().m_128403_("fantasyweapons:unsetting_owner")
                || e instanceof GentlemanKnightEntity k && k.siegeKnight();
        // Projectiles are attributed to their owner. Items and falling blocks act as their own
        // owner, so they are usually stamped only through the envelope fallback below.
        boolean spawnedAttack = e instanceof Projectile || e instanceof ItemEntity || e instanceof FallingBlockEntity;
        if (!owned && !spawnedAttack) {
            return;
        }
        Entity owner = e instanceof Projectile p ? p.m_19749_() : e;
        UUID attempt = null;
        // Lookups in priority order: an existing stamp, the owner tag, a legion's encounter id,
        // and then the encounter manager. A null owner leaves `attempt` null, and
        // `ACTIVE.get(null)` then finds no lease.
        if (owner != null) {
            if (owner.getPersistentData().m_128403_(ATTEMPT)) {
                attempt = owner.getPersistentData().m_128342_(ATTEMPT);
            } else if (owner.getPersistentData().m_128403_("fantasyweapons:unsetting_owner")) {
                attempt = owner.getPersistentData().m_128342_("fantasyweapons:unsetting_owner");
            } else if (owner instanceof ExpeditionLegionEntity legion) {
                attempt = legion.getEncounterId();
            } else {
                attempt = NewKingEncounterManager.encounterId(owner).orElse(null);
            }
        }
        Lease lease = ACTIVE.get(attempt);
        if (lease != null && lease.level == e.m_9236_()) {
            e.getPersistentData().m_128362_(ATTEMPT, lease.attempt);
            e.getPersistentData().m_128405_(SLOT, lease.slot);
            return;
        }
        // Otherwise adopt the attempt whose city envelope contains the entity.
        for (Lease l : ACTIVE.values()) {
            if (l.level != e.m_9236_()) {
                continue;
            }
            BlockPos o = UnsettingCityBuilder.origin(l.slot);
            // Coordinates are taken relative to the slot origin. When several leases contain the
            // point, the first one in HashMap iteration order wins.
            if (CityBlueprint.ENVELOPE.contains(
                    e.m_20183_().m_123341_() - o.m_123341_(),
                    e.m_20183_().m_123342_() - o.m_123342_(),
                    e.m_20183_().m_123343_() - o.m_123343_())) {
                e.getPersistentData().m_128362_(ATTEMPT, l.attempt);
                e.getPersistentData().m_128405_(SLOT, l.slot);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // With the registry empty, any entity stamped during an earlier run counts as stale and is
        // rejected when it next joins.
        ACTIVE.clear();
    }
}
