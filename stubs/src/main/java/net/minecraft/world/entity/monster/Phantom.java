// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Phantom (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob implements Enemy {
    private int size;

    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }

    public void m_33108_(int size) {
        this.size = Math.max(0, Math.min(64, size));
        // Unlike Minecraft, attack damage isn't set to 6 plus the size.
        this.m_6210_();
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }
}
