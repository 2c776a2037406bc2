// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Fox (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;

public class Fox extends Animal implements VariantHolder<Fox.Type> {
    private Type type = Type.RED;

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_28464_(Type type) {
        this.type = type;
    }

    @Override
    public Type m_28554_() {
        return this.type;
    }

    public enum Type {
        RED, SNOW
    }
}
