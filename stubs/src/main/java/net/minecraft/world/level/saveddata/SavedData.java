// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.SavedData (plain replacement; the real game can't be had here).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data a level keeps beside its chunks; the stand-in keeps it in memory (it marks itself dirty when changed). */
public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() {
        m_77760_(true);
    }

    /** setDirty(boolean) */
    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }
}
