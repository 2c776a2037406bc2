// Stand-in for Minecraft 1.20.1's net.minecraft.world.Difficulty (plain replacement; the real game can't be had here).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum Difficulty implements StringRepresentable {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int m_19028_() {
        return this.id;
    }

    public Component m_19033_() {
        return Component.m_237115_("options.difficulty." + this.key);
    }

    public static Difficulty m_19029_(int id) {
        return values()[Math.floorMod(id, values().length)];
    }

    public String m_19036_() {
        return this.key;
    }

    @Override
    public String m_7912_() {
        return this.key;
    }
}
