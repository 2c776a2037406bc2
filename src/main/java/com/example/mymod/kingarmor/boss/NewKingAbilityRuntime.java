/*
 * Static entry points that other boss code calls to cancel every ability of an encounter, to clear
 * meteor and cavalry state plus leftover temporary horses from an arena box, and to ask whether an
 * entity has super armor or meteor protection. Each query ORs the active-state checks of several
 * separate handlers, so adding an ability means adding it here too.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.prototype.ProtoArt;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;

/** Shared entry points for the new king's ability handlers. */
final class NewKingAbilityRuntime {
    private NewKingAbilityRuntime() {}

    /** Cancels every ability running for the encounter. */
    static void cancelEncounter(UUID encounterId) {
        // Cancellation is keyed by encounter id and goes to six handlers; one left out here keeps
        // running after the encounter ends.
        DungeonMeteorFallAbility.cancelEncounter(encounterId);
        NewKingChampionAbilityRuntime.cancelEncounter(encounterId);
        NewKingWarStompAbility.cancelEncounter(encounterId);
        BlazingSunLeapHandler.cancelEncounter(encounterId);
        IronCavalryHandler.cancelEncounter(encounterId);
        LoneKingAbilityDirector.cancel(encounterId);
    }

    static void cleanupArenaMounts(ServerLevel level, AABB arena) {
        // Handlers are cancelled in the area before their horses are removed below.
        MeteorFallHandler.cancelInArea(level, arena);
        PlayerMeteorFallHandler.cancelInArea(level, arena);
        IronCavalryHandler.cancelInArea(level, arena);
        for (Horse mount : level.m_6443_(Horse.class, arena, NewKingAbilityRuntime::isTemporaryMeteorMount)) {
            // Any rider returned by m_6688_ is detached with m_8127_ before the horse is removed
            // with m_146870_.
            if (mount.m_6688_() != null) mount.m_6688_().m_8127_();
            mount.m_146870_();
        }
    }

    private static boolean isTemporaryMeteorMount(Horse horse) {
        CompoundTag data = horse.getPersistentData();
        // A horse counts as temporary if any of the three mount flags is true, if the encounter
        // key is present at all, or if NoDrops and IsKingGuard are both true; && binds tighter
        // than ||, so that last pair is tested together.
        return data.m_128471_("fantasyweapons:meteor_fall_mount")
                || data.m_128471_("fantasyweapons:player_meteor_fall_mount")
                || data.m_128471_("fantasyweapons:iron_cavalry_mount")
                || data.m_128403_("fantasyweapons:new_king_encounter")
                || data.m_128471_("NoDrops") && data.m_128471_("IsKingGuard");
    }

    /** Whether an active ability gives the entity super armor. */
    static boolean hasSuperArmor(LivingEntity target) {
        // A golem counts only while its art is something other than ProtoArt.NONE.
        if (DungeonMeteorFallAbility.isActive(target)
                || target instanceof ArenaGodforgerEntity golem && golem.art() != ProtoArt.NONE) return true;
        if (NewKingChampionAbilityRuntime.hasSuperArmor(target)
                || BlazingSunLeapHandler.isActive(target)
                || IronCavalryHandler.isActive(target)) return true;
        // War stomp and poise are checked only when the target is the boss itself.
        return target instanceof NewKingBossEntity boss
                && (NewKingWarStompAbility.isActive(boss) || LoneKingAbilityDirector.hasPoise(boss));
    }

    /** Whether the entity is protected by an active meteor fall. */
    static boolean hasMeteorProtection(LivingEntity target) {
        // Only the dungeon meteor fall grants this protection; the other meteor handlers are not
        // consulted.
        return DungeonMeteorFallAbility.isActive(target);
    }
}
