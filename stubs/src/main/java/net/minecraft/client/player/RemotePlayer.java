// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.RemotePlayer (plain replacement; the real game can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
