// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Team (plain replacement; the real game can't be had here).
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public boolean m_83536_(Team other) {
        return other != null && this == other;
    }

    public abstract String m_5758_();

    public abstract boolean m_6260_();

    public abstract CollisionRule m_7156_();

    public abstract Collection<String> m_6809_();

    public enum CollisionRule {
        ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM
    }
}
