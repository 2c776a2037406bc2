// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobType (plain replacement; the real game can't be had here).
package net.minecraft.world.entity;

public class MobType {
    /**
     * Only two constants exist here, while the game's MobType has five.
     */
    public static final MobType f_21640_ = new MobType();
    public static final MobType f_21641_ = new MobType();
}
