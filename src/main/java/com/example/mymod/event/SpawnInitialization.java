/*
 * Sets a boolean flag once per entity and returns true only when it is newly set on an entity not
 * loaded from disk.
 */
package com.example.mymod.event;

import net.minecraft.nbt.CompoundTag;

final class SpawnInitialization {
    private SpawnInitialization() {
    }

    static boolean claim(CompoundTag persistentData, String key, boolean loadedFromDisk) {
        if (persistentData.m_128471_(key)) {
            return false;
        }
        persistentData.m_128379_(key, true);
        return !loadedFromDisk;
    }
}
