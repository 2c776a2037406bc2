// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.PlayerTeam (plain replacement; the real game can't be had here).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        // The scoreboard is ignored, so changes notify nobody, unlike the game's team, which
        // reports them to its scoreboard.
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public Collection<String> m_6809_() {
        return players;
    }

    @Override
    public boolean m_6260_() {
        return allowFriendlyFire;
    }

    public void m_83355_(boolean allow) {
        allowFriendlyFire = allow;
    }

    @Override
    public CollisionRule m_7156_() {
        return collisionRule;
    }

    public void m_83344_(CollisionRule rule) {
        collisionRule = rule;
    }
}
