/*
 * Records, for each attacking player, the game time at which each living target was last damaged.
 * recent uses this to pick the best recent victim. damage writes the entries, the end-of-tick
 * handler removes dead, removed or stale ones, and the lifecycle events drop a player's whole map.
 */
package com.example.mymod.Divine.authority;

import com.example.mymod.combat.CombatTargetingService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side list of each player's recent victims, cleared on logout, dimension change, death and shutdown. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class AuthorityCombatHistory {
    private AuthorityCombatHistory() {}
    private static final Map<UUID, Map<LivingEntity, Long>> HITS = new HashMap<>();
    /**
     * LOWEST priority sees the final amount after other handlers. The hit is ignored if the amount
     * is zero, if the attacker isn't a player, if the source id starts with authority_, or if the
     * target can't be harmed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void damage(LivingDamageEvent e) {
        if (e.getAmount() <= 0F || !(e.getSource().m_7639_() instanceof ServerPlayer player)
                || e.getSource().m_19385_().startsWith("authority_")
                || !CombatTargetingService.canHarm(player, e.getEntity())) return;
        // Hitting the same entity again overwrites its timestamp.
        HITS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>()).put(e.getEntity(), player.m_9236_().m_46467_());
    }
    /**
     * Returns null when nothing qualifies. Candidates must be in the player's level, hit within
     * APOSTLE_RECENT_TICKS and not in the future, within range (compared squared), and still
     * harmable. The reversed timestamp order makes min pick the latest hit, with ties broken by
     * nearest and then lowest entity id.
     */
    static LivingEntity recent(ServerPlayer player) {
        Map<LivingEntity, Long> own = HITS.get(player.m_20148_());
        if (own == null) return null; long now = player.m_9236_().m_46467_();
        return own.entrySet().stream().filter(e -> e.getKey().m_9236_() == player.m_9236_() && now - e.getValue() <= AuthorityTuning.APOSTLE_RECENT_TICKS
                && now >= e.getValue() && player.m_20280_(e.getKey()) <= AuthorityTuning.APOSTLE_RECENT_RANGE * AuthorityTuning.APOSTLE_RECENT_RANGE
                && CombatTargetingService.canHarm(player, e.getKey()))
                .min(Comparator.comparingLong(Map.Entry<LivingEntity, Long>::getValue).reversed()
                        .thenComparingDouble(en -> player.m_20280_(en.getKey()))
                        .thenComparingInt(en -> en.getKey().m_19879_())).map(Map.Entry::getKey).orElse(null);
    }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Age is measured with the victim's own level time.
        HITS.values().forEach(m -> m.entrySet().removeIf(h -> !h.getKey().m_6084_() || h.getKey().m_213877_()
                || h.getKey().m_9236_().m_46467_() - h.getValue() > AuthorityTuning.APOSTLE_RECENT_TICKS));
        HITS.values().removeIf(Map::isEmpty);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { HITS.remove(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { HITS.remove(e.getEntity().m_20148_()); }
    /**
     * Fires for every living death, but only a player's UUID can be a key here.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) { HITS.remove(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { HITS.clear(); }
}
