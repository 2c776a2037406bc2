/*
 * Stores per-stack sword data in the stack's CompoundTag: a UUID instance id, an intent amount and
 * a recorded intent capacity. The capacity depends on the owner: 150 when hasAttunement reports
 * level 6 for the sword concept, otherwise 100. ensureInitialized adds missing keys and re-clamps
 * stored intent to that capacity. setIntent calls it first, so each write through setIntent,
 * addIntent or consumeIntent first brings the tag in line with the owner's current capacity. The
 * readers intent and capacity also handle stacks for which m_41782_ is false, returning 0 and 100.
 */
package com.example.mymod.tianshu;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TianshuItemData {
    public static final String INSTANCE_ID_KEY = "fantasyweapons:tianshu_instance_id";
    public static final String SWORD_INTENT_KEY = "fantasyweapons:tianshu_sword_intent";
    public static final String INTENT_CAPACITY_KEY = "fantasyweapons:tianshu_intent_capacity";

    public static final int BASE_MAX_INTENT = 100;
    public static final int SIXTH_ATTUNEMENT_MAX_INTENT = 150;

    private TianshuItemData() {}

    /**
     * Returns true when any key was written. Example: intent 140 was saved while the owner was
     * attuned, and the owner is no longer attuned; the capacity tag becomes 100 and the intent is
     * clamped to 100.
     */
    public static boolean ensureInitialized(ItemStack stack, Player editor) {
        boolean changed = false;
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(INSTANCE_ID_KEY)) {
            tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
            changed = true;
        }
        if (!tag.m_128471_("Unbreakable")) {
            tag.m_128379_("Unbreakable", true);
            changed = true;
        }
        int capacity = maxIntent(editor);
        if (tag.m_128451_(INTENT_CAPACITY_KEY) != capacity) {
            tag.m_128405_(INTENT_CAPACITY_KEY, capacity);
            changed = true;
        }
        // Keep the stored intent within the editor's current capacity.
        int clamped = Mth.m_14045_(tag.m_128451_(SWORD_INTENT_KEY), 0, capacity);
        // When m_128441_ is false for the key, the clamped value is written even if it equals the
        // value that was read.
        if (!tag.m_128441_(SWORD_INTENT_KEY) || tag.m_128451_(SWORD_INTENT_KEY) != clamped) {
            tag.m_128405_(SWORD_INTENT_KEY, clamped);
            changed = true;
        }
        return changed;
    }

    public static UUID instanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // The id is assigned lazily, so merely reading it can change the stack.
        if (!tag.m_128403_(INSTANCE_ID_KEY)) tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID());
        return tag.m_128342_(INSTANCE_ID_KEY);
    }

    public static int intent(ItemStack stack) {
        // The upper bound is the larger of 100 and the stored capacity, with no cap at 150 as
        // capacity() applies. Example: stored capacity 150 and intent 170 read as 150.
        int capacity = stack.m_41782_() ? Math.max(BASE_MAX_INTENT, stack.m_41783_().m_128451_(INTENT_CAPACITY_KEY)) : BASE_MAX_INTENT;
        return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(SWORD_INTENT_KEY), 0, capacity) : 0;
    }

    public static int capacity(ItemStack stack) {
        // The stored capacity is forced into 100..150, so a stored value below 100 reads as 100.
        return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(INTENT_CAPACITY_KEY), BASE_MAX_INTENT, SIXTH_ATTUNEMENT_MAX_INTENT) : BASE_MAX_INTENT;
    }

    public static boolean setIntent(ItemStack stack, Player owner, int value) {
        ensureInitialized(stack, owner);
        // Clamps to the owner's live capacity, which ensureInitialized has just written into the
        // tag.
        int clamped = Mth.m_14045_(value, 0, maxIntent(owner));
        // Returns false when the intent is unchanged, even though ensureInitialized may already
        // have edited the tag.
        if (intent(stack) == clamped) return false;
        stack.m_41784_().m_128405_(SWORD_INTENT_KEY, clamped);
        return true;
    }

    public static boolean addIntent(ItemStack stack, Player owner, int amount) {
        // Amounts of zero or less are ignored, and overshoot is clamped. Example: intent 95 plus
        // 20 with capacity 100 stores 100.
        return amount > 0 && setIntent(stack, owner, intent(stack) + amount);
    }

    public static boolean consumeIntent(ItemStack stack, Player owner, int amount) {
        // Fails with no change when the stack holds less than amount; for example, 30 intent
        // cannot pay 40.
        return amount > 0 && intent(stack) >= amount && setIntent(stack, owner, intent(stack) - amount);
    }

    public static int maxIntent(Player owner) {
        return hasAttunement(owner, 6) ? SIXTH_ATTUNEMENT_MAX_INTENT : BASE_MAX_INTENT;
    }

    public static boolean hasAttunement(Player owner, int level) {
        return ConceptDeconstructionService.active(owner, "fantasyweapons:tianshu_edict_sword", level);
    }
}
