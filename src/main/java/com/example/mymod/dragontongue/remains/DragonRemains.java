/*
 * Counts how many of the four armour slots currently hold a RemainsArmorItem, reading the slots on
 * every call rather than any stored flag; wears tests one slot, worn sums it over SLOTS, and full
 * compares that sum to the array length.
 */
package com.example.mymod.dragontongue.remains;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * 寒区龙遗物（sorach_remains）的穿戴读取 —— 加成一律看"当前装备了几件"，
 * 直接读装备槽，不依赖任何 NBT 标志。
 */
public final class DragonRemains {

    private DragonRemains() {}

    /**
     * Only these four slots are counted, so worn stays within 0..4 and full needs all four.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** 该槽位穿着这套遗物的某一件吗？ */
    public static boolean wears(LivingEntity entity, EquipmentSlot slot) {
        return entity.m_6844_(slot).m_41720_() instanceof RemainsArmorItem;
    }

    /** 穿戴件数 0..4。 */
    public static int worn(LivingEntity entity) {
        int n = 0;
        for (EquipmentSlot slot : SLOTS) {
            if (wears(entity, slot)) n++;
        }
        return n;
    }

    /** 套装四件全穿。 */
    public static boolean full(LivingEntity entity) {
        return worn(entity) == SLOTS.length;
    }
}
