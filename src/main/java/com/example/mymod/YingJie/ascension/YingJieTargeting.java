/*
 * Decides whether a server player's ability may hit a given living entity, and remembers recent
 * player-versus-player fights so those players count as enemies for a while. isValidTarget first
 * runs exclusion checks: self, epilogue NPCs, alliances, owned legion members, the caster's tames,
 * and dungeon affiliation. It then splits into a player path through isEnemyPlayer and a
 * non-player path through isHostileNonPlayer. onPlayerCombat writes an expiry tick into
 * RECENT_COMBAT under an order-independent pair, and isEnemyPlayer reads it. The server tick
 * purges expired entries every 100 ticks, and server stop empties the map.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.legion.KingDiplomacyManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieTargeting
{
    /**
     * 20 × 60 = 1200 ticks, one minute at the standard 20 ticks per second.
     */
    private static final long PLAYER_HOSTILITY_TICKS = 20L * 60L;
    /**
     * Maps an unordered pair of player UUIDs to the game time up to which that pair counts as
     * hostile; one shared static map serves every caster.
     */
    private static final Map<PlayerPair, Long> RECENT_COMBAT = new HashMap<>();

    private YingJieTargeting()
    {
    }

    public static boolean isValidTarget(ServerPlayer caster, LivingEntity target, boolean bypassTargetLimits, boolean requireLineOfSight)
    {
        if (target == caster || !target.m_6084_() || target.m_213877_() || !target.m_6097_())
        {
            return false;
        }
        if (isPeacefulEpilogueNpc(target))
        {
            return false;
        }
        // The m_7307_ check runs in both directions, so a match from either side excludes the
        // target.
        if (target.m_7307_(caster) || caster.m_7307_(target))
        {
            return false;
        }
        if (EmberThroneTeamRules.areAllied(caster, target))
        {
            return false;
        }
        if (LegionRelations.isOwnedLegionMember(caster, target) || isOwnersTame(caster, target))
        {
            return false;
        }
        // ALLIED and ISOLATED both exclude the target, whatever the other checks would say.
        DungeonFaction.Relation affiliationRelation = DungeonAffiliations.relation(caster, target);
        if (affiliationRelation == DungeonFaction.Relation.ALLIED
                || affiliationRelation == DungeonFaction.Relation.ISOLATED)
        {
            return false;
        }
        // A HOSTILE affiliation accepts a non-player outright, subject only to the line-of-sight
        // check; a HOSTILE player still falls through to the normal player rule.
        if (affiliationRelation == DungeonFaction.Relation.HOSTILE && !(target instanceof Player))
        {
            return !requireLineOfSight || caster.m_142582_(target);
        }

        boolean valid;
        if (target instanceof Player playerTarget)
        {
            // Players are valid only when the caller passes bypassTargetLimits; without it no
            // player target ever passes.
            valid = bypassTargetLimits && isEnemyPlayer(caster, playerTarget);
        }
        else
        {
            valid = isHostileNonPlayer(caster, target);
        }

        return valid && (!requireLineOfSight || caster.m_142582_(target));
    }

    public static boolean isEnemyPlayer(ServerPlayer caster, Player other)
    {
        if (other == caster || other.m_5833_() || other.m_7500_() || other.m_7307_(caster)
                || caster.m_7307_(other))
        {
            return false;
        }
        if (EmberThroneTeamRules.areAllied(caster, other))
        {
            return false;
        }
        // When both players return a non-null m_5647_, they count as enemies without consulting
        // diplomacy or recent combat; the ally checks above have already removed allied cases.
        if (caster.m_5647_() != null && other.m_5647_() != null)
        {
            return true;
        }
        if (KingDiplomacyManager.isHostile(caster.m_20148_(), other.m_20148_(), caster.m_20194_()))
        {
            return true;
        }
        // The expiry tick itself still counts: after a hit at game time 5000 the stored value is
        // 6200, so the pair is hostile at 6200 but not at 6201.
        long now = caster.m_284548_().m_46467_();
        Long until = RECENT_COMBAT.get(PlayerPair.of(caster.m_20148_(), other.m_20148_()));
        return until != null && until >= now;
    }

    /**
     * Any one of these checks is enough: an Enemy instance, a mob whose m_5448_ is the caster, a
     * neutral mob whose m_6120_ holds the caster's UUID, or either m_21188_/m_21214_ link between
     * the two.
     */
    public static boolean isHostileNonPlayer(ServerPlayer caster, LivingEntity target)
    {
        if (target instanceof Enemy)
        {
            return true;
        }
        if (target instanceof Mob mob && mob.m_5448_() == caster)
        {
            return true;
        }
        if (target instanceof NeutralMob neutralMob
                && caster.m_20148_().equals(neutralMob.m_6120_()))
        {
            return true;
        }
        return target.m_21188_() == caster || caster.m_21214_() == target;
    }

    /**
     * Only tamables for which m_21824_ is true can match, and only when their owner is this player
     * or the owner's m_7307_ check against the player succeeds.
     */
    private static boolean isOwnersTame(ServerPlayer player, LivingEntity target)
    {
        if (target instanceof TamableAnimal tamable && tamable.m_21824_())
        {
            LivingEntity owner = tamable.m_269323_();
            return owner == player || (owner != null && owner.m_7307_(player));
        }
        return false;
    }

    /**
     * The epilogue variants of both boss entity types are never valid targets.
     */
    private static boolean isPeacefulEpilogueNpc(LivingEntity target)
    {
        return target instanceof OldKingdomLegionEntity oldGuard && oldGuard.isEpilogueNpc()
                || target instanceof NewKingBossEntity newKing && newKing.isEpilogueNpc();
    }

    /**
     * Lowest priority lets every other handler cancel the hurt first, and a cancelled hurt records
     * no combat.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerCombat(LivingHurtEvent event)
    {
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_())
        {
            return;
        }

        // Only a hit from one player on a different player is recorded, and only when the victim's
        // m_7307_ check against the attacker fails.
        if (!(event.getEntity() instanceof Player victim)
                || !(event.getSource().m_7639_() instanceof Player attacker)
                || victim == attacker
                || victim.m_7307_(attacker))
        {
            return;
        }

        long now = event.getEntity().m_9236_().m_46467_();
        // put overwrites any earlier entry, so each new hit restarts the one-minute window, and
        // the sorted pair makes it apply to both players alike.
        RECENT_COMBAT.put(PlayerPair.of(victim.m_20148_(), attacker.m_20148_()), now + PLAYER_HOSTILITY_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        // Purging runs once per 100 server ticks, in the END phase only.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0)
        {
            return;
        }

        long now = event.getServer().m_129783_().m_46467_();
        // Only entries strictly earlier than now are removed, which matches the inclusive check in
        // isEnemyPlayer.
        RECENT_COMBAT.values().removeIf(expiresAt -> expiresAt < now);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event)
    {
        // Emptying the map on stop keeps hostility from one server session out of the next one in
        // the same process.
        RECENT_COMBAT.clear();
    }

    private record PlayerPair(UUID first, UUID second)
    {
        private static PlayerPair of(UUID a, UUID b)
        {
            // Ordering the two UUIDs with compareTo makes of(a, b) and of(b, a) build equal
            // records, so the record's equals and hashCode serve as the unordered map key.
            return a.compareTo(b) <= 0 ? new PlayerPair(a, b) : new PlayerPair(b, a);
        }
    }
}
