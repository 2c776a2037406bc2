// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.PlayerInfo (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

/** A tab-list entry: profile, game mode and latency as the server reports them. */
public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    /**
     * Nothing here sets the latency, so it always stays 0; the game's entry takes it from the
     * server's player-info updates.
     */
    private int latency;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }

    public GameType m_105325_() {
        return gameMode;
    }

    public void m_105317_(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int m_105330_() {
        return latency;
    }

    /**
     * Always the id's default skin; the game's entry gives the profile's own skin once it has
     * loaded.
     */
    public ResourceLocation m_105337_() {
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }

    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(profile.getId());
    }
}
