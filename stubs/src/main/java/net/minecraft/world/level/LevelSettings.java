// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelSettings (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** The settings a new world is created with. */
public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands,
            GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.difficulty = difficulty;
        this.allowCommands = allowCommands;
        this.gameRules = gameRules;
        this.dataConfiguration = dataConfiguration;
    }

    /** levelName */
    public String m_46917_() {
        return levelName;
    }

    /** gameType */
    public GameType m_46929_() {
        return gameType;
    }

    /** hardcore */
    public boolean m_46930_() {
        return hardcore;
    }

    /** difficulty */
    public Difficulty m_46931_() {
        return difficulty;
    }

    /** allowCommands */
    public boolean m_46932_() {
        return allowCommands;
    }

    /** gameRules */
    public GameRules m_46933_() {
        return gameRules;
    }

    /** getDataConfiguration */
    public WorldDataConfiguration m_246291_() {
        return dataConfiguration;
    }
}
