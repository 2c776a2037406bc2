// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Scoreboard (plain replacement; the real game can't be had here).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name and each member's (player or entity scoreboard name) team. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) {
        return teamsByName.get(name);
    }

    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    /**
     * Removes the team and its members' entries and nothing more; the game's Scoreboard then also
     * calls its onTeamRemoved hook, which the server scoreboard uses to tell clients, and this
     * stub has no such hook.
     */
    public void m_83475_(PlayerTeam team) {
        teamsByName.remove(team.m_5758_());
        for (String member : team.m_6809_()) {
            teamsByPlayer.remove(member);
        }
    }

    public boolean m_6546_(String member, PlayerTeam team) {
        if (m_83500_(member) != null) {
            m_83495_(member);
        }
        teamsByPlayer.put(member, team);
        return team.m_6809_().add(member);
    }

    public boolean m_83495_(String member) {
        PlayerTeam team = m_83500_(member);
        if (team == null) {
            return false;
        }
        m_6519_(member, team);
        return true;
    }

    public void m_6519_(String member, PlayerTeam team) {
        if (m_83500_(member) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(member);
        team.m_6809_().remove(member);
    }

    public PlayerTeam m_83500_(String member) {
        return teamsByPlayer.get(member);
    }
}
