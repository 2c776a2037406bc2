package com.example.mymod.dragontongue;

import com.example.mymod.combat.RawDamageAbsorption;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.dragontongue.remains.RemainsEffects;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The dragon's guards: a timed barrier that soaks damage, or, for UTTERLY, a timed armour bonus.
 *
 * <p>The barrier absorbs incoming damage until it runs dry or its timer runs out.  The armour is an
 * attribute modifier that is removed when its own timer ends or the entity is gone.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonGuards {

    private DragonGuards() {}

    /** The barrier's absorption amount, before any other grant. */
    public static final float SHIELD = 8.0f;
    /** SHIELD's duration, ticks (10 s). */
    public static final int SHIELD_TICKS = 200;
    /** How much armour UTTERLY grants. */
    public static final double ARMOUR = 12.0;
    /** How long that armour lasts, ticks (one minute). */
    public static final int ARMOUR_TICKS = 20 * 60;

    /**
     * armourEnds 0 means no armour is pending. A shield of 0 means no barrier, whatever shieldEnds
     * holds.
     */
    private static final class Guard {
        final LivingEntity on;
        float shield;        // remaining absorption
        long shieldEnds;     // game tick the barrier falls at
        long armourEnds;     // game tick the plate falls at
        Guard(LivingEntity on) { this.on = on; }
    }
    /**
     * Keyed by UUID, but each entry also holds the entity object. A different object under the
     * same UUID counts as unguarded.
     */
    private static final Map<UUID, Guard> GUARDS = new HashMap<>();

    /**
     * Raises a guard for the speaker and tells clients.
     * @param word UTTERLY grants the armour; any other word (or none) raises a fresh barrier.
     */
    static void say(LivingEntity who, @Nullable DragonWord word) {
        long now = who.m_9236_().m_46467_();
        Guard guard = GUARDS.get(who.m_20148_());
        // A different object under the same UUID starts a fresh guard instead of inheriting the
        // old timers.
        if (guard == null || guard.on != who) {
            guard = new Guard(who);
            GUARDS.put(who.m_20148_(), guard);
        }
        // UTTERLY leaves the barrier alone. Any other word sets it to exactly SHIELD, which can
        // lower a larger barrier granted through shield().
        if (word == DragonWord.UTTERLY) {
            // Replace any earlier modifier so re-casting restarts rather than stacks.
            AttributeInstance armour = who.m_21051_(Attributes.f_22284_);
            if (armour != null) {
                // The fixed ARMOUR_ID is what lets this removal, strip and expiry all find the
                // same modifier.
                armour.m_22120_(ARMOUR_ID);
                armour.m_22118_(new AttributeModifier(
                    ARMOUR_ID, "dragon_tongue.guard", ARMOUR, AttributeModifier.Operation.ADDITION));
            }
            // The timer is set even when the armour attribute is absent; expiry then has nothing
            // to strip.
            guard.armourEnds = now + ARMOUR_TICKS;
        } else {
            // A fresh barrier replaces whatever was left; the armour, if worn, is untouched.
            guard.shield = SHIELD;
            guard.shieldEnds = now + SHIELD_TICKS;
        }
        tell(who);
    }

    /**
     * Raises the barrier to at least {@code amount} and extends its timer to at least
     * {@code ticks} from now; never lowers either.
     */
    static void shield(LivingEntity who, float amount, int ticks) {
        long now = who.m_9236_().m_46467_();
        Guard guard = GUARDS.get(who.m_20148_());
        if (guard == null || guard.on != who) {
            guard = new Guard(who);
            GUARDS.put(who.m_20148_(), guard);
        }
        // Both take the max, so a weaker or shorter grant never cuts a barrier. With 8 left and 50
        // ticks to go, a grant of 5 for 200 keeps 8 and extends to 200 ticks.
        guard.shield = Math.max(guard.shield, amount);
        guard.shieldEnds = Math.max(guard.shieldEnds, now + ticks);
        tell(who);
    }
    private static final UUID ARMOUR_ID =
        UUID.fromString("b3d1c0de-7a44-4f0e-9c51-2e6f0a9d4c11");

    private static void strip(LivingEntity who) {
        AttributeInstance armour = who.m_21051_(Attributes.f_22284_);
        if (armour != null) armour.m_22120_(ARMOUR_ID);
    }

    /**
     * Sends the entity's barrier amount, remaining barrier and armour ticks, and (for players) the
     * remains ward to the entity and everyone tracking it.
     */
    public static void tell(LivingEntity on) {
        Guard guard = GUARDS.get(on.m_20148_());
        long now = on.m_9236_().m_46467_();
        float shield = guard == null ? 0f : guard.shield;
        // Reported as 0 once the barrier is empty, even if its timer has time left, and never
        // negative.
        int shield_ticks = (guard == null || guard.shield <= 0f) ? 0
            : (int) Math.max(0, guard.shieldEnds - now);
        int armour_ticks = (guard == null || guard.armourEnds == 0L) ? 0
            : (int) Math.max(0, guard.armourEnds - now);
        // Only players carry the remains ward; other entities send 0.
        float absorb = on instanceof ServerPlayer sp
            ? RemainsEffects.ward(sp) : 0f;
        DragonPackets.Guarded pkt =
            new DragonPackets.Guarded(
                on.m_19879_(), shield, shield_ticks, armour_ticks, absorb);
        // Players also receive their own state; other entities go only to trackers.
        if (on instanceof ServerPlayer sp) {
            ModMessages.sendToTrackingAndSelf(pkt, sp);
        } else {
            ModMessages.sendToTrackingEntity(pkt, on);
        }
    }

    /**
     * Which damage a barrier can soak: anything without the {@code DamageTypeTags.f_268738_} tag,
     * and true damage regardless.
     */
    public static boolean canAbsorb(DamageSource source) {
        // Damage carrying the tag gets past the barrier unless it counts as true damage.
        return !source.m_269533_(DamageTypeTags.f_268738_)
            || TrueDamageService.isTrueDamage(source);
    }

    /** The barrier soaks damage early, before other handlers see the amount. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hurt(LivingHurtEvent event) {
        // Cheap exits first, since most hurts happen with no guard at all.
        if (GUARDS.isEmpty() || event.getAmount() <= 0) return;
        if (event.getEntity().m_9236_().f_46443_) return;
        Guard guard = GUARDS.get(event.getEntity().m_20148_());
        if (guard == null || guard.on != event.getEntity()) return;
        // A barrier emptied here stays in the map until the tick handler drops it.
        if (guard.shield <= 0) return;
        if (!canAbsorb(event.getSource())) return;
        // A barrier of 8 against a hit of 5 soaks 5 and leaves 3; against 12 it soaks 8 and 4 goes
        // through.
        float soaked = Math.min(guard.shield, event.getAmount());
        guard.shield -= soaked;
        // The soaked part goes to the barrier; the rest stays as damage.
        RawDamageAbsorption.applyShield(
            event, event.getAmount() - soaked, soaked);
        // Clients see the lowered barrier at once, not only at expiry.
        tell(guard.on);
        // This reads the amount after applyShield, so it cancels only when that call has left no
        // damage.
        if (event.getAmount() <= 0f) event.setCanceled(true);
    }

    /** Expires barriers and armour, and drops guards whose entity is gone or dead. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || GUARDS.isEmpty()) return;
        // Iterator.remove drops guards during the walk without a ConcurrentModificationException.
        Iterator<Guard> it = GUARDS.values().iterator();
        while (it.hasNext()) {
            Guard guard = it.next();
            LivingEntity who = guard.on;
            if (who.m_213877_() || !who.m_6084_()) {
                // Gone or dead: the armour goes with them.
                strip(who);
                it.remove();
                continue;
            }
            // Time is read from each entity's own level.
            long now = who.m_9236_().m_46467_();
            boolean fell = false;
            if (guard.shield > 0f && now >= guard.shieldEnds) { guard.shield = 0f; fell = true; }
            // Resetting to 0 marks the armour gone, so strip runs only once per grant.
            if (guard.armourEnds != 0L && now >= guard.armourEnds) { guard.armourEnds = 0L; strip(who); fell = true; }
            if (fell) tell(who);
            // A guard is kept while either a barrier or armour is still pending.
            if (guard.shield <= 0f && guard.armourEnds == 0L) it.remove();
        }
    }

    /** A player who starts tracking a guarded entity is sent its current guard state. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (GUARDS.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        Guard guard = GUARDS.get(event.getTarget().m_20148_());
        if (guard == null || guard.on != event.getTarget()) return;
        long now = guard.on.m_9236_().m_46467_();
        // Only the new viewer is told, and the remains ward is sent as 0 here.
        ModMessages.sendToPlayer(
            new DragonPackets.Guarded(
                guard.on.m_19879_(), guard.shield,
                guard.shield <= 0f ? 0 : (int) Math.max(0, guard.shieldEnds - now),
                guard.armourEnds == 0L ? 0 : (int) Math.max(0, guard.armourEnds - now), 0f),
            viewer);
    }

}
