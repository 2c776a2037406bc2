/*
 * Places each king-guard skeleton that joins a server level on a scoreboard team picked per owner
 * and sets that team's collision rule. The team is the encounter's collision team when
 * NewKingEncounterManager gives one, with rule NEVER, otherwise a prefixed per-owner team with
 * PUSH_OTHER_TEAMS. On leave, the skeleton is removed only if no other tracked instance with its
 * UUID remains and its team name carries the prefix.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;

import java.util.UUID;

import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Puts king guard skeletons on per-owner scoreboard teams to control their collisions. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionCollisionHandler {
    private static final String TEAM_PREFIX = "fw";

    private LegionCollisionHandler() {}

    @SubscribeEvent
    public static void onGuardJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Skeleton skeleton)) return;
        if (!skeleton.getPersistentData().m_128471_("IsKingGuard")) return;

        ServerScoreboard scoreboard = level.m_7654_().m_129896_();
        String name = teamName(skeleton);
        PlayerTeam team = scoreboard.m_83489_(name);
        // A missing team is created; the rule is set on every join, so an existing team follows
        // the owner's current encounter state.
        if (team == null) team = scoreboard.m_83492_(name);
        team.m_83344_(NewKingEncounterManager.collisionTeamNameForOwner(ownerId(skeleton)).isPresent()
                ? Team.CollisionRule.NEVER : Team.CollisionRule.PUSH_OTHER_TEAMS);
        scoreboard.m_6546_(skeleton.m_6302_(), team);
    }

    @SubscribeEvent
    public static void onGuardLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Skeleton skeleton)) return;
        if (!skeleton.getPersistentData().m_128471_("IsKingGuard")) return;
        // Another tracked instance of this guard is still loaded; keep its team membership.
        if (KingGuardTracker.find(skeleton.m_20148_()).filter(guard -> guard != skeleton).isPresent()) {
            return;
        }
        ServerScoreboard scoreboard = level.m_7654_().m_129896_();
        PlayerTeam team = scoreboard.m_83500_(skeleton.m_6302_());
        // Only prefixed teams are left, so memberships in teams whose names lack the prefix stay
        // in place.
        if (team != null && team.m_5758_().startsWith(TEAM_PREFIX))
            scoreboard.m_6519_(skeleton.m_6302_(), team);
    }

    private static String teamName(Skeleton skeleton) {
        UUID owner = ownerId(skeleton);
        return NewKingEncounterManager.collisionTeamNameForOwner(owner).orElseGet(() ->
                TEAM_PREFIX + owner.toString().replace("-", "").substring(0, 14));
    }

    private static UUID ownerId(Skeleton skeleton) {
        // Without an OwnerUUID tag the guard's own UUID is used, so an unowned guard gets a team
        // of its own.
        return skeleton.getPersistentData().m_128403_("OwnerUUID")
                ? skeleton.getPersistentData().m_128342_("OwnerUUID")
                : skeleton.m_20148_();
    }
}
