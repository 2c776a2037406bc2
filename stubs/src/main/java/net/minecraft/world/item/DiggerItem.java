// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DiggerItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mining never wears this tool and m_8096_ stays false; the game's DiggerItem loses one durability
 * per nonzero-hardness block and suits its tagged blocks within its tier.
 */
public class DiggerItem extends TieredItem implements Vanishable {
    private final TagKey<Block> blocks;
    protected final float f_40980_;
    private final float attackDamageBaseline;
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public DiggerItem(float attackDamage, float attackSpeed, Tier tier, TagKey<Block> blocks, Item.Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
        this.f_40980_ = tier.m_6624_();
        this.attackDamageBaseline = attackDamage + tier.m_6631_();
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", this.attackDamageBaseline, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", attackSpeed, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    public float m_40983_() {
        return this.attackDamageBaseline;
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        return state.m_204336_(this.blocks) ? this.f_40980_ : 1.0F;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        stack.m_41622_(2, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        return true;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }
}
