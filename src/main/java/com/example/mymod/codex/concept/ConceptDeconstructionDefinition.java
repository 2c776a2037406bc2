/*
 * Describes one deconstructible concept entry: which stacks it accepts and how its per-level
 * translation keys are built.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.LegacyChoice.LegacyChoices;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ConceptDeconstructionDefinition(
        String entryId,
        int maxAttunement,
        TagKey<Item> ingredientTag,
        String translationPrefix
) {
    /**
     * Rejects a stack when m_41619_ is true, when m_204117_ fails for ingredientTag, or when
     * LegacyChoices marks the stack as legacy.
     */
    public boolean accepts(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_204117_(ingredientTag)
                && !LegacyChoices.isLegacy(stack);
    }

    /**
     * With prefix codex.fantasyweapons.concept.paladin, level 2 gives
     * codex.fantasyweapons.concept.paladin.level.2.title. The level is not checked against
     * maxAttunement.
     */
    public String levelTitleKey(int level) {
        return translationPrefix + ".level." + level + ".title";
    }

    public String levelBodyKey(int level) {
        return translationPrefix + ".level." + level + ".body";
    }
}
