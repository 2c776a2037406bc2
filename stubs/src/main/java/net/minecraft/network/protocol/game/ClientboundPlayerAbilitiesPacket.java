// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** The player's abilities as the server holds them (invulnerable, flying, may fly, instabuild, fly and walk speed), for his client. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean canFly, boolean instabuild,
        float flyingSpeed, float walkingSpeed) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.f_35934_, abilities.f_35935_, abilities.f_35936_, abilities.f_35937_, abilities.m_35942_(), abilities.m_35947_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte((invulnerable ? 1 : 0) | (flying ? 2 : 0) | (canFly ? 4 : 0) | (instabuild ? 8 : 0));
        buf.writeFloat(flyingSpeed);
        buf.writeFloat(walkingSpeed);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_7338_(this);
    }
}
