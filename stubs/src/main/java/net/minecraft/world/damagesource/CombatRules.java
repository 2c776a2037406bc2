// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.CombatRules (plain replacement; the real game can't be had here).
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;

public class CombatRules {
    public static float m_19272_(float damage, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.m_14036_(armor - damage / f, armor * 0.2F, 20.0F);
        return damage * (1.0F - g / 25.0F);
    }

}
