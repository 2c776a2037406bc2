// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundInteractPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** The client attacked an entity, or used it (at a point of it: location; hand and location unused for an attack). */
public record ServerboundInteractPacket(int entityId, Action action, InteractionHand hand, Vec3 location, boolean usingSecondaryAction)
        implements Packet<ServerGamePacketListener> {
    public enum Action {
        INTERACT, ATTACK, INTERACT_AT
    }

    /**
     * Always writes the hand and never the location; the game's packet writes them only for use
     * actions.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130068_(action);
        buf.m_130068_(hand);
        buf.writeBoolean(usingSecondaryAction);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_6946_(this);
    }
}
