// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.InventoryChangeTrigger (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** minecraft:inventory_changed, checked each time a slot of a player's inventory changes. */
public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    static final ResourceLocation ID = new ResourceLocation("inventory_changed");

    @Override
    public ResourceLocation m_7295_() {
        return ID;
    }

    /** Reads "items": a list of item predicates, each its own "items" list of item ids (any of them matches). */
    @Override
    protected TriggerInstance m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context) {
        // Only item ids are read; the "slots" counts and each predicate's tag, count, durability,
        // enchantment, nbt and potion conditions are ignored, unlike the game's ItemPredicate.
        List<Set<ResourceLocation>> predicates = new ArrayList<>();
        if (json.has("items")) {
            for (JsonElement predicate : json.getAsJsonArray("items")) {
                Set<ResourceLocation> ids = new HashSet<>();
                JsonObject object = predicate.getAsJsonObject();
                if (object.has("items")) {
                    object.getAsJsonArray("items").forEach(id -> ids.add(new ResourceLocation(id.getAsString())));
                }
                predicates.add(ids);
            }
        }
        return new TriggerInstance(player, predicates);
    }

    /** trigger: the stack now in the changed slot of the player's inventory. */
    public void m_43149_(ServerPlayer player, Inventory inventory, ItemStack stack) {
        // The full, empty and occupied slot counts the game works out before testing are not
        // computed or checked here.
        m_66234_(player, instance -> instance.matches(inventory, stack));
    }

    public static class TriggerInstance extends AbstractCriterionTriggerInstance {
        private final List<Set<ResourceLocation>> predicates;

        public TriggerInstance(ContextAwarePredicate player, List<Set<ResourceLocation>> predicates) {
            super(ID, player);
            this.predicates = predicates;
        }

        private static boolean test(Set<ResourceLocation> ids, ItemStack stack) {
            return !stack.m_41619_() && (ids.isEmpty() || ids.contains(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
        }

        /** One predicate: the changed stack must match it; several: the inventory must hold a match of each. */
        public boolean matches(Inventory inventory, ItemStack stack) {
            if (predicates.size() <= 1) {
                return predicates.isEmpty() || test(predicates.get(0), stack);
            }
            List<Set<ResourceLocation>> left = new ArrayList<>(predicates);
            for (int i = 0; i < inventory.m_6643_() && !left.isEmpty(); i++) {
                ItemStack held = inventory.m_8020_(i);
                left.removeIf(ids -> test(ids, held));
            }
            return left.isEmpty();
        }
    }
}
