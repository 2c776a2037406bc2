// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerData (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.npc;

/**
 * Lacks the getters and level setter Minecraft's VillagerData has.
 */
public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerData m_35567_(VillagerType type) {
        return new VillagerData(type, this.profession, this.level);
    }

    public VillagerData m_35565_(VillagerProfession profession) {
        return new VillagerData(this.type, profession, this.level);
    }
}
