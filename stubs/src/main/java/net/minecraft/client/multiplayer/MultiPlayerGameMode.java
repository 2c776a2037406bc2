// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The local player's game mode and the client half of its actions (the player acts on its own level). */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public boolean m_105288_() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

    public void m_105279_(GameType gameMode) {
        this.localPlayerMode = gameMode;
    }

    /** Riding a horse, the inventory key opens the horse's inventory, which the server controls. */
    public boolean m_105292_() {
        return minecraft.f_91074_.m_20159_() && minecraft.f_91074_.m_20202_() instanceof AbstractHorse;
    }

    public void m_105223_(Player player, Entity target) {
        if (localPlayerMode != GameType.SPECTATOR) {
            player.m_5706_(target);
            player.m_36334_();
        }
    }

    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        return player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand).m_19089_();
    }

    public void m_105277_(Player player) {
        player.m_21253_();
    }
}
