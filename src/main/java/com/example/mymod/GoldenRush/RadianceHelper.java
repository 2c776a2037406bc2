/*
 * Stores radiance and its capacity as integers in an item stack's tag. The stack capacity reads as
 * 100–120. The owner's capacity is 100 plus 10 for each active deconstruction level, 3 and 5,
 * giving 100, 110 or 120. addRadiance and consumeRadiance first refresh the stored capacity from
 * the owner, then write through setRadiance, which clamps the value to 0 and the stack capacity.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RadianceHelper {
    public static final String RADIANCE_KEY = "mymod:radiance";
    public static final String CAPACITY_KEY = "mymod:radiance_capacity";
    public static final int BASE_MAX_RADIANCE = 100;
    private static final int ATTUNEMENT_CAPACITY_BONUS = 10;

    private RadianceHelper() {
    }

    public static int getRadiance(ItemStack stack) {
        // A stack with no tag reads as 0 without creating a tag.
        if (!stack.m_41782_()) {
            return 0;
        }
        return stack.m_41783_().m_128451_(RADIANCE_KEY);
    }

    public static int getMaxRadiance(ItemStack stack) {
        // A missing tag or key reads as the base of 100, and stored values outside 100–120 read
        // back clamped.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(CAPACITY_KEY)) {
            return BASE_MAX_RADIANCE;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(CAPACITY_KEY), BASE_MAX_RADIANCE, 120);
    }

    public static int getMaxRadiance(Player player) {
        int capacity = BASE_MAX_RADIANCE;
        if (ConceptDeconstructionService.active(
                player,
                "fantasyweapons:golden_rush",
                3
        )) {
            capacity += ATTUNEMENT_CAPACITY_BONUS;
        }
        if (ConceptDeconstructionService.active(
                player,
                "fantasyweapons:golden_rush",
                5
        )) {
            capacity += ATTUNEMENT_CAPACITY_BONUS;
        }
        return capacity;
    }

    /**
     * Returns true if the capacity was missing or different, or if the radiance had to be clamped.
     * For example, a capacity drop from 120 to 100 with radiance 115 stores 100 and 100 and
     * returns true.
     */
    public static boolean refreshCapacity(ItemStack stack, Player owner) {
        int capacity = getMaxRadiance(owner);
        CompoundTag tag = stack.m_41784_();
        boolean changed = !tag.m_128441_(CAPACITY_KEY) || tag.m_128451_(CAPACITY_KEY) != capacity;
        if (changed) {
            tag.m_128405_(CAPACITY_KEY, capacity);
        }
        int value = Mth.m_14045_(tag.m_128451_(RADIANCE_KEY), 0, capacity);
        if (tag.m_128451_(RADIANCE_KEY) != value) {
            tag.m_128405_(RADIANCE_KEY, value);
            changed = true;
        }
        return changed;
    }

    public static void setRadiance(ItemStack stack, int value) {
        // Clamps against the capacity already stored on the stack, so callers refresh first when
        // the owner's capacity may have changed.
        stack.m_41784_().m_128405_(RADIANCE_KEY, Mth.m_14045_(value, 0, getMaxRadiance(stack)));
    }

    /**
     * 直接写入同步得到的光辉值与容量，容量限制在 100～120，光辉值不超过容量。
     */
    public static void setSyncedRadiance(ItemStack stack, int radiance, int capacity) {
        int safeCapacity = Mth.m_14045_(capacity, BASE_MAX_RADIANCE, 120);
        stack.m_41784_().m_128405_(CAPACITY_KEY, safeCapacity);
        stack.m_41784_().m_128405_(RADIANCE_KEY, Mth.m_14045_(radiance, 0, safeCapacity));
    }

    public static void addRadiance(ItemStack stack, Player owner, int amount) {
        refreshCapacity(stack, owner);
        // Example: with capacity 110 and radiance 108, adding 5 gives 113, which is clamped to
        // 110.
        setRadiance(stack, getRadiance(stack) + amount);
    }

    public static boolean consumeRadiance(ItemStack stack, Player owner, int amount) {
        refreshCapacity(stack, owner);
        int current = getRadiance(stack);
        // Insufficient radiance returns false and leaves the stack unchanged apart from the
        // capacity refresh.
        if (current < amount) {
            return false;
        }
        setRadiance(stack, current - amount);
        return true;
    }
}
