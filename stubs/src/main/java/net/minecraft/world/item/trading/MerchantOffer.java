// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.trading.MerchantOffer (plain replacement; the real game can't be had here).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** A trade: up to two costs, a result, and its uses. */
public class MerchantOffer {
    /**
     * Unlike the game's offer, this one keeps no demand, special price or reward-experience flag,
     * so the cost never moves from the base cost.
     */
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, ItemStack.f_41583_, result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack m_45352_() {
        return this.baseCostA;
    }

    public ItemStack m_45364_() {
        return this.costB;
    }

    public ItemStack m_45368_() {
        return this.result;
    }

    public int m_45371_() {
        return this.uses;
    }

    public int m_45373_() {
        return this.maxUses;
    }

    public int m_45379_() {
        return this.xp;
    }

    public float m_45378_() {
        return this.priceMultiplier;
    }

    public void m_45374_() {
        ++this.uses;
    }

    public boolean m_45380_() {
        return this.uses >= this.maxUses;
    }
}
