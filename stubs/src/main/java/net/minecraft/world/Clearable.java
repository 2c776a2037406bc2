// Stand-in for Minecraft 1.20.1's net.minecraft.world.Clearable (plain replacement; the real game can't be had here).
package net.minecraft.world;

import javax.annotation.Nullable;

public interface Clearable {
    void m_6211_();

    static void m_18908_(@Nullable Object object) {
        if (object instanceof Clearable clearable) {
            clearable.m_6211_();
        }
    }
}
