// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootTable (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;

/** Pools of loot; rolling the table rolls each pool, then the global loot modifiers change the result. */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of());

    private final List<LootPool> pools;
    @Nullable
    private ResourceLocation lootTableId;

    LootTable(List<LootPool> pools) {
        this.pools = new ArrayList<>(pools);
    }

    /** lootTable */
    public static Builder m_79147_() {
        return new Builder();
    }

    /** Forge: adds a pool (the table being loaded). */
    public void addPool(LootPool pool) {
        if (this == f_79105_) {
            throw new IllegalStateException("The empty loot table cannot take pools");
        }
        pools.add(pool);
    }

    /** Forge: the pool of that name, if any. */
    @Nullable
    public LootPool getPool(String name) {
        for (LootPool pool : pools) {
            if (name.equals(pool.getName())) {
                return pool;
            }
        }
        return null;
    }

    /** Forge: the table's id, set once when it is loaded. */
    public void setLootTableId(ResourceLocation id) {
        // A second id is silently ignored here; Forge throws IllegalStateException on a rename.
        if (lootTableId == null) {
            lootTableId = id;
        }
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    /** getRandomItems: every pool rolled, then the global loot modifiers */
    public ObjectArrayList<ItemStack> m_230922_(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool pool : pools) {
            pool.m_79053_(stack -> {
                if (!stack.m_41619_()) {
                    out.add(stack);
                }
            }, context);
        }
        // Stacks are passed on as rolled; the game runs the table's functions and splits stacks
        // over their maximum size.
        return lootTableId == null ? out : ForgeHooks.modifyLoot(lootTableId, out, context);
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        /** withPool */
        public Builder m_79161_(LootPool.Builder pool) {
            pools.add(pool.m_79082_());
            return this;
        }

        /** build */
        public LootTable m_79167_() {
            return new LootTable(pools);
        }
    }
}
