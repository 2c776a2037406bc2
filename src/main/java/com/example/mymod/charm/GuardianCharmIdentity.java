package com.example.mymod.charm;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and writes a charm's instance UUID and cooldown end time in the
 * stack's NBT.
 */
public final class GuardianCharmIdentity {
    public static final String INSTANCE_ID_KEY = "fantasyweapons:guardian_charm_id";
    public static final String COOLDOWN_UNTIL_KEY = "fantasyweapons:guardian_charm_cooldown_until";
    /** Suffix of cooldown keys written in the legacy format. */
    private static final String LEGACY_COOLDOWN_SUFFIX = "_Cooldown";

    private GuardianCharmIdentity() {}

    /**
     * The UUID is generated once; later calls return the stored one unchanged.
     */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_(INSTANCE_ID_KEY)) return tag.m_128342_(INSTANCE_ID_KEY);
        UUID id = UUID.randomUUID();
        tag.m_128362_(INSTANCE_ID_KEY, id);
        return id;
    }

    public static Optional<UUID> readInstanceId(ItemStack stack) {
        // This is read-only: it writes nothing, and a missing tag or key gives empty.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(INSTANCE_ID_KEY)
                ? Optional.of(tag.m_128342_(INSTANCE_ID_KEY)) : Optional.empty();
    }

    public static long getCooldownUntil(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing key or a value of another tag type reads as 0, and a negative stored value is
        // clamped to 0.
        return tag != null && tag.m_128425_(COOLDOWN_UNTIL_KEY, 4)
                ? Math.max(0L, tag.m_128454_(COOLDOWN_UNTIL_KEY)) : 0L;
    }

    public static void setCooldownUntil(ItemStack stack, long until) {
        // Zero or negative removes the key instead of storing it, so "no cooldown" is always an
        // absent key; isAwake relies on this.
        if (until <= 0L) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) tag.m_128473_(COOLDOWN_UNTIL_KEY);
            return;
        }
        stack.m_41784_().m_128356_(COOLDOWN_UNTIL_KEY, until);
    }

    /** Removes the cooldown once the given time has reached its end; returns whether it did. */
    public static boolean clearExpiredCooldown(ItemStack stack, long now) {
        long until = getCooldownUntil(stack);
        // The cooldown has expired once now reaches until; for example, until 1000 is cleared at
        // now 1000 but not at 999.
        if (until <= 0L || now < until) return false;
        setCooldownUntil(stack, 0L);
        return true;
    }

    /** Folds legacy cooldown keys into the cooldown field, keeping the latest end time. */
    public static long migrateLegacyCooldown(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0L;
        long until = getCooldownUntil(stack);
        // The loop iterates over a list of the keys because keys are removed inside it.
        for (String key : new ArrayList<>(tag.m_128431_())) {
            // Keys with the suffix but a different tag type are left in place.
            if (!key.endsWith(LEGACY_COOLDOWN_SUFFIX) || !tag.m_128425_(key, 4)) continue;
            until = Math.max(until, Math.max(0L, tag.m_128454_(key)));
            tag.m_128473_(key);
        }
        // The result is always written back; with no legacy keys and no cooldown, the key stays
        // absent.
        setCooldownUntil(stack, until);
        return until;
    }
}
