/*
 * Builds and recognises the barding for skill-summoned horses: armor() makes a new stack carrying
 * a true flag under MARK, and marked() tests for that flag, so any other stack of the same item
 * reads as unmarked.
 */
package com.example.mymod.kingarmor.relic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The barding put on the horses that skills summon (meteor falls, cavalry charges). It is plain
 * horse armour marked with a tag, so KingBardingLayer can draw the sun trim over it.
 */
public final class SkillBarding {
    private static final String MARK = "fantasyweapons:skill_barding";

    private SkillBarding() {
    }

    /** A fresh marked barding for a summoned horse. */
    public static ItemStack armor() {
        ItemStack stack = new ItemStack(Items.f_42651_);
        stack.m_41784_().m_128379_(MARK, true);
        return stack;
    }

    /** Whether a horse's armour slot holds the skill barding. */
    public static boolean marked(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag at all reads as unmarked.
        return tag != null && tag.m_128471_(MARK);
    }
}
