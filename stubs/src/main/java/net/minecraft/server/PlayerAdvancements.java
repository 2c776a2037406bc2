// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements (plain replacement; the real game can't be had here).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** One player's progress on the server's advancements. */
public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    /** What the client was shown; none of these advancements has a display, so the game shows one once it is done. */
    private final Set<Advancement> visible = new HashSet<>();
    private final Set<Advancement> progressChanged = new LinkedHashSet<>();
    private boolean isFirstPacket = true;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** setPlayer: a respawned player (a new ServerPlayer of the same profile) goes on with this progress. */
    public void m_135979_(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress fresh = new AdvancementProgress();
            fresh.m_8198_(a.m_138325_(), a.m_138329_());
            return fresh;
        });
    }

    /** Grants one criterion; AdvancementEarnEvent fires when that completes the advancement. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress current = m_135996_(advancement);
        boolean wasDone = current.m_8193_();
        if (!current.m_8196_(criterion)) {
            return false;
        }
        progressChanged.add(advancement);
        // On completion the game also grants the advancement's rewards and may announce it in
        // chat; here only the Forge event is posted.
        if (!wasDone && current.m_8193_()) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        }
        return true;
    }

    public boolean m_135998_(Advancement advancement, String criterion) {
        if (!m_135996_(advancement).m_8209_(criterion)) {
            return false;
        }
        progressChanged.add(advancement);
        return true;
    }

    /**
     * flushDirty: sends the client what changed since the last time (the first time: everything, as a reset): the
     * advancements it is now shown or no longer shown, and its progress on the shown ones that changed.
     */
    public void m_135992_(ServerPlayer player) {
        if (!isFirstPacket && progressChanged.isEmpty()) {
            return;
        }
        List<Advancement> added = new ArrayList<>();
        Set<ResourceLocation> removed = new LinkedHashSet<>();
        Map<ResourceLocation, AdvancementProgress> changed = new HashMap<>();
        for (Advancement advancement : isFirstPacket ? player.f_8924_.m_129889_().m_136028_() : progressChanged) {
            boolean done = m_135996_(advancement).m_8193_();
            if (done && visible.add(advancement)) {
                added.add(advancement);
            } else if (!done && visible.remove(advancement)) {
                removed.add(advancement.m_138327_());
            }
            if (visible.contains(advancement)) {
                changed.put(advancement.m_138327_(), m_135996_(advancement));
            }
        }
        if (isFirstPacket || !added.isEmpty() || !removed.isEmpty() || !changed.isEmpty()) {
            player.f_8906_.m_9829_(new ClientboundUpdateAdvancementsPacket(isFirstPacket, added, removed, changed));
        }
        isFirstPacket = false;
        progressChanged.clear();
    }

    /** Awards every unmet criterion on the trigger whose instance passes the test. */
    @SuppressWarnings("unchecked")
    public <T extends CriterionTriggerInstance> void trigger(CriterionTrigger<T> trigger, Predicate<T> test) {
        for (Advancement advancement : player.f_8924_.m_129889_().m_136028_()) {
            for (Map.Entry<String, Criterion> entry : advancement.m_138325_().entrySet()) {
                Criterion criterion = entry.getValue();
                if (trigger.m_7295_().equals(criterion.triggerId()) && criterion.m_11416_() != null
                        && m_135996_(advancement).m_8214_(entry.getKey()) == null && test.test((T) criterion.m_11416_())) {
                    m_135988_(advancement, entry.getKey());
                }
            }
        }
    }
}
