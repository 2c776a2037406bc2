// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** The client's player pressed or let go of the shift key, or started or stopped sprinting (the player's entity id and the action). */
public record ServerboundPlayerCommandPacket(int m_179715_, Action m_134320_) implements Packet<ServerGamePacketListener> {
    public enum Action {
        /**
         * The game also has STOP_SLEEPING after RELEASE_SHIFT_KEY and five more actions, so
         * START_SPRINTING's written ordinal differs.
         */
        PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, START_SPRINTING, STOP_SPRINTING
    }

    public ServerboundPlayerCommandPacket(Entity entity, Action action) {
        this(entity.m_19879_(), action);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(m_179715_);
        buf.m_130068_(m_134320_);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_5681_(this);
    }
}
