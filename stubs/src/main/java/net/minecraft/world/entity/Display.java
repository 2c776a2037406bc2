// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Display (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Display entities keep their display settings (transformation, billboard, block_state, item, text, ...) as the tag they were loaded from. */
public abstract class Display extends Entity {
    private CompoundTag data = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.data = tag.m_6426_();
    }

    /**
     * Writes back only loaded keys the caller has not set, so a display never loaded writes no
     * settings; the game writes every setting, defaults included.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        for (String key : this.data.m_128431_()) {
            if (!tag.m_128441_(key)) {
                tag.m_128365_(key, this.data.m_128423_(key).m_6426_());
            }
        }
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.f_41583_;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        public SlotAccess m_141942_(int slot) {
            return slot != 0 ? SlotAccess.f_147290_ : new SlotAccess() {
                @Override
                public ItemStack m_142196_() {
                    return ItemDisplay.this.itemStack;
                }

                @Override
                public boolean m_142104_(ItemStack stack) {
                    ItemDisplay.this.itemStack = stack;
                    return true;
                }
            };
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("item", this.itemStack.m_41739_(new CompoundTag()));
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            this.itemStack = ItemStack.m_41712_(tag.m_128469_("item"));
        }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
