// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.EnderMan (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster implements NeutralMob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @javax.annotation.Nullable
    private net.minecraft.world.level.block.state.BlockState carriedBlock;

    public void m_32521_(@javax.annotation.Nullable net.minecraft.world.level.block.state.BlockState state) {
        this.carriedBlock = state;
    }

    private int remainingPersistentAngerTime;
    @javax.annotation.Nullable
    private java.util.UUID persistentAngerTarget;

    @Override
    public int m_6784_() {
        return this.remainingPersistentAngerTime;
    }

    @Override
    public void m_7870_(int time) {
        this.remainingPersistentAngerTime = time;
    }

    @Override
    public java.util.UUID m_6120_() {
        return this.persistentAngerTarget;
    }

    @Override
    public void m_6925_(java.util.UUID target) {
        this.persistentAngerTarget = target;
    }

    @Override
    public void m_6825_() {
        // Gives 400 to 799 ticks, where Minecraft's range is 400 to 780.
        this.m_7870_(400 + this.m_217043_().m_188503_(400));
    }
}
