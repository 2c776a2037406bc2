// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * The advancements a client is to show and its progress on them: all at once (reset) at the first, then what changed.
 * The progress is the client's own copy, as the wire hands it over.
 */
public class ClientboundUpdateAdvancementsPacket implements Packet<ClientGamePacketListener> {
    private final boolean reset;
    private final List<Advancement> added;
    private final Set<ResourceLocation> removed;
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public ClientboundUpdateAdvancementsPacket(boolean reset, Collection<Advancement> added, Set<ResourceLocation> removed,
            Map<ResourceLocation, AdvancementProgress> progress) {
        this.reset = reset;
        this.added = List.copyOf(added);
        this.removed = Set.copyOf(removed);
        // Copies each progress through a buffer, where the game's packet keeps the given objects
        // in an immutable map.
        progress.forEach((id, sent) -> {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            sent.m_8204_(buf);
            this.progress.put(id, AdvancementProgress.m_8211_(buf));
        });
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Writes no added or removed entries; the game's packet writes both between the reset flag
        // and the progress.
        buf.writeBoolean(reset);
        buf.m_130130_(progress.size());
        progress.forEach((id, sent) -> {
            buf.m_130085_(id);
            sent.m_8204_(buf);
        });
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_5498_(this);
    }

    public List<Advancement> m_133570_() {
        return added;
    }

    public Set<ResourceLocation> m_133573_() {
        return removed;
    }

    public Map<ResourceLocation, AdvancementProgress> m_133574_() {
        return progress;
    }

    public boolean m_133575_() {
        return reset;
    }
}
