// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerItemCooldowns (plain replacement; the real game can't be had here).
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;

/** A server player's cooldowns: each one started or ended is sent to his client. */
public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;

    public ServerItemCooldowns(ServerPlayer player) {
        this.player = player;
    }

    @Override
    protected void m_6899_(Item item, int ticks) {
        send(new ClientboundCooldownPacket(item, ticks));
    }

    @Override
    protected void m_7432_(Item item) {
        send(new ClientboundCooldownPacket(item, 0));
    }

    private void send(ClientboundCooldownPacket packet) {
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(packet);
        }
    }
}
