/*
 * Decides whether a player holds enough distinct starlight armor pieces for an advancement
 * criterion. Two tallies are taken and the larger one counts: codex pieces that the player's
 * stored data marks as observed, and distinct items matched against STARLIGHT_ARMOR across three
 * of the player's stack collections. m_7214_ reads the threshold from the criterion JSON into an
 * Instance. trigger then has the Instances it is given check that threshold against one player.
 */
package com.example.mymod.advancement;

import com.example.mymod.codex.CodexEntries;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class StarlightArmorCountTrigger extends SimpleCriterionTrigger<StarlightArmorCountTrigger.Instance> {
    /**
     * Returned by m_7295_ and passed to the superclass by every Instance, so the trigger and its
     * instances share the id fantasyweapons:starlight_armor_count.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("fantasyweapons", "starlight_armor_count");
    /**
     * One static object is enough because the trigger class keeps no per-player state of its own.
     */
    public static final StarlightArmorCountTrigger INSTANCE = new StarlightArmorCountTrigger();
    /**
     * Each stack in test is checked against this tag, so which items count as starlight armor
     * depends on the tag's contents, not on this class.
     */
    private static final TagKey<Item> STARLIGHT_ARMOR =
            ItemTags.create(new ResourceLocation("fantasyweapons", "starlight_armor"));

    @Override
    public ResourceLocation m_7295_() {
        return ID;
    }

    @Override
    public Instance m_7214_(JsonObject object, ContextAwarePredicate predicate,
                            DeserializationContext deserializationContext) {
        // An absent required_count means 1. A value of 0 or below makes every test pass, because
        // neither tally in test can be negative.
        int requiredCount = object.has("required_count") ? object.get("required_count").getAsInt() : 1;
        return new Instance(predicate, requiredCount);
    }

    public void trigger(ServerPlayer player) {
        // The lambda runs Instance.test with this player for each instance that m_66234_ applies
        // it to; the player is its only input.
        m_66234_(player, instance -> instance.test(player));
    }

    public static class Instance extends AbstractCriterionTriggerInstance {
        /**
         * Stored exactly as read from required_count, with no bounds check.
         */
        private final int requiredCount;

        public Instance(ContextAwarePredicate predicate, int requiredCount) {
            super(ID, predicate);
            this.requiredCount = requiredCount;
        }

        /**
         * The observed tally counts the STARLIGHT_SET piece ids for which hasObservedCodexItem
         * holds, and is 0 when PlayerDataAccess.get yields no data. The carried tally is the size
         * of the key set built below.
         */
        public boolean test(ServerPlayer player) {
            // Pieces already recorded in the codex count as well as pieces currently carried
            int observedCount = PlayerDataAccess.get(player)
                    .map(data -> (int) CodexEntries.STARLIGHT_SET.pieceIds().stream()
                            .filter(data::hasObservedCodexItem)
                            .count())
                    .orElse(0);
            // Keyed by registry name, so several stacks of one item, or the same item in two
            // collections, add only one entry; stacks whose item has no registry key are skipped.
            Set<ResourceLocation> carriedStarlight = new HashSet<>();

            // The same check runs over three collections in turn: a stack adds its key only if
            // m_41619_ is false and m_204117_ accepts STARLIGHT_ARMOR.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (!stack.m_41619_() && stack.m_204117_(STARLIGHT_ARMOR)) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (key != null) {
                        carriedStarlight.add(key);
                    }
                }
            }
            // Second collection, taken from m_6168_, with the identical check.
            for (ItemStack stack : player.m_6168_()) {
                if (!stack.m_41619_() && stack.m_204117_(STARLIGHT_ARMOR)) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (key != null) {
                        carriedStarlight.add(key);
                    }
                }
            }
            // Third collection, field f_35976_ of the object the first loop used.
            for (ItemStack stack : player.m_150109_().f_35976_) {
                if (!stack.m_41619_() && stack.m_204117_(STARLIGHT_ARMOR)) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (key != null) {
                        carriedStarlight.add(key);
                    }
                }
            }

            // The tallies are compared, not added. With 2 observed and 3 distinct carried, max(2,
            // 3) = 3 meets a requiredCount of 3. With 2 observed and 1 other carried piece, max(2,
            // 1) = 2 fails it.
            return Math.max(observedCount, carriedStarlight.size()) >= this.requiredCount;
        }
    }
}
