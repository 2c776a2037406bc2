package com.example.mymod.kingarmor;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kings Regalia gameplay.
 *
 * <p>Each armor piece grants bonuses scaled by the number of figures the Crown has conquered; the
 * full set additionally grants extra XP on pickup and slow health regeneration. The Crown's
 * conquest scan runs once per second and only while the Crown is worn.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class KingsRegaliaEffectHandler {
    /** Player tick cadence: 20 ticks = 1 second. */
    private static final int UPDATE_INTERVAL = 20;
    /**
     * Persistent-data key that is only ever removed: cleared when the full set is off, and again
     * on every update while it is on.
     */
    private static final String HEAL_TIMER_KEY = "mymod:kings_heal_timer";

    /**
     * Fixed IDs let each update replace its own modifier instead of stacking a new one every
     * second. They must stay stable and distinct from each other.
     */
    private static final UUID CHEST_ARMOR_UUID =
            UUID.fromString("a1b2c3d4-e5f6-4789-abcd-111111111111");
    private static final UUID CHEST_TOUGHNESS_UUID =
            UUID.fromString("b1c2d3e4-f5a6-4789-abcd-222222222222");
    private static final UUID LEGGINGS_ATTACK_UUID =
            UUID.fromString("c1d2e3f4-a5b6-4789-abcd-333333333333");
    private static final UUID BOOTS_KNOCKBACK_UUID =
            UUID.fromString("d1e2f3a4-b5c6-4789-abcd-444444444444");

    private KingsRegaliaEffectHandler() {}

    // -------------------------------------------------------------------------
    // Predicates / helpers
    // -------------------------------------------------------------------------

    private static boolean isWearingFullKingsSet(Player player) {
        // Armor slots run from 0 (boots) to 3 (helmet).
        return player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    // -------------------------------------------------------------------------
    // XP pickup multiplier (full set)
    // -------------------------------------------------------------------------

    /**
     * With the full Kings set worn, the orb's value is granted once more on pickup, doubling the XP.
     * Partial sets don't double.
     */
    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();
        ExperienceOrb orb = event.getOrb();
        if (isWearingFullKingsSet(player)) {
            // Grants the orb's value a second time, for every orb picked up, whatever its source.
            player.m_6756_(orb.m_20801_());
        }
    }

    // -------------------------------------------------------------------------
    // Periodic player effects (real piece counting; 1-second cadence)
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server side only, once per second.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % UPDATE_INTERVAL != 0) return;

        Player player = event.player;
        Level level = player.m_9236_();
        BlockPos playerPos = player.m_20183_();

        // Stays at 30 blocks even when the full set widens the conquest scan to 40.
        AABB guardOwnerArea = new AABB(playerPos).m_82400_(30.0);
        int conquered = 0;
        if (player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())) {
            // Full set widens the conquest scan to a 40-block radius; the Crown alone scans 30 blocks.
            double confRadius = isWearingFullKingsSet(player) ? 40.0 : 30.0;
            AABB confArea = new AABB(playerPos).m_82400_(confRadius);
            // The box includes the player and every living entity inside it; the tracker decides
            // which ones count.
            List<LivingEntity> managedEntities = level.m_45976_(LivingEntity.class, confArea);
            conquered = KingConquestTracker.refresh(player, managedEntities, guardOwnerArea);
        } else {
            // No crown worn: drop only this owner's ledger entries.
            KingConquestTracker.clearOwner(player.m_20148_());
        }

        // These run every second even without the crown (conquered stays 0), because each one also
        // strips its own bonus when its piece is taken off.
        updateChestplate(player, conquered);
        updateLeggings(player, conquered);
        updateBoots(player, conquered);
        updateFullSetRecovery(player);
        tellConquered(player, conquered);
    }

    /** Last conquest state sent to each player. */
    private static final java.util.Map<java.util.UUID, Integer> TOLD = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Dropping the entry means the next push after reconnecting always goes out, since there is no
     * previous value to match.
     */
    @SubscribeEvent
    public static void onLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().m_20148_());
    }

    /** Push the conquered figure and crown state to the client when either changes. */
    private static void tellConquered(Player player, int conquered) {
        // Packets can only go to server players.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        // The re-push gate tracks "crown worn", so taking the crown off or putting it on also sends an update.
        boolean crownWorn = player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get());
        // The +1 keeps "crown on, nothing conquered" (1) distinct from "no crown" (0), so putting
        // the crown on still triggers a push.
        int told = crownWorn ? conquered + 1 : 0; // 0 = no crown, otherwise conquered + 1
        // The entry is stored before the comparison, so the first update for a player always
        // sends.
        Integer last = TOLD.put(player.m_20148_(), told);
        if (last != null && last == told) return;        // unchanged since the last push
        com.example.mymod.networking.ModMessages.sendToPlayer(
                new com.example.mymod.networking.KingConquestPacket(conquered, crownWorn), sp);
    }

    // -------------------------------------------------------------------------
    // Per-piece effects
    // -------------------------------------------------------------------------

    /** Chestplate: +0.5 armor and +1 toughness per conquered figure (counted up to 30); the count is
     *  also stored as extra percent damage reduction for {@link #onPlayerHurt}. */
    private static void updateChestplate(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())) {
            // A value of zero removes the modifier outright.
            updateModifier(player.m_21051_(Attributes.f_22284_), CHEST_ARMOR_UUID, "KingChestArmor", 0.0);
            updateModifier(player.m_21051_(Attributes.f_22285_), CHEST_TOUGHNESS_UUID, "KingChestToughness", 0.0);
            player.getPersistentData().m_128473_("KingChestDR");
            return;
        }
        // Example: 30 or more conquered gives +15 armor, +30 toughness and a stored 30, which
        // makes onPlayerHurt reduce damage by 40% in total.
        int n = Mth.m_14045_(conquered, 0, 30);
        updateModifier(player.m_21051_(Attributes.f_22284_), CHEST_ARMOR_UUID, "KingChestArmor", n * 0.5);
        updateModifier(player.m_21051_(Attributes.f_22285_), CHEST_TOUGHNESS_UUID, "KingChestToughness", n);
        // Damage reduction ramps with the number of conquered figures.
        if (player.getPersistentData().m_128451_("KingChestDR") != n) {
            player.getPersistentData().m_128405_("KingChestDR", n);
        }
    }

    /** Leggings: +0.5 attack damage per conquered figure (counted up to 20), and Resistance I while
     *  the leggings are worn. */
    private static void updateLeggings(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())) {
            updateModifier(player.m_21051_(Attributes.f_22281_), LEGGINGS_ATTACK_UUID, "KingLeggingsAttack", 0.0);
            return;
        }
        // Example: 20 or more conquered gives +10 attack damage.
        int n = Mth.m_14045_(conquered, 0, 20);
        updateModifier(player.m_21051_(Attributes.f_22281_), LEGGINGS_ATTACK_UUID, "KingLeggingsAttack", n * 0.5);
        // Reapplied only once the previous effect has run out.
        if (!player.m_21023_(MobEffects.f_19606_)) {
            // 600 ticks is 30 seconds at amplifier 0, shown as ambient with no particles. It can
            // outlast the leggings by up to that long.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, 0, true, false));
        }
    }

    /** Boots: +0.1 knockback resistance per conquered figure, plus 5% fall-damage reduction per
     *  conquered figure (counted up to 20). */
    private static void updateBoots(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get())) {
            updateModifier(player.m_21051_(Attributes.f_22278_), BOOTS_KNOCKBACK_UUID, "KingBootsKnockback", 0.0);
            player.getPersistentData().m_128473_("KingBootsFallDR");
            return;
        }
        // Knockback resistance is capped at 1.0 by the game, so it stops growing at 10 figures. At
        // 20 figures the stored fall value is 100.
        int n = Mth.m_14045_(conquered, 0, 20);
        updateModifier(player.m_21051_(Attributes.f_22278_), BOOTS_KNOCKBACK_UUID, "KingBootsKnockback", n * 0.1);
        int dr5 = n * 5;
        if (player.getPersistentData().m_128451_("KingBootsFallDR") != dr5) {
            player.getPersistentData().m_128405_("KingBootsFallDR", dr5);
        }
    }

    /** Set a modifier to an exact value, skipping replacement when unchanged; zero removes it. */
    private static void updateModifier(AttributeInstance instance, UUID id, String name, double value) {
        // An attribute the entity lacks is left alone.
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(id);
        // Exact comparison: an unchanged value is not removed and re-added each second.
        if (existing != null && Double.compare(existing.m_22218_(), value) == 0) return;
        if (existing != null) instance.m_22120_(id);
        if (value != 0.0) {
            // Transient modifiers are not saved with the player, so the per-second update restores
            // them after login.
            instance.m_22118_(new AttributeModifier(id, name, value, AttributeModifier.Operation.ADDITION));
        }
    }

    /** Full set: heals 1 health per update while below max health. */
    private static void updateFullSetRecovery(Player player) {
        if (!isWearingFullKingsSet(player)) {
            player.getPersistentData().m_128473_(HEAL_TIMER_KEY);
            return;
        }
        if (player.getPersistentData().m_128441_(HEAL_TIMER_KEY)) {
            player.getPersistentData().m_128473_(HEAL_TIMER_KEY);
        }
        if (player.m_21223_() < player.m_21233_()) {
            // 1 health is half a heart, so this is half a heart per second.
            player.m_5634_(1.0f);
        }
    }

    // -------------------------------------------------------------------------
    // Combat effects
    // -------------------------------------------------------------------------

    /** Chestplate damage reduction: 10% plus 1% per conquered figure. Celestial judgment and
     *  unmitigable damage are not reduced. */
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        // Checked first, so unmitigable damage skips the chestplate reduction whatever the victim
        // is.
        if (DamageTraits.unmitigable(event.getSource())) return;
        if (event.getEntity() instanceof Player victim
                && !event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)
                && victim.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())) {
            // Example: a stored 0 scales damage by 0.9, a stored 30 by 0.6. The stored count can
            // lag the live count by up to one second.
            DamageMitigation.scale(event, 1.0f - (10 + victim.getPersistentData().m_128451_("KingChestDR")) / 100.0f);
            return;
        }
    }

    /**
     * Boots fall-damage reduction: 50% base + 5% per conquered figure. Only reduces fall
     * damage — never enemy melee.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        if (player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get())) {
            // Half damage with no conquest, rising 5%/conquered to full negation at 10 conquered.
            event.setDamageMultiplier(1.0f - Mth.m_14036_(0.50f + player.getPersistentData().m_128451_("KingBootsFallDR") / 100.0f, 0.0f, 1.0f));
            return;
        }
    }

    /**
     * Damage reduction for conquered figures: a guard conquered by its owner takes 25% less damage;
     * any other non-monster with a friendly conqueror takes 35% less. Expedition legion entities are
     * never reduced.
     */
    @SubscribeEvent
    public static void onConqueredEntityHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Checked before the guard test, so a legion entity that is also a guard gets no
        // reduction.
        if (victim instanceof ExpeditionLegionEntity) return;

        if (LegionRelations.isGuard(victim)) {
            // A guard is reduced only while its owner's ledger marks it conquered. The return
            // stops it from also taking the 35% reduction.
            LegionRelations.ownerId(victim).filter(owner -> KingConquestTracker.isConqueredBy(owner, victim)).ifPresent(owner -> DamageMitigation.scale(event, 0.75f));
            return;
        }

        // Monsters never get the conqueror resistance.
        if (victim instanceof net.minecraft.world.entity.monster.Monster) return;
        // Scale 0.65 equals the 35% reduction.
        if (KingConquestTracker.hasFriendlyConqueror(victim)) {
            DamageMitigation.scale(event, 0.65f);
        }
    }
}
