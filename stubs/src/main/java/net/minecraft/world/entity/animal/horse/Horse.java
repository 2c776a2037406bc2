// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.Horse (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse implements VariantHolder<Variant> {
    private Variant variant = Variant.WHITE;
    private ItemStack armor = ItemStack.f_41583_;
    private ItemStack saddle = ItemStack.f_41583_;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public Variant m_28554_() {
        return this.variant;
    }

    public ItemStack m_30722_() {
        return this.armor;
    }

    @Override
    public boolean m_6741_() {
        return true;
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        if (slot == 400 || slot == 401) {
            return new SlotAccess() {
                @Override
                public ItemStack m_142196_() {
                    return slot == 400 ? Horse.this.saddle : Horse.this.armor;
                }

                @Override
                public boolean m_142104_(ItemStack stack) {
                    // Takes any stack and reports success; Minecraft accepts only a saddle or
                    // horse armor.
                    if (slot == 400) {
                        Horse.this.saddle = stack;
                    } else {
                        Horse.this.armor = stack;
                    }
                    return true;
                }
            };
        }
        return super.m_141942_(slot);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", this.variant.ordinal());
        if (!this.armor.m_41619_()) {
            tag.m_128365_("ArmorItem", this.armor.m_41739_(new CompoundTag()));
        }
        if (!this.saddle.m_41619_()) {
            tag.m_128365_("SaddleItem", this.saddle.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Whole int mod 7: stored 258 gives DARK_BROWN, while Minecraft reads the low byte as
        // color, giving CHESTNUT, and the next byte as markings.
        this.variant = Variant.values()[Math.floorMod(tag.m_128451_("Variant"), Variant.values().length)];
        this.armor = tag.m_128425_("ArmorItem", 10) ? ItemStack.m_41712_(tag.m_128469_("ArmorItem")) : ItemStack.f_41583_;
        this.saddle = tag.m_128425_("SaddleItem", 10) ? ItemStack.m_41712_(tag.m_128469_("SaddleItem")) : ItemStack.f_41583_;
    }
}
