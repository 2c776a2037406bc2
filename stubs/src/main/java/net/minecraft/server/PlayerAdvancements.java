// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements (plain replacement; the real game can't be had here).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** One player's progress on the server's advancements. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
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
        if (!wasDone && current.m_8193_()) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        }
        return true;
    }

    public boolean m_135998_(Advancement advancement, String criterion) {
        return m_135996_(advancement).m_8209_(criterion);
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
