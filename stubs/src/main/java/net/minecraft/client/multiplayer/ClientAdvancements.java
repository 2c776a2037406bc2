// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientAdvancements (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;

/** The advancements and progress the server sent to this client. */
public class ClientAdvancements {
    private final Minecraft minecraft;
    private final AdvancementList advancements = new AdvancementList();
    private final Map<Advancement, AdvancementProgress> f_104390_ = new HashMap<>();

    public ClientAdvancements(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** update: the server's advancement update (a reset first clears all); progress of unknown advancements is dropped. */
    public void m_104399_(ClientboundUpdateAdvancementsPacket packet) {
        if (packet.m_133575_()) {
            advancements.m_139332_();
            f_104390_.clear();
        }
        advancements.m_139335_(packet.m_133573_());
        packet.m_133570_().forEach(advancements::add);
        packet.m_133574_().forEach((id, progress) -> {
            Advancement advancement = advancements.m_139337_(id);
            if (advancement != null) {
                progress.m_8198_(advancement.m_138325_(), advancement.m_138329_());
                // No toast is shown for a completed advancement and no listener is told. The game
                // toasts a completed advancement whose display asks for it when the update is not
                // a reset.
                f_104390_.put(advancement, progress);
            }
        });
    }

    public AdvancementList m_104396_() {
        return advancements;
    }
}
