// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodProperties (plain replacement; the real game can't be had here).
package net.minecraft.world.food;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean canAlwaysEat;
    private final List<Pair<MobEffectInstance, Float>> effects;

    private FoodProperties(int nutrition, float saturationModifier, boolean canAlwaysEat, List<Pair<MobEffectInstance, Float>> effects) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.canAlwaysEat = canAlwaysEat;
        this.effects = effects;
    }

    public int m_38744_() {
        return this.nutrition;
    }

    public float m_38745_() {
        return this.saturationModifier;
    }

    /** canAlwaysEat: eaten even when the eater isn't hungry */
    public boolean m_38747_() {
        return this.canAlwaysEat;
    }

    /** getEffects: each effect with the chance that eating gives it */
    public List<Pair<MobEffectInstance, Float>> m_38749_() {
        return this.effects;
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private final List<Pair<MobEffectInstance, Float>> effects = new ArrayList<>();

        public Builder m_38760_(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder m_38758_(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public Builder m_38765_() {
            this.canAlwaysEat = true;
            return this;
        }

        /** effect: given with that chance when eaten */
        public Builder m_38762_(MobEffectInstance effect, float chance) {
            this.effects.add(Pair.of(effect, chance));
            return this;
        }

        public FoodProperties m_38767_() {
            // The game's properties also hold meat and fast-eating flags, set by its builder's
            // meat() and fast(). This stub has neither.
            return new FoodProperties(this.nutrition, this.saturationModifier, this.canAlwaysEat, List.copyOf(this.effects));
        }
    }
}
