/*
 * Marks a target with a brand kept in its persistent data as the owner's UUID plus an expiry game
 * time 100 ticks after apply. isActive is true only when both entries exist, the expiry is still
 * ahead, and the owner matches. Expired brands are removed when checked. Calling apply again
 * overwrites the owner and restarts the duration.
 */
package com.example.mymod.GoldenRush;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class GoldenRushBrand {
    private static final String BRAND_OWNER = "fantasyweapons:golden_rush_brand_owner";
    private static final String BRAND_EXPIRES = "fantasyweapons:golden_rush_brand_expires";
    private static final int DURATION_TICKS = 100;

    private GoldenRushBrand() {
    }

    public static boolean isActive(LivingEntity target, UUID owner, long gameTime) {
        CompoundTag tag = target.getPersistentData();
        // Returns false unless both the owner and expiry entries are present.
        if (!tag.m_128403_(BRAND_OWNER) || !tag.m_128441_(BRAND_EXPIRES)) {
            return false;
        }
        // The expiry is exclusive. A brand applied at time 500 stores 600, and a check at 600
        // clears it and returns false.
        if (tag.m_128454_(BRAND_EXPIRES) <= gameTime) {
            clear(target);
            return false;
        }
        // A live brand from a different owner returns false here but is kept.
        return owner.equals(tag.m_128342_(BRAND_OWNER));
    }

    public static void apply(LivingEntity target, ServerPlayer owner, long gameTime) {
        CompoundTag tag = target.getPersistentData();
        tag.m_128362_(BRAND_OWNER, owner.m_20148_());
        tag.m_128356_(BRAND_EXPIRES, gameTime + DURATION_TICKS);
    }

    private static void clear(LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        tag.m_128473_(BRAND_OWNER);
        tag.m_128473_(BRAND_EXPIRES);
    }
}
