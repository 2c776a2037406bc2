// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private final Supplier<Block> block;

    public BlockItem(Block block, Item.Properties properties) {
        this(() -> block, properties);
    }

    /** The block is looked up when first asked, so the game's items need not load the blocks first. */
    BlockItem(Supplier<Block> block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    /** setBlockEntityData: what a placed block entity of the type will load, kept under "BlockEntityTag". */
    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        tag.m_128473_("id");
        if (tag.m_128456_()) {
            stack.m_41749_("BlockEntityTag");
            return;
        }
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        // An unregistered type just gets no "id" here, where vanilla fails.
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }
        stack.m_41700_("BlockEntityTag", tag);
    }

    public Block m_40614_() {
        return this.block.get();
    }
}
