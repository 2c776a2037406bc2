package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.codex.CodexEntries;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * The rarity tier of one warp card: star count, colours and label key. Legendary items
 * tagged {@link CodexEntries#MYTHIC} are MYTHIC, other legendary items LEGENDARY; the
 * rest follow the item rarity.
 */
enum WarpTier {
    /**
     * Declaration order is rank order, best first. best() compares ordinals, so reordering the
     * constants changes its result.
     */
    MYTHIC(5, 0x9FE9FF, 0xE9FCFF, 0x0B2433, "gui.fantasyweapons.loot_token.tier.mythic"),
    LEGENDARY(5, 0xF6C453, 0xFFEBB0, 0x2E1D06, "gui.fantasyweapons.loot_token.tier.legendary"),
    EPIC(4, 0xB88CFF, 0xE8DAFF, 0x1E0F38, "gui.fantasyweapons.loot_token.tier.epic"),
    RARE(3, 0x6FA8FF, 0xD7E7FF, 0x0C1C38, "gui.fantasyweapons.loot_token.tier.rare"),
    COMMON(3, 0x8FA2B8, 0xDCE4EE, 0x121A26, "gui.fantasyweapons.loot_token.tier.common");

    final int stars;
    final int color;
    final int light;
    final int deep;
    final String labelKey;

    WarpTier(int stars, int color, int light, int deep, String labelKey) {
        this.stars = stars;
        this.color = color;
        this.light = light;
        this.deep = deep;
        this.labelKey = labelKey;
    }

    /**
     * True only for MYTHIC and LEGENDARY.
     */
    boolean fiveStar() {
        return stars >= 5;
    }

    static WarpTier of(ItemStack stack) {
        // An empty stack counts as COMMON.
        if (stack.m_41619_()) {
            return COMMON;
        }
        if (LootTokenPools.isLegendary(stack)) {
            return stack.m_204117_(CodexEntries.MYTHIC) ? MYTHIC : LEGENDARY;
        }
        Rarity rarity = stack.m_41791_();
        if (rarity == Rarity.EPIC) {
            return EPIC;
        }
        if (rarity == Rarity.RARE) {
            return RARE;
        }
        return COMMON;
    }

    /** The best tier in a batch, never lower than RARE. */
    static WarpTier best(Iterable<ItemStack> stacks) {
        WarpTier best = COMMON;
        for (ItemStack stack : stacks) {
            WarpTier tier = of(stack);
            if (tier.ordinal() < best.ordinal()) {
                best = tier;
            }
        }
        // An empty batch, or one holding only COMMON items, reports RARE. COMMON and RARE both
        // show three stars.
        return best == COMMON ? RARE : best;
    }
}
