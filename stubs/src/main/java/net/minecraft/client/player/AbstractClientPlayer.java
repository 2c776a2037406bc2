// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer (plain replacement; the real game can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;
    private PlayerInfo playerInfo;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_108545_ = level;
    }

    protected PlayerInfo m_108558_() {
        // Unlike the game, which asks the client connection for player info without checking it
        // for null, this stub gives null when there is no connection, so spectator and creative
        // checks read false and the skin and model type fall back to the uuid-based default.
        if (playerInfo == null && Minecraft.m_91087_().m_91403_() != null) {
            playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(m_20148_());
        }
        return playerInfo;
    }

    @Override
    public boolean m_5833_() {
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == GameType.CREATIVE;
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : info.m_105337_();
    }

    public String m_108564_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : info.m_105336_();
    }
}
