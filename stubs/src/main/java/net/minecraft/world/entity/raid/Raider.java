// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.raid.Raider (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class Raider extends Monster {
    private boolean patrolLeader;

    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public boolean m_33067_() {
        return this.patrolLeader;
    }

    public void m_33075_(boolean leader) {
        this.patrolLeader = leader;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The game keeps PatrolLeader in PatrollingMonster and also saves Wave, CanJoinRaid and
        // RaidId here.
        tag.m_128379_("PatrolLeader", this.patrolLeader);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.patrolLeader = tag.m_128471_("PatrolLeader");
    }
}
