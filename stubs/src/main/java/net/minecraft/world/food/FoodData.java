// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData (plain replacement; the real game can't be had here).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + this.foodLevel, 20);
        this.saturationLevel = Math.min(this.saturationLevel + food * saturationModifier * 2.0F, this.foodLevel);
    }

    public void m_38710_(Player player) {
        if (this.exhaustionLevel > 4.0F) {
            this.exhaustionLevel -= 4.0F;
            if (this.saturationLevel > 0.0F) {
                this.saturationLevel = Math.max(this.saturationLevel - 1.0F, 0.0F);
            } else {
                // Hunger is lost here even on Peaceful, unlike the game.
                this.foodLevel = Math.max(this.foodLevel - 1, 0);
            }
        }
        // The game also heals every 10 ticks at full food with saturation left, and checks the
        // naturalRegeneration rule. This stub does neither.
        if (this.foodLevel >= 18 && player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_()) {
            ++this.tickTimer;
            if (this.tickTimer >= 80) {
                player.m_5634_(1.0F);
                this.m_38703_(6.0F);
                this.tickTimer = 0;
            }
        } else if (this.foodLevel <= 0) {
            ++this.tickTimer;
            if (this.tickTimer >= 80) {
                // Starving here stops above 10 health on every difficulty, unlike the game on
                // Normal and Hard.
                if (player.m_21223_() > 10.0F) {
                    player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
                }
                this.tickTimer = 0;
            }
        } else {
            this.tickTimer = 0;
        }
    }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            this.foodLevel = tag.m_128451_("foodLevel");
            this.tickTimer = tag.m_128451_("foodTickTimer");
            this.saturationLevel = tag.m_128457_("foodSaturationLevel");
            this.exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", this.foodLevel);
        tag.m_128405_("foodTickTimer", this.tickTimer);
        tag.m_128350_("foodSaturationLevel", this.saturationLevel);
        tag.m_128350_("foodExhaustionLevel", this.exhaustionLevel);
    }

    public int m_38702_() {
        return this.foodLevel;
    }

    public void m_38703_(float exhaustion) {
        this.exhaustionLevel = Math.min(this.exhaustionLevel + exhaustion, 40.0F);
    }

    public float m_150380_() {
        return this.exhaustionLevel;
    }

    public void m_150378_(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }

    public float m_38722_() {
        return this.saturationLevel;
    }

    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }
}
