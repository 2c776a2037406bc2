/*
 * Attributes damage to a source id in two ways: a per-thread stack of (player id, source id)
 * labels that is pushed while code runs, and a source id written into an entity's persistent data.
 * push returns a Scope whose close pops the top label, so scopes must close in reverse push order,
 * as try-with-resources does.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Thread-local source labels for damage a player's skill deals while it is running. */
public final class TrainingDamageContext {
    private static final String ENTITY_SOURCE_KEY = "fantasyweapons:training_damage_source";
    private static final ThreadLocal<Deque<Source>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    private TrainingDamageContext() {}

    public static Scope push(ServerPlayer player, String skillId) {
        ACTIVE.get().push(new Source(player.m_20148_(), skillId));
        return new Scope();
    }

    /**
     * Iterates newest first, so nested pushes for one player yield the innermost label; returns an
     * empty string when no label matches.
     */
    public static String current(UUID playerId) {
        for (Source source : ACTIVE.get()) {
            if (source.playerId.equals(playerId)) return source.sourceId;
        }
        return "";
    }

    public static void markEntity(Entity source, String sourceId) {
        if (source == null || sourceId == null || sourceId.isBlank()) return;
        source.getPersistentData().m_128359_(ENTITY_SOURCE_KEY, sourceId);
    }

    public static String markedEntitySource(Entity source) {
        return source == null ? "" : source.getPersistentData().m_128461_(ENTITY_SOURCE_KEY);
    }

    private record Source(UUID playerId, String sourceId) {}

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            // Repeat closes return early, so one Scope never pops a second label.
            if (closed) return;
            closed = true;
            Deque<Source> active = ACTIVE.get();
            if (!active.isEmpty()) active.pop();
            if (active.isEmpty()) ACTIVE.remove();
        }
    }
}
