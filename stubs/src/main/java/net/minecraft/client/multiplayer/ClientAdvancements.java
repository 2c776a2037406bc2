// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientAdvancements (plain replacement; the real game can't be had here).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;

/** The advancements and progress the server sent to this client. */
public class ClientAdvancements {
    private final Minecraft minecraft;
    private final AdvancementList advancements = new AdvancementList();
    private final Map<Advancement, AdvancementProgress> f_104390_ = new HashMap<>();

    public ClientAdvancements(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public AdvancementList m_104396_() {
        return advancements;
    }
}
