// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundCooldownPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** An item's cooldown of the player started (its length in ticks) or ended (0). */
public record ClientboundCooldownPacket(Item item, int duration) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Writes the item's registry name; the game's packet writes its numeric registry id
        // instead.
        buf.m_130085_(ForgeRegistries.ITEMS.getKey(item));
        buf.m_130130_(duration);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_7701_(this);
    }
}
