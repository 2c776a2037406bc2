// Stand-in for Forge 47's net.minecraftforge.common.loot.IGlobalLootModifier (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.loot;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /**
     * The "conditions" list of a loot modifier. Loot conditions themselves are not read by this
     * stand-in: an empty list decodes, a condition is refused with an error.
     */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<LootItemCondition>() {
        @Override
        public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T input) {
            return DataResult.error("loot conditions are not read by this stand-in");
        }
    }.listOf().xmap(list -> list.toArray(new LootItemCondition[0]), List::of);

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
