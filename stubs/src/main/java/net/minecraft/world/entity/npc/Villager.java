// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.Villager (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData m_7141_() {
        return this.villagerData;
    }

    /**
     * Just stored; Minecraft's also clears offers on profession change.
     */
    public void m_34375_(VillagerData data) {
        this.villagerData = data;
    }

}
