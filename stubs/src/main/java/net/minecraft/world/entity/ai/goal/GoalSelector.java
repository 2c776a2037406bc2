// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : new ArrayList<>(this.availableGoals)) {
            if (filter.test(wrapped.m_26015_())) {
                if (wrapped.m_7620_()) {
                    wrapped.m_8041_();
                }
                this.availableGoals.remove(wrapped);
            }
        }
        this.lockedFlags.values().removeIf(wrapped -> !this.availableGoals.contains(wrapped));
    }

    public void m_25363_(Goal goal) {
        this.m_262460_(candidate -> candidate == goal);
    }

    /** Runs one AI step: stops goals that may no longer run, starts the ones that may, ticks the running ones. */
    public void m_25373_() {
        List<WrappedGoal> goals = new ArrayList<>(this.availableGoals);
        for (WrappedGoal wrapped : goals) {
            // Minecraft stops a running goal here when one of its flags has been disabled; this
            // stub has no disabled flags and instead checks who holds each flag.
            if (wrapped.m_7620_() && (wrapped.m_7684_().stream().anyMatch(flag -> this.lockedFlags.get(flag) != wrapped) || !wrapped.m_8045_())) {
                wrapped.m_8041_();
            }
        }
        this.lockedFlags.entrySet().removeIf(entry -> !entry.getValue().m_7620_());
        // Minecraft walks the goals in insertion order without sorting, so a weaker goal can start
        // and then be replaced in the same step.
        goals.sort((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_()));
        for (WrappedGoal wrapped : goals) {
            if (!wrapped.m_7620_() && wrapped.m_7684_().stream().allMatch(flag -> {
                WrappedGoal holder = this.lockedFlags.get(flag);
                return holder == null || holder.m_26001_(wrapped);
            }) && wrapped.m_8036_()) {
                for (Goal.Flag flag : wrapped.m_7684_()) {
                    WrappedGoal holder = this.lockedFlags.get(flag);
                    if (holder != null) {
                        holder.m_8041_();
                    }
                    this.lockedFlags.put(flag, wrapped);
                }
                wrapped.m_8056_();
            }
        }
        this.m_186081_(true);
    }

    /** tickRunningGoals: ticks the running goals, all of them or only those that ask to be ticked every tick. */
    public void m_186081_(boolean tickAll) {
        for (WrappedGoal wrapped : new ArrayList<>(this.availableGoals)) {
            if (wrapped.m_7620_() && (tickAll || wrapped.m_183429_())) {
                wrapped.m_8037_();
            }
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return this.availableGoals;
    }

}
