// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BannerBlockEntity (plain replacement; the real game can't be had here).
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A banner's base colour and its pattern layers. */
public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    @Nullable
    private ListTag itemPatterns;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        // A state whose block is not an AbstractBannerBlock falls back to white here. Minecraft
        // casts the block, so it throws for such a state.
        this(pos, state, state.m_60734_() instanceof AbstractBannerBlock banner ? banner.m_48674_() : DyeColor.WHITE);
    }

    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.f_58935_, pos, state);
        this.baseColor = color;
    }

    /** getItemPatterns: the "Patterns" list of the stack's block entity data */
    @Nullable
    public static ListTag m_58487_(ItemStack stack) {
        CompoundTag data = stack.m_41737_("BlockEntityTag");
        return data != null && data.m_128425_("Patterns", 10) ? data.m_128437_("Patterns", 10).m_6426_() : null;
    }

    /** fromItem */
    public void m_58489_(ItemStack stack, DyeColor color) {
        // Unlike Minecraft's fromItem, this one does not take the stack's custom name.
        this.baseColor = color;
        this.itemPatterns = m_58487_(stack);
    }

    /** createPatterns: the base layer, then each known pattern of the list with its colour */
    public static List<Pair<Holder<BannerPattern>, DyeColor>> m_58484_(DyeColor base, @Nullable ListTag patterns) {
        List<Pair<Holder<BannerPattern>, DyeColor>> out = new ArrayList<>();
        out.add(Pair.of(BannerPatterns.holder(BannerPatterns.f_222726_), base));
        if (patterns != null) {
            for (int i = 0; i < patterns.size(); i++) {
                CompoundTag entry = patterns.m_128728_(i);
                // Only hashes registered in this stub's BannerPatterns resolve, so a layer with
                // any other hash is dropped.
                Holder<BannerPattern> pattern = BannerPatterns.byHash(entry.m_128461_("Pattern"));
                if (pattern != null) {
                    out.add(Pair.of(pattern, DyeColor.m_41053_(entry.m_128451_("Color"))));
                }
            }
        }
        return out;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (itemPatterns != null) {
            tag.m_128365_("Patterns", itemPatterns);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.itemPatterns = tag.m_128425_("Patterns", 10) ? tag.m_128437_("Patterns", 10) : null;
    }
}
