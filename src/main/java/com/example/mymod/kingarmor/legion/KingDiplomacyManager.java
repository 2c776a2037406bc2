/*
 * Keeps timed hostility between kingdoms, where a kingdom is named by a player's UUID or, for a
 * guard, its owner's UUID. A highest-priority hurt listener runs server-side only. A player attack
 * on another kingdom opens or renews hostility when either side takes part in the kingdom system.
 * A guard attack on another kingdom is cancelled unless the pair is already hostile, and an
 * allowed hit renews it. Expiries are overworld game times in HOSTILE_UNTIL, dropped lazily by
 * isHostile, swept every 100 ticks and cleared when the server stops.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingDiplomacyManager {
    /**
     * 1,200 ticks is one minute at the normal 20 ticks per second.
     */
    public static final long HOSTILITY_TICKS = 1_200L;
    private static final Map<KingdomPair, Long> HOSTILE_UNTIL = new HashMap<>();

    private KingDiplomacyManager() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The attacker is the entity the damage source credits, which is not necessarily the
        // direct hitter.
        if (event.getEntity().m_9236_().m_5776_() || !(event.getSource().m_7639_() instanceof LivingEntity attackerEntity)) {
            return;
        }
        Optional<UUID> attacker = kingdomOwner(attackerEntity);
        Optional<UUID> victim = kingdomOwner(event.getEntity());
        // Attacks within one kingdom, including a player hitting their own guard, are left alone.
        if (attacker.isEmpty() || victim.isEmpty() || attacker.get().equals(victim.get())) {
            return;
        }

        MinecraftServer server = event.getEntity().m_9236_().m_7654_();
        if (attackerEntity instanceof Player) {
            if (!isKingdomParticipant(attackerEntity) && !isKingdomParticipant(event.getEntity())) {
                return;
            }
            declareHostility(attacker.get(), victim.get(), server);
            return;
        }

        // Only guards reach here, since kingdomOwner gives an owner only for guards and players.
        if (!isHostile(attacker.get(), victim.get(), server)) {
            event.setCanceled(true);
            return;
        }
        declareHostility(attacker.get(), victim.get(), server);
    }

    public static Optional<UUID> kingdomOwner(LivingEntity entity) {
        if (LegionRelations.isGuard(entity)) {
            return LegionRelations.ownerId(entity);
        }
        if (entity instanceof Player player) {
            return Optional.of(player.m_20148_());
        }
        return Optional.empty();
    }

    public static boolean isHostile(UUID a, UUID b, MinecraftServer server) {
        if (a.equals(b) || server == null) {
            return false;
        }
        KingdomPair pair = KingdomPair.of(a, b);
        Long expiry = HOSTILE_UNTIL.get(pair);
        if (expiry == null) {
            return false;
        }
        // Strict less-than keeps the last tick hostile. Declared at time 5000, the expiry is 6200;
        // the pair is still hostile at 6200 and the entry is removed at 6201.
        if (expiry < server.m_129783_().m_46467_()) {
            HOSTILE_UNTIL.remove(pair);
            return false;
        }
        return true;
    }

    public static void declareHostility(UUID a, UUID b, MinecraftServer server) {
        if (a.equals(b) || server == null) {
            return;
        }
        // Re-declaring overwrites the entry, so each allowed hit pushes the expiry to now plus
        // HOSTILITY_TICKS.
        HOSTILE_UNTIL.put(KingdomPair.of(a, b), server.m_129783_().m_46467_() + HOSTILITY_TICKS);
    }

    private static boolean isKingdomParticipant(LivingEntity entity) {
        if (LegionRelations.isGuard(entity)) {
            return true;
        }
        // A player takes part by wearing the full kings set or by owning at least one guard.
        return entity instanceof Player player
                && (KingsFullSetBonusHandler.isWearingFullKingsSet(player)
                || !KingGuardTracker.ownedGuards(player.m_20148_()).isEmpty());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        HOSTILE_UNTIL.values().removeIf(expiry -> expiry < now);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HOSTILE_UNTIL.clear();
    }

    private record KingdomPair(UUID first, UUID second) {
        private static KingdomPair of(UUID a, UUID b) {
            // Sorting the two UUIDs makes (a, b) and (b, a) the same key, so hostility is
            // symmetric.
            return a.compareTo(b) <= 0 ? new KingdomPair(a, b) : new KingdomPair(b, a);
        }
    }
}
