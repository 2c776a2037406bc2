/*
 * Keeps an in-memory record for each cast of which sanctuaries have been charged and whether the
 * cast is sealed, held in one static map. Explosions pass through checkExplosion, which asks
 * DoriaSanctuaryRules for a decision, seals the cast on its first denial and charges each newly
 * involved sanctuary 2 integrity through DoriaSanctuaryService; recordAffected charges a given set
 * directly. Entries are created by begin or lazily on first use, removed by finish, dropped by the
 * server tick after 600 ticks and cleared when the server stops.
 */
package com.example.mymod.doria;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks each cast's sanctuary denials: once a cast is denied, all its later
 * explosions are denied too, and every sanctuary is charged at most once per cast.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaGrandJudgmentLedger {
    public static final String CAST_ID_KEY = "fantasyweapons:doria_grand_judgment_cast";

    /** Entries older than this are dropped on the server tick. */
    private static final long MAX_LEDGER_AGE_TICKS = 600L;
    /**
     * Keyed by cast id; the map is only held in memory, so cast entries do not survive a restart.
     */
    private static final Map<UUID, CastEntry> CASTS = new HashMap<>();

    private DoriaGrandJudgmentLedger() {
    }

    /**
     * Replaces any existing entry, so calling begin again resets the charged set and the seal.
     */
    public static void begin(UUID castId, long tick) {
        CASTS.put(castId, new CastEntry(tick));
    }

    public static void finish(UUID castId) {
        if (castId != null) {
            CASTS.remove(castId);
        }
    }

    public static DoriaSanctuaryRules.Decision checkExplosion(@Nullable UUID castId, @Nullable Entity directSource,
            @Nullable Entity indirectSource, ServerLevel level, Vec3 position) {
        // A cast that never called begin still gets an entry here, dated to the current game time;
        // a null cast id skips the ledger and returns the rules' own decision.
        CastEntry entry = castId == null ? null : CASTS.computeIfAbsent(castId,
                ignored -> new CastEntry(level.m_46467_()));
        DoriaSanctuaryRules.Decision own = DoriaSanctuaryRules.checkExplosion(
                directSource, indirectSource, level, position);

        // Example: a first explosion denied at sanctuaries A and B seals the cast and charges A
        // and B. A later explosion touching B and C charges only C and returns a sealed denial
        // listing A, B and C, and one touching no sanctuary is still denied with that same list.
        if (entry != null && entry.sealed) {
            // A sealed cast is always denied; newly involved sanctuaries are still charged.
            if (!own.allowed()) {
                chargeNewSanctuaries(level.m_7654_(), entry, own.involvedSanctuaries());
            }
            return new DoriaSanctuaryRules.Decision(false, DoriaSanctuaryRules.DenialReason.GRAND_JUDGMENT_SEALED,
                    Set.copyOf(entry.chargedSanctuaries));
        }
        if (entry != null && !own.allowed()) {
            entry.sealed = true;
            chargeNewSanctuaries(level.m_7654_(), entry, own.involvedSanctuaries());
        }
        return own;
    }

    private static void chargeNewSanctuaries(MinecraftServer server, CastEntry entry, Set<UUID> allSanctuaries) {
        // Only sanctuaries not yet charged for this cast lose 2 integrity, so overlapping denials
        // never charge the same sanctuary twice.
        for (UUID sanctuaryId : recordDenial(entry, allSanctuaries)) {
            DoriaSanctuaryService.damageIntegrity(server, sanctuaryId, 2);
        }
    }

    /**
     * Marks the player red-named when the cast starts inside a sanctuary.
     */
    public static void markCastInside(ServerPlayer pilot) {
        if (pilot.m_9236_() instanceof ServerLevel level
                && DoriaSanctuaryRules.sanctuaryAt(level, pilot.m_20182_()).isPresent()) {
            DoriaSanctuaryService.markRedNamed(pilot);
        }
    }

    /**
     * One cast may breach one sanctuary at most once. Repeating the same
     * list therefore charges nobody again.
     */
    public static void recordAffected(@Nullable UUID castId, MinecraftServer server, Set<UUID> sanctuaryIds) {
        if (castId == null || sanctuaryIds.isEmpty()) {
            return;
        }
        CastEntry entry = CASTS.computeIfAbsent(castId, ignored ->
                new CastEntry(server.m_129783_().m_46467_()));
        // Sealing here means every later explosion of this cast is denied, even one outside any
        // sanctuary.
        entry.sealed = true;
        chargeNewSanctuaries(server, entry, sanctuaryIds);
    }

    /** Records the given sanctuaries as charged and returns those not charged before. */
    static Set<UUID> recordDenial(CastEntry entry, Set<UUID> allSanctuaries) {
        Set<UUID> newlyCharged = new LinkedHashSet<>();
        for (UUID sanctuaryId : allSanctuaries) {
            if (entry.chargedSanctuaries.add(sanctuaryId)) {
                newlyCharged.add(sanctuaryId);
            }
        }
        return Set.copyOf(newlyCharged);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        // Age is counted from createdAt; for example, an entry created at tick 1000 is removed at
        // tick 1601, the first END tick more than 600 ticks later.
        CASTS.values().removeIf(entry -> now - entry.createdAt > MAX_LEDGER_AGE_TICKS);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    static final class CastEntry {
        private final long createdAt;
        private final Set<UUID> chargedSanctuaries = new LinkedHashSet<>();
        private boolean sealed;

        CastEntry(long createdAt) {
            this.createdAt = createdAt;
        }
    }
}
