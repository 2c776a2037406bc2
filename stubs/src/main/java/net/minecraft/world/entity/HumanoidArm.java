// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.HumanoidArm (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm m_20828_() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
