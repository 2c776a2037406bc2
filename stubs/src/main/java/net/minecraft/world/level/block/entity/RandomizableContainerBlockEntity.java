// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** A container block entity whose contents may come from a loot table when first opened. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getItems: the container's slots */
    protected abstract NonNullList<ItemStack> m_7086_();

    /** setLootTable: rolled into the container when it is first looked into (a seed of 0 rolls at random) */
    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.f_59605_ = lootTable;
        this.f_59606_ = seed;
    }

    /** unpackLootTable: rolls the loot table once, each stack into a random empty slot. */
    public void m_59640_(@Nullable Player player) {
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel level) || level.m_7654_() == null) {
            return;
        }
        RandomSource random = f_59606_ == 0L ? RandomSource.m_216327_() : RandomSource.m_216335_(f_59606_);
        LootContext.Builder context = new LootContext.Builder(level).m_230911_(random);
        if (player != null) {
            context.m_78972_(LootContextParams.f_81455_, player);
        }
        List<ItemStack> loot = level.m_7654_().m_278653_().m_278676_(f_59605_).m_230922_(context.create());
        f_59605_ = null;
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < m_7086_().size(); slot++) {
            if (m_7086_().get(slot).m_41619_()) {
                empty.add(slot);
            }
        }
        Collections.shuffle(empty, new java.util.Random(random.m_188505_()));
        for (ItemStack stack : loot) {
            if (!empty.isEmpty()) {
                m_7086_().set(empty.remove(empty.size() - 1), stack);
            }
        }
        m_6596_();
    }

    @Override
    public boolean m_7983_() {
        m_59640_(null);
        return m_7086_().stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        m_59640_(null);
        ItemStack taken = ContainerHelper.m_18969_(m_7086_(), slot, count);
        if (!taken.m_41619_()) {
            m_6596_();
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        m_59640_(null);
        return ContainerHelper.m_18966_(m_7086_(), slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.5D, f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        m_59640_(null);
        m_7086_().clear();
    }

    /** createMenu: a player looking in rolls the loot first */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id, net.minecraft.world.entity.player.Inventory inventory, Player player) {
        m_59640_(inventory.f_35978_);
        return m_6555_(id, inventory);
    }

    /** createMenu(id, inventory): the menu of this container */
    protected abstract net.minecraft.world.inventory.AbstractContainerMenu m_6555_(int id, net.minecraft.world.entity.player.Inventory inventory);

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (f_59605_ != null) {
            tag.m_128359_("LootTable", f_59605_.toString());
            if (f_59606_ != 0L) {
                tag.m_128356_("LootTableSeed", f_59606_);
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.f_59605_ = tag.m_128425_("LootTable", 8) ? ResourceLocation.m_135820_(tag.m_128461_("LootTable")) : null;
        this.f_59606_ = tag.m_128454_("LootTableSeed");
    }
}
