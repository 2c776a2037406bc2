// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.critereon.NbtPredicate (plain replacement; the real game can't be had here).
package net.minecraft.advancements.critereon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;

/** Passes for an entity whose saved data holds the given tag. */
public class NbtPredicate {
    public static final NbtPredicate f_57471_ = new NbtPredicate(null);

    private final CompoundTag tag;

    public NbtPredicate(CompoundTag tag) {
        this.tag = tag;
    }

    public boolean m_57483_(Entity entity) {
        // Unlike the game, a player's selected item is not added to the compared tag.
        return tag == null || NbtUtils.m_129235_(tag, entity.m_20240_(new CompoundTag()), true);
    }
}
