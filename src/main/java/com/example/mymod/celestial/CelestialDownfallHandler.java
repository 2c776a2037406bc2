/*
 * Server-side event handlers for the bow's marking and its obliteration shot. When a flagged arrow
 * hits a non-legion victim and the shooter has no mark yet, the victim is marked. The mark is
 * stored as shooter UUID to target UUID, with a 200-tick countdown, in two static maps that every
 * handler here shares. With attunement order 2, that marking hit can also refund one ammo, subject
 * to a per-player cooldown. While marked, the target takes extra damage, clients receive visual
 * and HUD packets, and getMarkedTarget lets the bow switch to executeObliteration. Marks are
 * cleared on expiry, target death, logout and dimension change, and both maps are emptied when the
 * server stops.
 */
package com.example.mymod.celestial;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.CelestialDownfallHudStatePacket;
import com.example.mymod.networking.CelestialMarkVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class CelestialDownfallHandler {

    public static final String SOURCE_BOW_KEY = "mymod:celestial_source_bow";

    /**
     * Each player holds at most one mark, but several players may mark the same target. For that
     * reason, visuals are cleared only after containsValue shows that no other player still marks
     * the target.
     */
    private static final Map<UUID, UUID> markedTargets = new HashMap<>();
    /**
     * Remaining mark ticks, keyed like markedTargets and decremented by onServerTick.
     */
    private static final Map<UUID, Integer> markDurations = new HashMap<>();
    static final String MARK_REFUND_TIMER = "celestial_downfall.mark_refund";
    /**
     * Cooldown in ticks, added to the current game time when a refund succeeds.
     */
    static final int MARK_REFUND_COOLDOWN = 200;

    /**
     * Entity types that receive the order-1 attunement damage bonus, together with anything
     * TrainingTargetRules reports as flying.
     */
    private static final Set<EntityType<?>> FLYING_TARGETS = Set.of(
            EntityType.f_217014_,
            EntityType.f_20549_,
            EntityType.f_20508_,
            EntityType.f_20550_,
            EntityType.f_20551_,
            EntityType.f_20453_,
            EntityType.f_20509_,
            EntityType.f_20491_,
            EntityType.f_20565_,
            EntityType.f_20496_
    );

    @SubscribeEvent
    public static void onEntityAttackedByArrow(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();
        Entity directSource = source.m_7640_();
        if (!source.m_269014_() || !(attacker instanceof Player player) || !(directSource instanceof Projectile proj)) return;
        if (!proj.getPersistentData().m_128471_("mymod:from_celestial_downfall")) return;
        LivingEntity victim = event.getEntity();
        // Hits on the shooter's own legion members are cancelled outright and never mark.
        if (LegionRelations.isOwnedLegionMember(player, victim)) {
            event.setCanceled(true);
            return;
        }
        // An existing mark is never replaced by a later hit, so only the hit that creates a mark
        // can trigger a refund.
        if (!markedTargets.containsKey(player.m_20148_())) {
            setMark(player, victim);
            refundMarkingArrow(player, proj);
        }
    }

    private static void refundMarkingArrow(Player player, Projectile arrow) {
        // A refund needs a server player with attunement order 2 and an arrow that carries a
        // source bow id. Arrows from executeObliteration are created elsewhere and may not carry
        // that key.
        if (!(player instanceof ServerPlayer serverPlayer) || !CelestialDownfallBowItem.hasAttunement(player, 2) || !arrow.getPersistentData().m_128403_(SOURCE_BOW_KEY)) return;
        long now = player.m_9236_().m_46467_();
        // The timer stores an absolute game time. If no player data is found, the default of 0
        // lets the refund proceed. A refund at time 1000, for example, blocks the next one until
        // 1200.
        if (now < PlayerDataAccess.get(player).map(data -> data.getSkillTimer(MARK_REFUND_TIMER)).orElse(0L)) return;
        ItemStack bow = CelestialDownfallBowItem.findOwnedStack(player, arrow.getPersistentData().m_128342_(SOURCE_BOW_KEY));
        // If the source bow has left the inventory or is already full, nothing is refunded and the
        // cooldown is not started.
        if (bow.m_41619_() || CelestialAmmoHandler.getAmmo(bow) >= CelestialAmmoHandler.getMaxAmmo(bow)) return;
        CelestialAmmoHandler.addAmmo(bow, player, 1);
        PlayerDataAccess.update(serverPlayer, d -> d.setSkillTimer(MARK_REFUND_TIMER, now + MARK_REFUND_COOLDOWN), false);
        // Broadcasts the menu so the client sees the new ammo count right away.
        serverPlayer.f_36095_.m_38946_();
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11841_, SoundSource.PLAYERS, 0.6F, 1.1F);
    }

    @SubscribeEvent
    public static void onBlackArrowImpact(ProjectileImpactEvent event) {
        if (!event.getProjectile().getPersistentData().m_128471_("mymod:from_celestial_downfall")) return;
        if (event.getRayTraceResult() instanceof EntityHitResult entityHit
            && event.getProjectile().m_19749_() instanceof Player owner
            && entityHit.m_82443_() instanceof LivingEntity livingVictim
            && LegionRelations.isOwnedLegionMember(owner, livingVictim)) {
            // Skipping the entity lets the arrow pass through the owner's own legion members
            // without stopping.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }
        // Every other impact of a flagged projectile discards it on the server, so these arrows do
        // not stay in the world.
        if (!event.getProjectile().m_9236_().m_5776_()) event.getProjectile().m_146870_();
    }

    @SubscribeEvent
    public static void onBlackArrowDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity directSource = source.m_7640_();
        // This applies to any damage whose direct source carries the flag, including normal shots
        // from the bow.
        if (directSource == null || !directSource.getPersistentData().m_128471_("mymod:from_celestial_downfall")) return;
        LivingEntity victim = event.getEntity();
        EntityType<?> type = victim.m_6095_();
        // The two multipliers stack. A base of 10 on a target that matches both becomes 10 × 1.25
        // × 1.5 = 18.75.
        if (source.m_7639_() instanceof Player shooter
            && CelestialDownfallBowItem.hasAttunement(shooter, 1) && (FLYING_TARGETS.contains(type) || TrainingTargetRules.isFlying(victim))) {
            event.setAmount(event.getAmount() * 1.25F);
        }
        if (type == EntityType.f_20565_) {
            event.setAmount(event.getAmount() * 1.5F);
        }
    }

    /**
     * Damage is computed here from the bow's enchantments and the shooter's attunements, using the
     * same multipliers as onBlackArrowDamage, and passed to the arrow in setup.
     */
    public static void executeObliteration(Player player, LivingEntity target, ItemStack bow) {
        if (LegionRelations.isOwnedLegionMember(player, target)) return;
        if (player instanceof ServerPlayer serverPlayer) {
            TrainingGroundManager.recordCast(serverPlayer, "celestial_downfall.obliteration");
        }
        Level level = player.m_9236_();
        // With power level 4, for example, damage is 10 + 2.0 + 0.5 = 12.5. A flying target with
        // order-1 attunement raises that to 15.625.
        float damage = 10.0F;
        int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bow);
        if (powerLevel > 0) damage += (powerLevel * 0.5F) + 0.5F;
        EntityType<?> type = target.m_6095_();
        if (CelestialDownfallBowItem.hasAttunement(player, 1) && (FLYING_TARGETS.contains(type) || TrainingTargetRules.isFlying(target))) damage *= 1.25F;
        if (type == EntityType.f_20565_) damage *= 1.5F;
        // Order 6 turns on auto-targeting and also raises the arrow's gravity from 0.08 to 0.15.
        boolean autoTarget = CelestialDownfallBowItem.hasAttunement(player, 6);
        float gravity = autoTarget ? 0.15F : 0.08F;
        CelestialArrowEntity arrow = new CelestialArrowEntity(ModEntityTypes.CELESTIAL_ARROW.get(), level);
        // The arrow spawns 0.10 below the player's eye height.
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.10D, player.m_20189_());
        arrow.m_5602_(player);
        arrow.setup(target, damage, gravity, CelestialDownfallBowItem.hasAttunement(player, 4), autoTarget, CelestialDownfallBowItem.ensureInstanceId(bow));
        arrow.launch(player.m_20154_());
        level.m_7967_(arrow);
    }

    @SubscribeEvent
    public static void onMarkedTargetHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        Level level = victim.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The bonus starts at the training-ground value. Each online player marking this victim
        // contributes 0.25, plus 0.25 each for orders 3 and 5. The largest single value wins, and
        // values are not summed: a bonus of 0.75 multiplies damage by 1.75.
        float bonus = TrainingGroundManager.configuredLogosVulnerability(victim);
        for (Map.Entry<UUID, UUID> entry : markedTargets.entrySet()) {
            if (!entry.getValue().equals(victim.m_20148_())) continue;
            // Markers who are offline contribute nothing.
            ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (owner != null) {
                float own = 0.25F;
                if (CelestialDownfallBowItem.hasAttunement(owner, 3)) own += 0.25F;
                if (CelestialDownfallBowItem.hasAttunement(owner, 5)) own += 0.25F;
                bonus = Math.max(bonus, own);
            }
        }
        if (bonus > 0.0F) event.setAmount(event.getAmount() * (1.0F + bonus));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and skips the work entirely when no marks exist.
        if (event.phase != TickEvent.Phase.END || markedTargets.isEmpty()) return;

        List<UUID> expired = new ArrayList<>();
        // Expired owners are collected and cleared only after the loop, so neither map changes
        // structurally while it is being iterated. A mark set to 200 is cleared on the 200th tick.
        for (UUID owner : new ArrayList<>(markDurations.keySet())) {
            int remaining = markDurations.get(owner) - 1;
            if (remaining <= 0) {
                expired.add(owner);
            } else {
                markDurations.put(owner, remaining);
            }
        }
        for (UUID owner : expired) clearMarkByPlayerId(owner);
    }

    public static void setMark(Player player, LivingEntity target) {
        if (LegionRelations.isOwnedLegionMember(player, target)) return;
        // put returns the old target. That target's visual is cleared only if nobody else still
        // marks it.
        UUID previous = markedTargets.put(player.m_20148_(), target.m_20148_());
        // Marking again, even the same target, resets the countdown to the full 200 ticks.
        markDurations.put(player.m_20148_(), 200);
        if (previous != null && !previous.equals(target.m_20148_()) && !markedTargets.containsValue(previous)) {
            clearVisual(previous);
        }
        // Packets are sent only from the server. Tracking players get the visual, and the owner is
        // also sent the visual directly along with a HUD state carrying the same 200 ticks.
        if (!target.m_9236_().m_5776_()) {
            CelestialMarkVisualPacket packet = new CelestialMarkVisualPacket(
                    target.m_19879_(), target.m_20148_(), 200);
            ModMessages.sendToTrackingEntity(packet, target);
            if (player instanceof ServerPlayer serverPlayer) {
                ModMessages.sendToPlayer(packet, serverPlayer);
                ModMessages.sendToPlayer(new CelestialDownfallHudStatePacket(
                        target.m_19879_(), target.m_20148_(), 200), serverPlayer);
            }
        }
    }

    /**
     * Removing an unknown id is harmless because both removals simply return null. The owner's HUD
     * is updated either way.
     */
    private static void clearMarkByPlayerId(UUID playerId) {
        UUID entityId = markedTargets.remove(playerId);
        markDurations.remove(playerId);
        sendOwnerHudClear(playerId);
        // The visual is cleared only when no other player still marks the same entity.
        if (entityId != null && !markedTargets.containsValue(entityId)) clearVisual(entityId);
    }

    private static void sendOwnerHudClear(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer owner = server.m_6846_().m_11259_(playerId);
        // Sends only if the owner is online, using entity id -1 and a duration of 0.
        if (owner != null) ModMessages.sendToPlayer(new CelestialDownfallHudStatePacket(-1, new UUID(0L, 0L), 0), owner);
    }

    private static void clearVisual(UUID entityId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Looks the UUID up in each level in turn and sends a duration-0 visual to the first
        // match's trackers only.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(entityId);
            if (entity == null) continue;
            ModMessages.sendToTrackingEntity(new CelestialMarkVisualPacket(entity.m_19879_(), entityId, 0), entity);
            return;
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        UUID targetId = target.m_20148_();
        int duration = 0;
        for (Map.Entry<UUID, UUID> entry : markedTargets.entrySet()) {
            // A player who starts tracking a marked entity receives the visual with the longest
            // remaining duration among all its markers.
            if (entry.getValue().equals(targetId)) duration = Math.max(duration, markDurations.getOrDefault(entry.getKey(), 0));
        }
        if (duration > 0) {
            ModMessages.sendToPlayer(new CelestialMarkVisualPacket(target.m_19879_(), targetId, duration), player);
        }
    }

    @SubscribeEvent
    public static void onMarkedTargetDeath(LivingDeathEvent event) {
        UUID deadTargetId = event.getEntity().m_20148_();
        // The key set is copied because clearMarkByPlayerId removes entries during the loop. Every
        // owner marking the dead entity is cleared.
        for (UUID ownerId : new ArrayList<>(markedTargets.keySet())) {
            if (markedTargets.get(ownerId).equals(deadTargetId)) clearMarkByPlayerId(ownerId);
        }
    }

    public static LivingEntity getMarkedTarget(Player player) {
        UUID targetId = markedTargets.get(player.m_20148_());
        if (targetId == null) return null;
        Level level = player.m_9236_();
        // On the client, the lookup searches entities within 256 blocks of the player's bounding
        // box, using whatever this side's map holds.
        if (level.m_5776_()) {
            for (Entity entity : level.m_45933_(player, player.m_20191_().m_82400_(256.0D))) {
                if (!entity.m_20148_().equals(targetId) || !(entity instanceof LivingEntity living)) continue;
                if (LegionRelations.isOwnedLegionMember(player, living)) {
                    clearMarkByPlayerId(player.m_20148_());
                    return null;
                }
                return living;
            }
            return null;
        }
        if (level instanceof ServerLevel serverLevel) {
            // On the server, if the entity is not found, is not living, or belongs to the player's
            // own legion, the mark is cleared and null is returned.
            Entity entity = serverLevel.m_8791_(targetId);
            if (entity instanceof LivingEntity living && !LegionRelations.isOwnedLegionMember(player, living)) return living;
            clearMarkByPlayerId(player.m_20148_());
        }
        return null;
    }

    /**
     * Public entry point that clears one player's mark, its countdown and related visuals.
     */
    public static void clearRuntimeData(UUID playerId) { clearMarkByPlayerId(playerId); }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are cleared without sending packets, since no players remain connected once
        // the server has stopped.
        markedTargets.clear();
        markDurations.clear();
    }

}
