// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Parrot (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;

public class Parrot extends TamableAnimal implements FlyingAnimal, VariantHolder<Parrot.Variant> {
    /**
     * This is kept in a plain field; the game stores the parrot variant in synced entity data.
     */
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public Variant m_28554_() {
        return this.variant;
    }

    public enum Variant {
        RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY
    }
}
