/*
 * Reads and writes cooldown deadlines kept as skill timers in the player-data capability, keyed by
 * the string constants below. migrate pulls deadlines stored earlier in the player's persistent
 * NBT, at the top level or under nested PlayerPersisted compounds, into the capability and deletes
 * the old tag entries. It is called on login and before a cloned player's data is copied.
 */
package com.example.mymod.playerdata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class PersistedCooldowns {
    /**
     * Only this deadline had a different legacy key; the others below are read from the persistent
     * tag under the same string they use as a timer slot.
     */
    public static final String UNYIELDING_SAVE = "unyielding_chestplate_cooldown_until";
    public static final String CLOAK_SNEAK = "mymod:cloak_cd_a";
    public static final String CLOAK_HURT = "mymod:cloak_cd_b";
    public static final String PROTECTIVE_LEAP = "mymod:protective_leap_cooldown";
    public static final String LEGION_FULL_MOON = "fantasyweapons:legion_full_moon_ready_at";
    public static final String YUESHEN_ULTIMATE = "fantasyweapons:yueshen_ultimate_ready_at";
    public static final String IRON_CAVALRY = "fantasyweapons:iron_cavalry_ready_at";
    public static final String MOUNTED_ULTIMATE_SHARED = "fantasyweapons:mounted_ultimate_shared_ready_at";
    public static final String UNFALLING_GLAIVE_EMPTY_LIFT = "fantasyweapons:unfalling_glaive_empty_lift";
    public static final String GUANLAN_STILL = "fantasyweapons:guanlan_still";
    public static final String LANCE_SKILL = "fantasyweapons:lance_skill";

    private static final String LEGACY_UNYIELDING_SAVE = "UnyieldingChestplateCooldown";

    private PersistedCooldowns() {}

    /**
     * Returns 0 when the capability is absent or the slot was never set.
     */
    public static long deadline(ServerPlayer player, String key) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getSkillTimer(key))
                .orElse(0L);
    }

    public static void setDeadline(ServerPlayer player, String key, long deadline) {
        // Passes false for sync, so a new deadline is not sent to clients by this call.
        PlayerDataAccess.update(player, data -> data.setSkillTimer(key, deadline), false);
    }

    static void migrate(ServerPlayer player, PlayerData data) {
        CompoundTag pd = player.getPersistentData();
        // now comes from the player's own level, while serverNow comes through f_8924_; each
        // legacy key is compared against the clock it was written with, so the two are not
        // interchangeable.
        long now = player.m_9236_().m_46467_();
        migrateLegacy(pd, data, LEGACY_UNYIELDING_SAVE, UNYIELDING_SAVE, now);
        migrateLegacy(pd, data, CLOAK_SNEAK, CLOAK_SNEAK, now);
        migrateLegacy(pd, data, CLOAK_HURT, CLOAK_HURT, now);
        migrateLegacy(pd, data, PROTECTIVE_LEAP, PROTECTIVE_LEAP, now);

        long serverNow = player.f_8924_.m_129783_().m_46467_();
        CompoundTag persisted = pd.m_128469_("PlayerPersisted");
        // These two read a "cooldown" entry from per-item compounds nested under PlayerPersisted,
        // not from the top-level tag.
        migrateLegacy(persisted.m_128469_("fantasyweapons:guanlan"), data,
                "cooldown", GUANLAN_STILL, serverNow);
        migrateLegacy(persisted.m_128469_("fantasyweapons:we_can_change_everything"), data,
                "cooldown", LANCE_SKILL, serverNow);

        migrateLegacy(pd, data, LEGION_FULL_MOON, LEGION_FULL_MOON, serverNow);
        migrateLegacy(pd, data, YUESHEN_ULTIMATE, YUESHEN_ULTIMATE, serverNow);
        migrateLegacy(pd, data, IRON_CAVALRY, IRON_CAVALRY, now);
        migrateLegacy(pd, data, MOUNTED_ULTIMATE_SHARED, MOUNTED_ULTIMATE_SHARED, now);
    }

    // Moves a still-running legacy deadline into the capability and drops the legacy tag entry.
    static void migrateLegacy(CompoundTag source, PlayerData data, String legacyKey,
            String slot, long now) {
        if (!source.m_128441_(legacyKey)) return;
        long legacyValue = source.m_128454_(legacyKey);
        // With now 1000 and a legacy value of 1200, the value is copied only if the slot is still
        // 0; a timer already in the capability wins, and a value of 1000 or less has expired and
        // is not copied.
        if (legacyValue > now && data.getSkillTimer(slot) == 0L) {
            data.setSkillTimer(slot, legacyValue);
        }
        // Removed in every case, even when nothing was copied, so a later migrate cannot bring
        // back an old deadline.
        source.m_128473_(legacyKey);
    }
}
