// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownTrident (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    private ItemStack tridentItem = new ItemStack(Items.f_42713_);
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity shooter, ItemStack stack) {
        super(EntityType.f_20487_, shooter, level);
        this.tridentItem = stack.m_41777_();
    }

    @Override
    protected ItemStack m_7941_() {
        return this.tridentItem.m_41777_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = this.m_19749_();
        this.dealtDamage = true;
        // This stub always deals a flat 8. The game adds the item's enchantment bonus against the
        // target, and may strike channeling lightning and play a hit sound.
        if (target.m_6469_(this.m_269291_().m_269525_(this, owner == null ? this : owner), 8.0F)) {
            if (owner instanceof LivingEntity living) {
                living.m_21335_(target);
            }
        }
        this.m_20256_(this.m_20184_().m_82542_(-0.01D, -0.1D, -0.01D));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Trident", this.tridentItem.m_41739_(new CompoundTag()));
        tag.m_128379_("DealtDamage", this.dealtDamage);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("Trident", 10)) {
            this.tridentItem = ItemStack.m_41712_(tag.m_128469_("Trident"));
        }
        this.dealtDamage = tag.m_128471_("DealtDamage");
    }
}
