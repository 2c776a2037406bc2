/*
 * Defines an axe item, with tier and stats supplied by the caller, that can set its target on fire
 * when it hits and shows a translated tooltip split into several plain lines.
 */
package com.example.mymod.adventurer.weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class IncendiaryAxe extends AxeItem {
    public IncendiaryAxe(Tier tier, float attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // A roll from the target level's f_46441_ below 0.55 calls m_20254_ with 5 on the target.
        // This happens before the normal hit handling runs.
        if (target.m_9236_().f_46441_.m_188501_() < 0.55f) {
            target.m_20254_(5);
        }
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        String rawTooltip = Component.m_237115_(
                "tooltip.fantasyweapons.incendiary_axe.effect"
        ).getString();

        // The translation uses a literal "\n" sequence to mark line breaks
        String[] lines = rawTooltip.split("\\\\n");

        // Each piece becomes its own literal line, so styling from the translated component is
        // lost through getString. A string without the sequence yields one line.
        for (String line : lines) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
