/*
 * Tracks charges stored in an item stack's tag: the current count, a capacity kept between 7 and 9
 * that follows the player's attunement, and a recovery schedule held as an absolute game tick plus
 * the interval used to set it. tickRecovery is the per-tick entry point. It refreshes the
 * capacity, converts an old countdown key into the schedule, rescales a pending wait if the
 * interval changed, and grants charges once game time passes the scheduled tick. Reaching capacity
 * deletes every schedule key, so the next shortfall starts a fresh full wait.
 */
package com.example.mymod.celestial;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CelestialAmmoHandler {
    public static final String AMMO_KEY = "mymod:celestial_ammo";
    public static final String RECOVERY_TIMER_KEY = "mymod:celestial_ammo_timer";
    public static final String CAPACITY_KEY = "mymod:celestial_ammo_capacity";
    private static final String RECOVERY_AT_KEY = "mymod:celestial_ammo_recovery_at";
    private static final String RECOVERY_INTERVAL_KEY = "mymod:celestial_ammo_recovery_interval";
    public static final int BASE_MAX_AMMO = 7;
    public static final int BASE_RECOVERY_TICKS = 80;
    private static final int ATTUNEMENT_RECOVERY_TICKS = 60;

    private CelestialAmmoHandler() {}

    public static int getAmmo(ItemStack stack) { return stack.m_41784_().m_128451_(AMMO_KEY); }
    /**
     * A stored capacity is clamped to 7..9; a stack without a tag or without the capacity key
     * reports the base 7.
     */
    public static int getMaxAmmo(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128441_(CAPACITY_KEY) ? Mth.m_14045_(stack.m_41783_().m_128451_(CAPACITY_KEY), BASE_MAX_AMMO, BASE_MAX_AMMO + 2) : BASE_MAX_AMMO; }
    /**
     * Attunement node 4 raises the player's capacity from 7 to 9.
     */
    public static int getMaxAmmo(Player player) { return BASE_MAX_AMMO + (hasAttunement(player, 4) ? 2 : 0); }
    /**
     * Attunement node 2 shortens each recovery step from 80 to 60 ticks.
     */
    public static int getRecoveryTicks(Player player) { return hasAttunement(player, 2) ? ATTUNEMENT_RECOVERY_TICKS : BASE_RECOVERY_TICKS; }

    public static void setAmmo(ItemStack stack, int amount) {
        // Clamps against the capacity stored on the stack, not the player's, so callers holding a
        // player refresh the capacity first.
        int value = Mth.m_14045_(amount, 0, getMaxAmmo(stack));
        if (getAmmo(stack) != value) stack.m_41784_().m_128405_(AMMO_KEY, value);
        // A full stack keeps no schedule; a later shortfall begins a new wait in tickRecovery.
        if (value >= getMaxAmmo(stack)) clearRecoverySchedule(stack.m_41784_());
    }

    public static void addAmmo(ItemStack stack, Player player, int amount) {
        refreshCapacity(stack, player);
        // Negative amounts count as zero, so this can only add.
        setAmmo(stack, getAmmo(stack) + Math.max(0, amount));
    }

    public static boolean consumeAmmo(ItemStack stack) {
        // Returns false and changes nothing when empty.
        if (getAmmo(stack) <= 0) return false;
        setAmmo(stack, getAmmo(stack) - 1);
        return true;
    }

    public static void tickRecovery(ItemStack stack, Player player) {
        refreshCapacity(stack, player);
        CompoundTag tag = stack.m_41784_();
        int ammo = getAmmo(stack);
        int cap = getMaxAmmo(stack);
        if (ammo >= cap) {
            clearRecoverySchedule(tag);
            return;
        }
        long now = player.m_9236_().m_46467_();
        int recoveryTicks = getRecoveryTicks(player);
        // Migration runs first and writes the current interval, so the rescale that follows leaves
        // a migrated schedule unchanged.
        migrateLegacyTimer(tag, now, recoveryTicks);
        adjustRecoveryInterval(tag, now, recoveryTicks);
        long nextAt = tag.m_128454_(RECOVERY_AT_KEY);
        // With no schedule, a full interval starts from now and no charge is given this tick.
        if (nextAt <= 0L) {
            tag.m_128356_(RECOVERY_AT_KEY, now + recoveryTicks);
            tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
            return;
        }
        if (now < nextAt) return;
        // One charge for the due slot plus one for every full interval missed since then
        int gained = 1 + (int) Math.min(Integer.MAX_VALUE, (now - nextAt) / recoveryTicks);
        int newAmmo = Math.min(cap, ammo + gained);
        setAmmo(stack, newAmmo);
        // The next due tick advances from the old due tick, not from now, so partial progress is
        // kept: due 1000, interval 80, now 1170 gives 3 charges and next due 1240.
        if (newAmmo < cap) {
            tag.m_128356_(RECOVERY_AT_KEY, nextAt + (long) gained * recoveryTicks);
            tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
        }
    }

    /**
     * Returns true only if the capacity or the ammo value was rewritten; an interval rescale is
     * not reported. Losing node 4 while holding 9 charges clamps the count to 7.
     */
    public static boolean refreshCapacity(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        int max = getMaxAmmo(player);
        boolean changed = !tag.m_128441_(CAPACITY_KEY) || tag.m_128451_(CAPACITY_KEY) != max;
        if (changed) tag.m_128405_(CAPACITY_KEY, max);
        int ammo = Mth.m_14045_(tag.m_128451_(AMMO_KEY), 0, max);
        if (tag.m_128451_(AMMO_KEY) != ammo) {
            tag.m_128405_(AMMO_KEY, ammo);
            changed = true;
        }
        adjustRecoveryInterval(tag, player.m_9236_().m_46467_(), getRecoveryTicks(player));
        if (ammo >= max) clearRecoverySchedule(tag); return changed;
    }

    private static void migrateLegacyTimer(CompoundTag tag, long now, int recoveryTicks) {
        if (!tag.m_128441_(RECOVERY_TIMER_KEY)) return;
        // The old counter is clamped to 0..80 and taken as ticks already waited. With 50 waited
        // and a 60-tick interval, the charge comes 10 ticks from now, never sooner than 1 tick.
        int legacyTimer = Mth.m_14045_(tag.m_128451_(RECOVERY_TIMER_KEY), 0, BASE_RECOVERY_TICKS);
        tag.m_128473_(RECOVERY_TIMER_KEY);
        // The old key is removed either way, but an existing schedule takes precedence over it.
        if (!tag.m_128441_(RECOVERY_AT_KEY)) {
            tag.m_128356_(RECOVERY_AT_KEY, now + Math.max(1, recoveryTicks - legacyTimer));
            tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
        }
    }

    // Rescales the remaining wait when the recovery interval changes
    private static void adjustRecoveryInterval(CompoundTag tag, long now, int recoveryTicks) {
        if (!tag.m_128441_(RECOVERY_AT_KEY)) return;
        int oldInterval = tag.m_128451_(RECOVERY_INTERVAL_KEY);
        // A missing or non-positive stored interval is treated as 80.
        if (oldInterval <= 0) oldInterval = BASE_RECOVERY_TICKS;
        if (oldInterval == recoveryTicks) return;
        // The remaining wait is scaled by the ratio of the intervals and rounded up. For example,
        // 40 ticks left at 80 becomes 30 at 60. A past-due time counts as zero remaining.
        double progressed = Math.max(0L, tag.m_128454_(RECOVERY_AT_KEY) - now) * ((double) recoveryTicks / oldInterval);
        tag.m_128356_(RECOVERY_AT_KEY, now + (long) Math.ceil(progressed));
        tag.m_128405_(RECOVERY_INTERVAL_KEY, recoveryTicks);
    }

    /**
     * Also drops the old countdown key, so it cannot be migrated later.
     */
    private static void clearRecoverySchedule(CompoundTag tag) {
        tag.m_128473_(RECOVERY_TIMER_KEY);
        tag.m_128473_(RECOVERY_AT_KEY);
        tag.m_128473_(RECOVERY_INTERVAL_KEY);
    }

    private static boolean hasAttunement(Player player, int node) { return ConceptDeconstructionService.active(player, "fantasyweapons:celestial_downfall_bow", node); }
}
